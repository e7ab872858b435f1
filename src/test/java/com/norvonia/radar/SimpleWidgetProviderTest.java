/*
 * Tests SimpleWidgetProvider under Robolectric's widget manager against a local ServidorRadar that
 * serves PNG copies from a temporary folder. The helpers idle the main looper and poll until
 * CargadorImagen's result is applied. Once views are rebuilt on every update, an image shows only
 * if the latest update set one.
 */
package com.norvonia.radar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.norvonia.radar.stubs.ServidorRadar;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class SimpleWidgetProviderTest {
    @Rule public TemporaryFolder carpeta = new TemporaryFolder();
    private ServidorRadar servidor;
    private Application app;
    private SharedPreferences prefs;
    private ShadowAppWidgetManager widgets;
    /**
     * Kept so that a test can delete this image, which makes any reload of the widget show up as a
     * missing image.
     */
    private File ezeiza;

    @Before
    public void preparar() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        ezeiza = imagen("modo0/comp/ezeiza-max.png");
        imagen("modo1/comp/cordoba-max.png");
        servidor = new ServidorRadar(carpeta.getRoot());
    }

    @After
    public void detener() {
        servidor.detener();
    }

    private File imagen(String ruta) throws Exception {
        File f = new File(carpeta.getRoot(), "api/datos/radares/nivel2/" + ruta);
        f.getParentFile().mkdirs();
        // Copying the app's ic_rayo.png gives each path a file that decodes as a real bitmap.
        Files.copy(Paths.get("src/main/res/mipmap-mdpi/ic_rayo.png"), f.toPath());
        return f;
    }

    private View vista(int id) {
        return widgets.getViewFor(id);
    }

    private boolean conImagen(int id) {
        return ((ImageView) vista(id).findViewById(R.id.widgetImagen)).getDrawable() != null;
    }

    /**
     * performClick fires the button's PendingIntent, and idling the main looper delivers that
     * broadcast to the provider.
     */
    private void pulsarActualizar(int id) {
        vista(id).findViewById(R.id.widgetActualizar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Espera a que CargadorImagen devuelva el widget al reposo: botón visible, indicador oculto. */
    private void esperarReposo(int id) throws Exception {
        // Polls for up to 500 × 20 ms = 10 s, idling the main looper on each pass, because
        // onPostExecute only runs when that looper is idled.
        for (int i = 0; i < 500 && vista(id).findViewById(R.id.widgetActualizar).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, vista(id).findViewById(R.id.widgetActualizar).getVisibility());
        assertEquals(View.INVISIBLE, vista(id).findViewById(R.id.widgetActualizando).getVisibility());
    }

    @Test
    public void muestraLaImagenDelRadarElegidoYSeActualizaConElBoton() throws Exception {
        int id = widgets.createWidget(SimpleWidgetProvider.class, R.layout.widget);
        // Right after creation the widget is in the middle of an update: the button is hidden and
        // the indicator is shown.
        assertEquals(View.INVISIBLE, vista(id).findViewById(R.id.widgetActualizar).getVisibility());
        assertEquals(View.VISIBLE, vista(id).findViewById(R.id.widgetActualizando).getVisibility());
        esperarReposo(id);
        assertEquals(true, conImagen(id));

        // Como un lanzador real, cada actualización rehace las vistas
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        // These per-widget keys choose the image. With views rebuilt on each update, an image
        // present afterwards means this update loaded one of the served files.
        prefs.edit().putString("widget" + id + "_modo", "1").putString("widget" + id + "_radar", "Cordoba").commit();
        pulsarActualizar(id);
        assertEquals(View.VISIBLE, vista(id).findViewById(R.id.widgetActualizando).getVisibility());
        esperarReposo(id);
        assertEquals(true, conImagen(id));

        // No file exists for mendoza, so the server answers 404, CargadorImagen gets null and the
        // rebuilt views have no image.
        prefs.edit().putString("widget" + id + "_radar", "mendoza").commit();
        pulsarActualizar(id);
        esperarReposo(id);
        assertEquals(false, conImagen(id));
    }

    /** Un widget nuevo con su imagen; desde aquí, como un lanzador real, cada actualización rehace las vistas. */
    private int widgetConImagen() throws Exception {
        int id = widgets.createWidget(SimpleWidgetProvider.class, R.layout.widget);
        esperarReposo(id);
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        return id;
    }

    @Test
    public void unWidgetEliminadoNoSeActualiza() throws Exception {
        int id = widgetConImagen();
        ezeiza.delete();
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(app, SimpleWidgetProvider.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        pulsarActualizar(id);
        // The image was deleted first, so a reload would have left the widget without one. The
        // image still shown proves that the click started no update after the delete broadcast.
        assertEquals(View.VISIBLE, vista(id).findViewById(R.id.widgetActualizar).getVisibility());
        assertEquals(true, conImagen(id));
    }

    @Test
    public void updateWidgetServicePoneElDisenoSoloConUnId() throws Exception {
        int id = widgetConImagen();
        SimpleWidgetProvider.UpdateWidgetService servicio = Robolectric.buildService(SimpleWidgetProvider.UpdateWidgetService.class).create().get();
        // An intent without EXTRA_APPWIDGET_ID leaves the widget's image in place. With the id,
        // the service pushes views that have no bitmap.
        servicio.onHandleIntent(new Intent());
        assertEquals(true, conImagen(id));
        servicio.onHandleIntent(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        assertEquals(false, conImagen(id));
    }
}
