/*
 * Drives Servicio under Robolectric against a local ServidorRadar that serves XML written into a
 * temporary folder. Each cycle stores a previous location, starts a new service and waits for it
 * to save the simulated fix. The tests then read what it posted: id 0 lightning, 1 alerts, 2
 * notices, 3 hail and 4 highlights. They also check the skip conditions, the choice of the most
 * accurate fix and a server that is down.
 */
package com.norvonia.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.norvonia.radar.stubs.ServidorRadar;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class ServicioTest {
    // Ubicación guardada del ciclo anterior; el GPS del teléfono da ahora -34.8, -58.5
    private static final String LAT = "-34.6", LON = "-58.4";

    @Rule public TemporaryFolder carpeta = new TemporaryFolder();
    private ServidorRadar servidor;
    private Application app;
    private SharedPreferences prefs;
    private NotificationManager nm;
    private ShadowLocationManager ubicacion;

    @Before
    public void preparar() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ubicacion = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // The longitude of this GPS fix, -58.5, differs from LON, and that difference is what lets
        // ciclo see that a cycle saved a new location.
        fijar(LocationManager.GPS_PROVIDER, -34.8, -58.5, 20);
        new File(carpeta.getRoot(), "servicios").mkdir();
        servidor = new ServidorRadar(carpeta.getRoot());
    }

    @After
    public void detener() {
        servidor.detener();
    }

    private void fijar(String proveedor, double lat, double lon, float precision) {
        Location l = new Location(proveedor);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(precision);
        ubicacion.setProviderEnabled(proveedor, true);
        ubicacion.simulateLocation(l);
    }

    private void datos(String servicio, String xml) throws Exception {
        // The file is named obtener-<servicio>.xml because ServidorRadar answers a .php path with
        // the .xml file of the same name. A service with no file gets 404.
        Files.write(new File(carpeta.getRoot(), "servicios/obtener-" + servicio + ".xml").toPath(), xml.getBytes("UTF-8"));
    }

    /** Un ciclo de un servicio nuevo desde la ubicación guardada; termina al guardar la nueva (lon_0 va última). */
    private void ciclo() throws Exception {
        // Cancelling first means a null from notificacion shows that this cycle posted nothing,
        // not that an earlier cycle left a notification behind.
        nm.cancelAll();
        ServiceController<Servicio> servicio = arrancar();
        // Polls for up to 500 × 20 ms = 10 s. The assertion below fails if the cycle saved nothing
        // in that time.
        for (int i = 0; i < 500 && LON.equals(prefs.getString("lon_0", "")); i++)
            Thread.sleep(20);
        servicio.destroy();
        assertNotEquals(LON, prefs.getString("lon_0", ""));
    }

    /** Título, texto y aviso de la notificación con ese id, o null si no hay. */
    private String notificacion(int id) {
        Notification n = shadowOf(nm).getNotification(id);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | " + n.tickerText;
    }

    @Test
    public void elCicloCorreAlArrancarSalvoConLaOtraAppOEnSilencio() throws Exception {
        ciclo();
        assertEquals("-34.8", prefs.getString("lat_0", ""));

        // Silencio por hora del día: de dos horas después de ahora, pasando la medianoche, a una hora
        // después de ahora calla el ciclo; de una a dos horas después de ahora no.
        long ahora = System.currentTimeMillis(), dia = 24 * 3600000L;
        // Gives the milliseconds since local midnight: epoch time shifted by the zone offset,
        // reduced modulo one day. For example, 10:30 local gives 37,800,000.
        long hora = (ahora + TimeZone.getDefault().getOffset(ahora)) % dia;
        // At 10:00 this sets a range from 12:00 to 11:00, which wraps past midnight and contains
        // 10:00, so the cycle has to stay silent.
        prefs.edit().putBoolean("notif_silenciar", true).putLong("notif_rango_1", (hora + 2 * 3600000) % dia).putLong("notif_rango_2", (hora + 3600000) % dia).commit();
        assertSinCiclo();
        // Reversed, the range runs from 11:00 to 12:00 and leaves out 10:00, so the cycle runs.
        prefs.edit().putLong("notif_rango_1", (hora + 3600000) % dia).putLong("notif_rango_2", (hora + 2 * 3600000) % dia).commit();
        ciclo();

        prefs.edit().putBoolean("notif_silenciar", false).commit();
        PackageInfo otra = new PackageInfo();
        otra.packageName = "com.norvonia.pronosticoext";
        otra.applicationInfo = new ApplicationInfo();
        otra.applicationInfo.packageName = otra.packageName;
        // Once a package with this name is installed, the service has to skip its cycle even with
        // silencing off.
        shadowOf(app.getPackageManager()).installPackage(otra);
        assertSinCiclo();
    }

    /** Guarda la ubicación del ciclo anterior y arranca un servicio nuevo. */
    private ServiceController<Servicio> arrancar() {
        prefs.edit().putString("lat_0", LAT).putString("lon_0", LON).commit();
        return Robolectric.buildService(Servicio.class, new Intent(app, Servicio.class)).create().startCommand(0, 1);
    }

    private void assertSinCiclo() throws Exception {
        ServiceController<Servicio> servicio = arrancar();
        Thread.sleep(1000);
        servicio.destroy();
        // The stored location still being LAT and LON after one second is what counts as no cycle.
        assertEquals(LAT + LON, prefs.getString("lat_0", "") + prefs.getString("lon_0", ""));
    }

    @Test
    public void rayosCercanosNotificanYSaltean3Ciclos() throws Exception {
        datos("rayos-app", "<rayos><rayo lat='-36.0' lon='-58.4'/></rayos>");
        ciclo();
        // The only strike is at least 1.2 degrees of latitude, about 130 km, from both the saved
        // and the current location, so nothing is posted.
        assertNull(notificacion(0));

        datos("rayos-app", "<rayos><rayo lat='-34.9' lon='-58.4'/><rayo lat='-34.6' lon='-58.2'/></rayos>");
        ciclo();
        assertEquals("Rayos cercanos | Se detectaron rayos a menos de 20 km de tu ubicación. | Se detectaron rayos cerca tuyo", notificacion(0));
        Intent abrir = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), abrir.getComponent().getClassName());
        assertEquals("radsat", abrir.getStringExtra("ver"));

        datos("rayos-app", "<rayos><rayo lat='-34.61' lon='-58.4'/></rayos>");
        // After a cycle that notified, the next three cycles post nothing for lightning although a
        // strike is still in the data. The skip count therefore outlives each Servicio instance.
        // The fourth cycle notifies again, with the 1 km band.
        for (int i = 0; i < 3; i++) {
            ciclo();
            assertNull(notificacion(0));
        }
        ciclo();
        assertEquals("Rayos cercanos | Se detectaron rayos a menos de 1 km de tu ubicación. | Se detectaron rayos cerca tuyo", notificacion(0));
    }

    @Test
    public void granizoCercanoNotificaYSaltea() throws Exception {
        // One hail report is near and one is far. Only the first cycle notifies on id 3; the same
        // data posts nothing on the next cycle.
        datos("granizo", "<granizos><granizo lat='-34.6' lon='-58.2'/><granizo lat='-36.0' lon='-58.4'/></granizos>");
        ciclo();
        assertEquals("Posibilidad de granizo", shadowOf(nm).getNotification(3).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(true, notificacion(3).contains("a menos de 20 km de tu ubicación."));
        ciclo();
        assertNull(notificacion(3));
    }

    @Test
    public void alertasSegunAjustesYCadaIdUnaVez() throws Exception {
        datos("alertas", "<alertas><alerta id='z1-1' tipo='Tormentas' hora='18'/><alerta id='z2-2' tipo='Viento' hora='21'/></alertas>");
        prefs.edit().putString("alertas_notif", "0").commit();
        ciclo();
        // Nothing is posted with the setting at 0, and the next cycle still reports z1-1, so that
        // id was not recorded as seen here.
        assertNull(notificacion(1));

        prefs.edit().putString("alertas_notif", "1").putBoolean("alertas_actual", false).commit();
        ciclo();
        assertEquals("Alerta vigente | Alerta por tormentas (18 horas). | Nueva alerta meteorológica vigente", notificacion(1));

        prefs.edit().putBoolean("alertas_actual", true).commit();
        ciclo();
        // z1-1 was already notified, so this cycle names z2-2, and alertas_actual set to true
        // switches the title and ticker wording.
        assertEquals("Alerta actualizado | Alerta por viento (21 horas). | Actualización de alerta meteorológica", notificacion(1));

        datos("alertas", "<alertas><alerta id='z1-1' tipo='Tormentas' hora='18'/><alerta id='z3-1' tipo='Lluvia' hora='6'/><alerta id='z4-1' tipo='Nieve' hora='9'/></alertas>");
        prefs.edit().putString("alertas_notif", "2").commit();
        ciclo();
        // With the setting at 2 the text counts only the ids not yet seen: z3-1 and z4-1 give 2,
        // and z1-1 is left out.
        assertEquals("Alertas vigentes | Hay 2 alertas meteorológicas vigentes para tu ubicación. | 2 alertas meteorológicas para tu ubicación", notificacion(1));
        ciclo();
        assertNull(notificacion(1));
    }

    @Test
    public void avisosCadaIdUnaVez() throws Exception {
        datos("avisos", "<avisos><aviso id='a1' tipo='Granizo'/><aviso id='a2' tipo='Viento'/></avisos>");
        ciclo();
        assertEquals("Avisos a corto plazo | Hay 2 avisos a corto plazo para tu ubicación. | 2 avisos a corto plazo para tu ubicación", notificacion(2));
        datos("avisos", "<avisos><aviso id='a1' tipo='Granizo'/><aviso id='a3' tipo='Tormentas'/></avisos>");
        ciclo();
        // Only a3 is new, so the singular text names its type, lowercased.
        assertEquals("Aviso a corto plazo | Aviso por tormentas. | Nuevo aviso a corto plazo para tu ubicación", notificacion(2));
        ciclo();
        assertNull(notificacion(2));
    }

    @Test
    public void destacadosMuestranElUltimoNuevo() throws Exception {
        datos("destacados", "<destacados><destacado id='d1' encabezado='Informe' titulo='Ola de calor'/><destacado id='d2' encabezado='Pronóstico' titulo='Fin de semana lluvioso'/></destacados>");
        ciclo();
        // Of two new items, the last one in the file is shown, with its encabezado as the title
        // and its titulo as the text and ticker.
        assertEquals("Pronóstico | Fin de semana lluvioso | Fin de semana lluvioso", notificacion(4));
        ciclo();
        assertNull(notificacion(4));
    }

    @Test
    public void guardaLaUbicacionMasPrecisa() throws Exception {
        // A network fix at 500 m loses to the 20 m GPS fix, because a smaller accuracy value means
        // a more precise fix.
        fijar(LocationManager.NETWORK_PROVIDER, -34.7, -58.3, 500);
        ciclo();
        assertEquals("-34.8 -58.5", prefs.getString("lat_0", "") + " " + prefs.getString("lon_0", ""));
        fijar(LocationManager.NETWORK_PROVIDER, -34.7, -58.3, 5);
        ciclo();
        assertEquals("-34.7 -58.3", prefs.getString("lat_0", "") + " " + prefs.getString("lon_0", ""));
    }

    @Test
    public void sinServidorNoNotificaYGuardaLaUbicacion() throws Exception {
        datos("avisos", "<avisos><aviso id='a1' tipo='Granizo'/></avisos>");
        // With the server stopped, ciclo still asserts that the new location was saved, and no
        // notification of any id appears.
        servidor.detener();
        ciclo();
        assertEquals(0, shadowOf(nm).size());
    }
}
