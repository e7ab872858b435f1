/*
 * Stand-in for the radar-data server (www.radar-data.example), which can't be had here.
 * HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443 (key and trust from the javax.net.ssl.* settings
 * that pom.xml gives the test JVM; stubs/hosts points the name here). It serves the files of a data
 * folder by the request's path, .php read as .xml, and 404 for what the folder lacks. For the box
 * queries (latMin, lonMin, latMax, lonMax) it keeps only the items whose lat and lon lie inside.
 */
package com.norvonia.radar.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ServidorRadar {
    private final File datos;
    private final HttpServer http;
    private final HttpsServer https;

    public ServidorRadar(File datos) throws Exception {
        this.datos = datos;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", this::atender);
            s.start();
        }
    }

    public void detener() {
        http.stop(0);
        https.stop(0);
    }

    private void atender(HttpExchange ex) throws java.io.IOException {
        File archivo = new File(datos, ex.getRequestURI().getPath().replaceAll("\\.php$", ".xml"));
        byte[] cuerpo = null;
        if (archivo.isFile()) {
            cuerpo = Files.readAllBytes(archivo.toPath());
            Map<String, Double> q = consulta(ex.getRequestURI().getRawQuery());
            if (q.containsKey("latMin") && q.containsKey("lonMin") && q.containsKey("latMax") && q.containsKey("lonMax"))
                cuerpo = filtrarCaja(cuerpo, q);
        }
        if (archivo.getName().endsWith(".xml"))
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(cuerpo == null ? 404 : 200, cuerpo == null ? -1 : cuerpo.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (cuerpo != null) out.write(cuerpo);
        }
    }

    private static Map<String, Double> consulta(String query) {
        Map<String, Double> q = new HashMap<>();
        if (query != null) {
            for (String par : query.split("&")) {
                String[] kv = par.split("=", 2);
                try {
                    q.put(kv[0], Double.parseDouble(URLDecoder.decode(kv[1], StandardCharsets.UTF_8)));
                } catch (RuntimeException e) {
                    // a parameter that is not a number is no box bound
                }
            }
        }
        return q;
    }

    /** Drops each element with lat and lon outside the box. */
    private static byte[] filtrarCaja(byte[] xml, Map<String, Double> q) {
        double lat1 = q.get("latMin"), lat2 = q.get("latMax");
        double lon1 = q.get("lonMin"), lon2 = q.get("lonMax");
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml));
            NodeList todos = doc.getElementsByTagName("*");
            for (int i = todos.getLength() - 1; i >= 0; i--) {
                Element e = (Element) todos.item(i);
                if (e.hasAttribute("lat") && e.hasAttribute("lon")) {
                    double lat = Double.parseDouble(e.getAttribute("lat")), lon = Double.parseDouble(e.getAttribute("lon"));
                    if (lat < lat1 || lat > lat2 || lon < lon1 || lon > lon2)
                        e.getParentNode().removeChild(e);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException("datos XML no válidos", e);
        }
    }
}
