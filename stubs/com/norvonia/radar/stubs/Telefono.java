/*
 * Runner that starts the app as a phone would, under Robolectric (this project's host), against the
 * radar-data stand-in (ServidorRadar) serving the sample data in stubs/datos. Not a test: Surefire's
 * default includes leave it out. Run: mvn -q test -Dtest=Telefono [-Dlat=-34.82 -Dlon=-58.53]
 */
package com.norvonia.radar.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.ImageView;

import com.norvonia.radar.MainActivity;
import com.norvonia.radar.R;
import com.norvonia.radar.Servicio;
import com.norvonia.radar.SimpleWidgetProvider;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class Telefono {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void arrancar() throws Exception {
        ServidorRadar servidor = new ServidorRadar(new File("stubs/datos"));
        // Grants the location permission outright, where an Android device would ask the user at
        // run time.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fijo = new Location(LocationManager.GPS_PROVIDER);
        // Without -Dlat and -Dlon the fix is always the same fixed point, unlike a phone's GPS.
        fijo.setLatitude(Double.parseDouble(System.getProperty("lat", "-34.82")));
        fijo.setLongitude(Double.parseDouble(System.getProperty("lon", "-58.53")));
        ShadowLocationManager ubicacion = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        ubicacion.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ubicacion.simulateLocation(fijo);

        Robolectric.buildActivity(MainActivity.class).setup();
        Intent pedido = shadowOf(app).getNextStartedService();
        ServiceController<Servicio> servicio = ciclo(pedido, "Primer ciclo, sin ubicación guardada");
        servicio.destroy();
        servicio = ciclo(pedido, "Segundo ciclo, con la ubicación guardada");

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(SimpleWidgetProvider.class, R.layout.widget);
        widget(widgets, id, "Widget " + id + " agregado");
        widgets.getViewFor(id).findViewById(R.id.widgetActualizar).performClick();
        widget(widgets, id, "Widget " + id + " tras pulsar Actualizar");

        servicio.destroy();
        servidor.detener();
    }

    /** Arranca el servicio como Android, espera su ciclo e imprime las notificaciones publicadas. */
    private ServiceController<Servicio> ciclo(Intent pedido, String titulo) throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        Set<Thread> antes = new HashSet<>(Thread.getAllStackTraces().keySet());
        ServiceController<Servicio> servicio = Robolectric.buildService(Servicio.class, pedido).create().startCommand(0, 1);
        Thread timer = null;
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!antes.contains(t) && t.getName().startsWith("Timer")) timer = t;
        // Al terminar el ciclo, el hilo del Timer queda esperando el siguiente (15 minutos)
        for (int i = 0; i < 1500 && (timer.getState() != Thread.State.TIMED_WAITING || Arrays.toString(timer.getStackTrace()).contains("Servicio")); i++)
            Thread.sleep(20);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        System.out.println("== " + titulo + " (guardada ahora: " + prefs.getString("lat_0", "") + ", " + prefs.getString("lon_0", "") + ")");
        for (StatusBarNotification n : nm.getActiveNotifications())
            System.out.println("Notificación " + n.getId() + ": " + n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
        return servicio;
    }

    /** Espera a que CargadorImagen termine e imprime el estado del widget. */
    private void widget(ShadowAppWidgetManager widgets, int id, String titulo) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (widgets.getViewFor(id).findViewById(R.id.widgetActualizar).getVisibility() == View.VISIBLE) break;
            Thread.sleep(20);
        }
        View v = widgets.getViewFor(id);
        System.out.println("== " + titulo + ": imagen " + (((ImageView) v.findViewById(R.id.widgetImagen)).getDrawable() != null ? "puesta" : "ausente")
                + ", botón Actualizar " + visible(v, R.id.widgetActualizar) + ", indicador " + visible(v, R.id.widgetActualizando));
    }

    private static String visible(View v, int id) {
        return v.findViewById(id).getVisibility() == View.VISIBLE ? "visible" : "oculto";
    }
}
