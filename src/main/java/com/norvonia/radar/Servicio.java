/*
 * Runs in the background as a started service and, every 15 minutes, checks remote XML feeds for
 * lightning, hail, alerts, short-term warnings and highlights, posting Android notifications that
 * open MainActivity. The timer is only scheduled when the package named in onStartCommand is
 * absent. Each tick does nothing if the previous pass is still flagged as running or quiet hours
 * apply. Otherwise notificarTodo runs the five checks against the location stored in default
 * SharedPreferences, then actualizarGeoUbicacion overwrites that location, so a new fix is only
 * used on the next tick. The preferences also hold distance limits, skip counters and per-id "not
 * yet shown" flags.
 */
package com.norvonia.radar;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Servicio extends Service {
    private static final String TAG = "Servicio";
    /**
     * Created once per service instance in the constructor and cancelled in onDestroy; every task
     * scheduled from onStartCommand runs on this timer's single thread.
     */
    private Timer timer;
    /**
     * 1000*60*15 = 900000 ms, used as the repeat period; the initial delay passed with it is 0, so
     * the first pass runs as soon as the task is scheduled.
     */
    private final int INTERVAL = 1000*60*15; // 15 minutos
    /**
     * Set on the first onStartCommand, so later start requests to the same instance do not
     * schedule a second repeating task.
     */
    private boolean bRunning;
    /**
     * Set by the timer task just before a pass and cleared at the end of notificarTodo; a tick
     * that finds it true is dropped, not deferred.
     */
    private boolean bNotificando;

    public Servicio() {
        timer = new Timer();
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only driven through start
        // requests.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        bRunning = false;
        bNotificando = false;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!bRunning) {
            bRunning = true;

            // Verificar que no esté instalada la app com.norvonia.pronosticoext
            if (!isAppInstalled(getBaseContext(), "com.norvonia.pronosticoext")) {
                // Cada INTERVAL ms notificar y actualizar la Geo Ubicación
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        if (!bNotificando) {
                            if (!modoSilencio()) {
                                Log.d(TAG, "El servicio arranca: notificarTodo()");
                                bNotificando = true;
                                notificarTodo();
                                actualizarGeoUbicacion();
                            }
                        }
                    }
                }, 0, INTERVAL);
            }
        }
        // Whatever the start request, the restart mode is the base Service default.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The only signal used is NameNotFoundException from getApplicationInfo: if the lookup returns
     * normally the package counts as installed. Other exceptions are not caught and reach the
     * caller.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        boolean installed;
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * True only when silencing is enabled and the current local time of day, in ms after midnight,
     * lies strictly between the two stored values; a range whose start is after its end runs past
     * midnight. The defaults are 3600000 and 32400000 ms (01:00 and 09:00). Both bounds are
     * exclusive.
     */
    private Boolean modoSilencio() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!prefs.getBoolean("notif_silenciar", false)) {
            return false;
        } else {
            Calendar ahora = Calendar.getInstance();
            // Seconds since midnight times 1000; milliseconds are dropped. The inner arithmetic
            // stays in int (at most 86399) and the final multiply by 1000L is done in long.
            // Example: 14:30:15 gives ((14*60+30)*60+15)*1000 = 52215000.
            long milisActual = ((ahora.get(Calendar.HOUR_OF_DAY) * 60 + ahora.get(Calendar.MINUTE)) * 60 + ahora.get(Calendar.SECOND)) * 1000L;
            long milisInicio = prefs.getLong("notif_rango_1", ((1000 * 60 * 60) * 1));
            long milisFin = prefs.getLong("notif_rango_2", ((1000 * 60 * 60) * 9));
            // Wrapping example: start 79200000 (22:00), end 21600000 (06:00) takes the second
            // branch, so 23:00 (82800000 > start) and 05:00 (18000000 < end) are silenced while
            // 12:00 is not. With start equal to end the first branch's strict bounds never hold,
            // so nothing is silenced.
            if (milisInicio <= milisFin ? (milisActual > milisInicio && (milisActual < milisFin)) : (milisActual > milisInicio || milisActual < milisFin))
                return true;
            else return false;
        }
    }

    /**
     * Lightning and hail each have a skip counter: while it is positive the check is skipped and
     * the counter is decremented and committed. A notification from either check sets it to 3, so
     * the counter goes 3, 2, 1, 0 over the next three ticks and the check runs again on the
     * fourth, about 45 minutes later. Alerts, warnings and highlights run on every pass.
     */
    private void notificarTodo() {
        // ------------------------------------------------------------
        // LIMITE DE NOTIFICACIONES
        // Evitar que se repitan las notificaciones de rayos y granizo:
        // tras notificar se saltean los 3 ciclos siguientes
        // ------------------------------------------------------------
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // With no stored location these are empty strings: lightning and hail then do nothing, and
        // the other three checks fall back to their unfiltered feed.
        String lat = prefs.getString("lat_0", "");
        String lon = prefs.getString("lon_0", "");
        // An exception from any step abandons the steps after it for this pass. Because it is
        // caught here, the flag reset below still runs.
        try {

            // ------------------------------------------------------------
            // 1) RAYOS
            // ------------------------------------------------------------
            if (prefs.getInt("notificar_rayos_cuenta",0)<1) {
                notificarRayos(lat, lon);
            }
            else {
                prefs.edit().putInt("notificar_rayos_cuenta", prefs.getInt("notificar_rayos_cuenta", 0)-1).commit();
            }

            // ------------------------------------------------------------
            // 3) GRANIZO
            // ------------------------------------------------------------
            if (prefs.getInt("notificar_granizo_cuenta",0)<1) {
                notificarGranizo(lat, lon);
            }
            else {
                prefs.edit().putInt("notificar_granizo_cuenta", prefs.getInt("notificar_granizo_cuenta", 0)-1).commit();
            }

            // ------------------------------------------------------------
            // 4) ALERTAS
            // ------------------------------------------------------------
            notificarAlertas(lat, lon);

            // ------------------------------------------------------------
            // 5) AVISOS
            // ------------------------------------------------------------
            notificarAvisos(lat, lon);

            // ------------------------------------------------------------
            // 6) DESTACADOS
            // ------------------------------------------------------------
            notificarDestacados(lat, lon);

        }
        catch (Exception ex) {}
        // Clearing the flag here is what lets later ticks run; if it stayed true, every future
        // tick would be dropped.
        bNotificando = false;
    }


    /**
     * Reads only cached fixes from the enabled providers; no new location is requested. Among them
     * it keeps the fix with the smallest getAccuracy value (smaller means more precise) and stores
     * its coordinates as Double.toString strings, the form notificarTodo and the checks read back.
     * Exceptions, such as a missing location permission, are swallowed.
     */
    private void actualizarGeoUbicacion() {
        try {
            LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Location ubi = null;
            List<String> servicios =locManager.getProviders(true);

            for (String proveedor: servicios) {
                Location l= locManager.getLastKnownLocation(proveedor);
                if (l == null) {
                    continue;
                }
                // The comparison is strict, so on equal accuracy the provider listed first is
                // kept.
                if (ubi == null || l.getAccuracy() < ubi.getAccuracy()) {
                    // Se encontró una Geo Ubicación más precisa que la anterior
                    ubi = l;
                }
            }
            // When no provider has a fix, the previously stored coordinates are left as they are.
            if (ubi!=null) {
                Log.d(TAG, "actualizarGeoUbicacion: Ubicación encontrada. Actualizando...");
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit().putString("lat_0", Double.toString(ubi.getLatitude())).commit();
                prefs.edit().putString("lon_0", Double.toString(ubi.getLongitude())).commit();
            }
            else {
                Log.d(TAG, "actualizarGeoUbicacion: No se encontraron ubicaciones");
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Sends a POST with no body, reads the whole response as a string and parses it into a DOM
     * Document. It returns null on any network or parse failure, so every caller must check for
     * null. Network errors only print a stack trace and leave s null.
     */
    public Document abrirXMLRemoto(String url) {
        Document doc = null;
        String s = null;
        try{
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            s = EntityUtils.toString(httpEntity);
        } catch(UnsupportedEncodingException e){
            e.printStackTrace();
        } catch(ClientProtocolException e){
            e.printStackTrace();
        } catch(IOException e){
            e.printStackTrace();
        }

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try
        {
            final DocumentBuilder builder = factory.newDocumentBuilder();
            // No resolver entidades externas
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            final InputSource src = new InputSource();
            // When the request failed, s is null and the StringReader constructor throws
            // NullPointerException, which the catch below turns into a null result.
            src.setCharacterStream(new StringReader(s));
            doc = builder.parse(src);
        }
        catch (ParserConfigurationException|SAXException|IOException|NullPointerException e)
        {
            // ignore, doc is set to null in this case
        }
        if (doc != null) {
            Log.d(TAG, "abrirXMLRemoto: Documento XML creado!");
        }
        return doc;
    }

    /**
     * Requires the lightning preference (default on) and non-empty coordinates. maxDistancia is
     * treated as kilometres, since the computed distance is divided by 1000 before the comparison.
     * Any exception, such as a non-numeric preference, a missing attribute or a null document,
     * ends the check quietly with no notification.
     */
    public void notificarRayos(String sLat, String sLon) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("rayos_notif", true) && (!sLat.equals("")) && (!sLon.equals(""))) {
            try {
                double lat = Double.parseDouble(sLat);
                double lon = Double.parseDouble(sLon);
                int maxDistancia = Integer.parseInt(prefs.getString("rayos_max_dist", getString(R.string.rayos_def_max_dist)));

                // Query box half-width in degrees is 0.5 * maxDistancia / 100. Example:
                // maxDistancia 100 at lat -34.6 gives latMin -35.1 and latMax -34.1, the same
                // offset in longitude. It is computed in float and then widened to double.
                double latMin = lat - (0.5f * (maxDistancia / 100f));
                double lonMin = lon - (0.5f * (maxDistancia / 100f));
                double latMax = lat + (0.5f * maxDistancia / 100f);
                double lonMax = lon + (0.5f * maxDistancia / 100f);


                Document xml = abrirXMLRemoto("http://www.radar-data.example/servicios/obtener-rayos-app.php?latMin=" + latMin + "&lonMin=" + lonMin + "&latMax=" + latMax + "&lonMax=" + lonMax);
                if (xml != null) {
                    // Starting at maxDistancia means only strikes strictly closer than the limit
                    // can lower it, so the test below is true only if at least one strike lies
                    // inside the limit.
                    float minDist = maxDistancia;

                    NodeList nl = xml.getElementsByTagName("rayo");
                    for (int i = 0; i < nl.getLength(); i++) {
                        // A rayo element without lat or lon makes getNamedItem return null; the
                        // NullPointerException abandons the whole lightning check.
                        String xmllat = nl.item(i).getAttributes().getNamedItem("lat").getNodeValue();
                        String xmllon = nl.item(i).getAttributes().getNamedItem("lon").getNodeValue();
                        double rayolat = Double.parseDouble(xmllat);
                        double rayolon = Double.parseDouble(xmllon);
                        float[] distancia = new float[1];
                        // distanceBetween writes metres into element 0; dividing by 1000 gives
                        // kilometres.
                        Location.distanceBetween(rayolat, rayolon, lat, lon, distancia);
                        distancia[0] = distancia[0] / 1000;
                        if (distancia[0] < minDist) {
                            minDist = distancia[0];
                        }
                    }
                    if (minDist < maxDistancia) {
                        // The shown distance is rounded to the nearest 10 km with a floor of 1:
                        // 23.4 gives round(2.34)*10 = 20, 27 gives 30, and 4.2 gives
                        // round(0.42)*10 = 0, raised to 1. Notification id 0 replaces any earlier
                        // lightning notification.
                        mostrarNotificacion(getApplicationContext().getString(R.string.notif_rayos_tit1), getApplicationContext().getString(R.string.notif_rayos_desc1) + Integer.toString(Math.max(1, Math.round(minDist / 10) * 10)) + getApplicationContext().getString(R.string.notif_rayos_desc2), getApplicationContext().getString(R.string.notif_rayos_tit2), R.mipmap.ic_rayo, 0, "radsat");
                        prefs.edit().putInt("notificar_rayos_cuenta", 3).commit(); // saltear 3 ciclos
                    }
                }
            } catch (Exception e) {

            }
        }

    }

    public void notificarDestacados(String sLat, String sLon) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // "0" turns the feed off, "1" requests the unfiltered feed, and any other value requests
        // the feed filtered by position when coordinates are present.
        String destacadosNotif = prefs.getString("alertas_notif", "2");
        if (!destacadosNotif.equals("0")) {
            Document xml;
            if ((destacadosNotif.equals("1")) || (sLat.equals("")) || (sLon.equals(""))) {
                xml = abrirXMLRemoto("http://www.radar-data.example/servicios/obtener-destacados.php");
            }
            else { // destacadosNotif=="2"
                xml = abrirXMLRemoto("http://www.radar-data.example/servicios/obtener-destacados.php?lat=" + sLat + "&lon=" + sLon);
            }
            if (xml != null) {
                NodeList nl = xml.getElementsByTagName("destacado");
                String notificarEncabezados = "";
                String notificarTitulos = "";
                int cant = 0;
                int notificarIndice = -1;
                for (int i = 0; i < nl.getLength(); i++) {
                    String id = nl.item(i).getAttributes().getNamedItem("id").getNodeValue();

                    // Each id's flag defaults to true and is committed false the first time it is
                    // seen, so an item notifies at most once for as long as the preference exists.
                    // When several are new, the header and title kept are those of the last one in
                    // document order.
                    if (prefs.getBoolean("destacado_notif_"+id, true)) {
                        notificarIndice = i;
                        notificarEncabezados = nl.item(i).getAttributes().getNamedItem("encabezado").getNodeValue();
                        notificarTitulos = nl.item(i).getAttributes().getNamedItem("titulo").getNodeValue();
                        cant ++;
                        SharedPreferences.Editor prefsnotif = prefs.edit();
                        prefsnotif.putBoolean("destacado_notif_" + id, false);
                        prefsnotif.commit();
                    }
                }
                // Id 4 is shared, so a new highlight replaces the previous one. There is no catch
                // here: a missing attribute throws into notificarTodo.
                if (notificarIndice>-1)
                    mostrarNotificacion(notificarEncabezados, notificarTitulos, notificarTitulos, R.mipmap.ic_launcher, 4, "destacado");
            }

        }
    }

    public void notificarAlertas(String sLat, String sLon) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String alertasNotif = prefs.getString("alertas_notif", "2");
        if (!alertasNotif.equals("0")) {
            // Read once per pass; when false, only alerts whose number is 1 or less notify.
            Boolean alertasPorActual = prefs.getBoolean("alertas_actual", true);         // true = Notificar también actualizaciones ; false = Notificar solo alertas con número <= 1

            Document xml;
            if ((alertasNotif.equals("1")) || (sLat.equals("")) || (sLon.equals(""))) {
                xml = abrirXMLRemoto("http://www.radar-data.example/servicios/obtener-alertas.php");
            }
            else { // alertasNotif=="2"
                xml = abrirXMLRemoto("http://www.radar-data.example/servicios/obtener-alertas.php?lat=" + sLat + "&lon=" + sLon);
            }
            if (xml != null) {
                NodeList nl = xml.getElementsByTagName("alerta");
                String notificarNumero = "1";
                int cant = 0;
                int notificarIndice = -1;
                for (int i = 0; i < nl.getLength(); i++) {
                    String id = nl.item(i).getAttributes().getNamedItem("id").getNodeValue();

                    if (prefs.getBoolean("alerta_notif_"+id, true)) {
                        // The number is the second hyphen-separated segment of the id, for example
                        // "123-2" gives "2", an update. An id without a hyphen throws
                        // ArrayIndexOutOfBoundsException, which aborts this pass in notificarTodo.
                        String numero = id.split("-")[1];
                        // Short-circuit: the number is only parsed when updates are excluded. A
                        // filtered-out alert keeps its flag true, so it is examined again on each
                        // pass and stays suppressed while the setting is off.
                        if (alertasPorActual || (Integer.parseInt(numero) <=1)) {
                            notificarIndice = i;
                            notificarNumero = numero;
                            cant++;
                            SharedPreferences.Editor prefsnotif = prefs.edit();
                            prefsnotif.putBoolean("alerta_notif_" + id, false);
                            prefsnotif.commit();
                        }
                    }
                }
                // More than one new alert gives a count summary. Exactly one gives a detail built
                // from its tipo and hora attributes, titled as new when its number is the string
                // "1" and as an update otherwise. Id 1 is reused, so the latest alert notification
                // replaces the previous one.
                if (alertasNotif.equals("1")) {
                    // Mostrar notificación de cualquier alerta
                    if (cant>1)
                        mostrarNotificacion("Alertas vigentes", "Hay " + cant + " alertas meteorológicas vigentes.", cant + " alertas meteorológicas vigentes", R.mipmap.ic_alerta, 1, "alertas");
                    else if (notificarIndice>-1)
                        mostrarNotificacion((notificarNumero.equals("1") ? "Alerta vigente" : "Alerta actualizado"), "Alerta por " + nl.item(notificarIndice).getAttributes().getNamedItem("tipo").getNodeValue().toLowerCase() + " (" + nl.item(notificarIndice).getAttributes().getNamedItem("hora").getNodeValue().toLowerCase() + " horas).", (notificarNumero.equals("1") ? "Nueva alerta meteorológica vigente" : "Actualización de alerta meteorológica"), R.mipmap.ic_alerta, 1, "alertas");
                }
                else {
                    // Mostrar notificación de una alerta en la ubicación del usuario
                    if (cant>1)
                        mostrarNotificacion("Alertas vigentes", "Hay " + cant + " alertas meteorológicas vigentes para tu ubicación.", cant + " alertas meteorológicas para tu ubicación", R.mipmap.ic_alerta, 1, "alertas");
                    else if (notificarIndice>-1)
                        mostrarNotificacion((notificarNumero.equals("1") ? "Alerta vigente" : "Alerta actualizado"), "Alerta por " + nl.item(notificarIndice).getAttributes().getNamedItem("tipo").getNodeValue().toLowerCase() + " (" + nl.item(notificarIndice).getAttributes().getNamedItem("hora").getNodeValue().toLowerCase() + " horas).", (notificarNumero.equals("1") ? "Nueva alerta meteorológica para tu ubicación" : "Actualización de alerta meteorológica para tu ubicación"), R.mipmap.ic_alerta, 1, "alertas");
                }
            }
        }
    }

    /**
     * Same selection as alerts, with "aviso_notif_" flags and no number filter. Results post under
     * notification id 2.
     */
    public void notificarAvisos(String sLat, String sLon) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String alertasNotif = prefs.getString("alertas_notif", "2");
        if (!alertasNotif.equals("0")) {
            Document xml;
            if ((alertasNotif.equals("1")) || (sLat.equals("")) || (sLon.equals(""))) {
                xml = abrirXMLRemoto("http://www.radar-data.example/servicios/obtener-avisos.php");
            }
            else { // alertasNotif=="2"
                xml = abrirXMLRemoto("http://www.radar-data.example/servicios/obtener-avisos.php?lat=" + sLat + "&lon=" + sLon);
            }
            if (xml != null) {
                NodeList nl = xml.getElementsByTagName("aviso");
                int cant = 0;
                int notificarIndice = -1;
                for (int i = 0; i < nl.getLength(); i++) {
                    String id = nl.item(i).getAttributes().getNamedItem("id").getNodeValue();

                    if (prefs.getBoolean("aviso_notif_"+id, true)) {
                        notificarIndice = i;
                        cant ++;
                        SharedPreferences.Editor prefsnotif = prefs.edit();
                        prefsnotif.putBoolean("aviso_notif_" + id, false);
                        prefsnotif.commit();
                    }
                }
                // In both branches notificarIndice > -1 with cant not above 1 means exactly one
                // new warning, described by its tipo attribute.
                if (alertasNotif.equals("1")) {
                    if (cant>1)
                        mostrarNotificacion("Avisos a corto plazo", "Hay " + cant + " nuevos avisos a corto plazo.", cant + " avisos a corto plazo", R.mipmap.ic_alerta, 2, "alertas");
                    else if (notificarIndice>-1)
                        mostrarNotificacion("Aviso a corto plazo", "Aviso por " + nl.item(notificarIndice).getAttributes().getNamedItem("tipo").getNodeValue().toLowerCase() + ".", "Nuevo aviso a corto plazo", R.mipmap.ic_alerta, 2, "alertas");
                }
                else {
                    if (cant>1)
                        mostrarNotificacion("Avisos a corto plazo", "Hay " + cant + " avisos a corto plazo para tu ubicación.", cant + " avisos a corto plazo para tu ubicación", R.mipmap.ic_alerta, 2, "alertas");
                    else if (notificarIndice>-1)
                        mostrarNotificacion("Aviso a corto plazo", "Aviso por " + nl.item(notificarIndice).getAttributes().getNamedItem("tipo").getNodeValue().toLowerCase() + ".", "Nuevo aviso a corto plazo para tu ubicación", R.mipmap.ic_alerta, 2, "alertas");
                }
            }
        }
    }

    /**
     * Same flow as notificarRayos, using the hail feed, the granizo_max_dist preference,
     * notification id 3 and the hail skip counter. For example, a nearest report at 14.6 km is
     * shown as 10 km.
     */
    public void notificarGranizo(String sLat, String sLon) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("granizo_notif", true) && (!sLat.equals("")) && (!sLon.equals(""))) {
            try {
                double lat = Double.parseDouble(sLat);
                double lon = Double.parseDouble(sLon);
                int maxDistancia = Integer.parseInt(prefs.getString("granizo_max_dist", getString(R.string.granizo_def_max_dist)));

                double latMin = lat - (0.5f * (maxDistancia / 100f));
                double lonMin = lon - (0.5f * (maxDistancia / 100f));
                double latMax = lat + (0.5f * maxDistancia / 100f);
                double lonMax = lon + (0.5f * maxDistancia / 100f);


                Document xml = abrirXMLRemoto("http://www.radar-data.example/servicios/obtener-granizo.php?latMin=" + latMin + "&lonMin=" + lonMin + "&latMax=" + latMax + "&lonMax=" + lonMax);
                if (xml != null) {
                    float minDist = maxDistancia;

                    NodeList nl = xml.getElementsByTagName("granizo");
                    for (int i = 0; i < nl.getLength(); i++) {
                        String xmllat = nl.item(i).getAttributes().getNamedItem("lat").getNodeValue();
                        String xmllon = nl.item(i).getAttributes().getNamedItem("lon").getNodeValue();
                        double granizolat = Double.parseDouble(xmllat);
                        double granizolon = Double.parseDouble(xmllon);
                        float[] distancia = new float[1];
                        Location.distanceBetween(granizolat, granizolon, lat, lon, distancia);
                        distancia[0] = distancia[0] / 1000;
                        if (distancia[0] < minDist)
                            minDist = distancia[0];
                    }
                    if (minDist < maxDistancia) {
                        mostrarNotificacion("Posibilidad de granizo", "RadSat detectó posible granizo a menos de " + Integer.toString(Math.max(1, Math.round(minDist / 10) * 10)) + " km de tu ubicación.", "RadSat detectó posible granizo cerca tuyo", R.mipmap.ic_granizo, 3, "radsat");
                        prefs.edit().putInt("notificar_granizo_cuenta",3).commit(); // saltear 3 ciclos
                    }
                }
            } catch (Exception e) {

            }
        }

    }

    /**
     * The id argument selects the notification slot: posting with an id already on screen replaces
     * that notification. The ids used here are 0 for lightning, 1 for alerts, 2 for warnings, 3
     * for hail and 4 for highlights. ver is passed to MainActivity as an extra.
     */
    public void mostrarNotificacion(String titulo, String contenido, String aviso, int icono, int id, String ver) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);
        mBuilder.setContentTitle(titulo);
        mBuilder.setContentText(contenido);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setShowWhen(true);
        mBuilder.setTicker(aviso);
        mBuilder.setSmallIcon(icono);
        // Tapping the notification dismisses it, and BigTextStyle below lets long content expand
        // instead of being cut to one line.
        mBuilder.setAutoCancel(true);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(contenido));
        mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(this, MainActivity.class);
        // Extras do not count toward Intent equality, so without a unique action every
        // notification would match the same PendingIntent (request code 0). FLAG_UPDATE_CURRENT
        // would then overwrite the ver extra of notifications already shown.
        resultIntent.setAction(Long.toString(System.currentTimeMillis())); // Acción única para distinguir cada intent
        resultIntent.putExtra("ver", ver);
        resultIntent.putExtra("random", Math.random());


        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);   // FLAG_UPDATE_CURRENT pone todos los parametros del intent
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);                                 // Get the notification manager reference
        mNotificationManager.notify(id, mBuilder.build());                                                                                               // Publish the notification
    }


    @Override
    public void onDestroy() {
        // Cancelling stops all future ticks; a pass already running finishes on the timer thread.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

}
