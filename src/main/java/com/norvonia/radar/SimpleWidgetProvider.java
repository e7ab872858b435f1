/*
 * Refreshes home-screen widgets that show a radar image. onReceive reruns onUpdate for one widget
 * when a broadcast carries an ActualizarID extra. onUpdate skips widgets flagged as deleted, shows
 * the "updating" view and builds each image URL from that widget's mode and radar preferences plus
 * a random query value. It then passes the URL to CargadorImagen. A nested IntentService pushes a
 * plain layout to the widget id in its intent.
 */
package com.norvonia.radar;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

public class SimpleWidgetProvider extends AppWidgetProvider {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass call dispatches the standard widget actions to onUpdate and onDeleted;
        // the extra check below runs regardless of the action.
        super.onReceive(context, intent);
        Bundle extras = intent.getExtras();
        if(extras != null) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // 0 is the "absent" default, so a widget whose id is 0 cannot be targeted through this
            // extra.
            int id = extras.getInt("ActualizarID", 0);
            if (id!=0){  // Llegó una orden para actualizar el widget con este id
                Log.d("com.norvonia.radar", "Actualizando widget RadSat...");
                int[] ids={id};
                onUpdate(context,appWidgetManager,ids);
            }
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds){ // Este widget fue eliminado
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        for (int i = 0; i < appWidgetIds.length; i++) {
            // Each removed id gets its own flag; onUpdate reads it to skip that id.
            prefs.edit().putBoolean("widgetdeleted"+appWidgetIds[i], true).commit();
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Math.random()*1000 lies in [0, 1000), so after rounding and adding 1 the value is 1 to
        // 1001. It is kept as a double and prints like 537.0. One value is shared by all widgets
        // in this call.
        double antiCache = Math.round(Math.random()*1000)+1;

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];

            if (prefs.getBoolean("widgetdeleted"+appWidgetIds[i], false)==false) {

                RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget);
                rv.setViewVisibility(R.id.widgetActualizar, View.INVISIBLE);
                rv.setViewVisibility(R.id.widgetActualizando, View.VISIBLE);
                // The layout swap is pushed right away, before any image is requested.
                appWidgetManager.updateAppWidget(appWidgetId, rv);

                String imagenWidget = "https://www.radar-data.example/api/datos/radares/nivel2/";
                // Mode "2", also the default, selects modo0; any other stored value selects modo1.
                // A default widget's path ends in modo0/comp/ezeiza-max.png followed by the r
                // query value.
                if (prefs.getString("widget" + appWidgetIds[i] + "_modo", "2").equals("2"))
                    imagenWidget += "modo0";
                else
                    imagenWidget += "modo1";
                imagenWidget += "/comp/";
                imagenWidget += prefs.getString("widget" + appWidgetIds[i] + "_radar", "ezeiza").toLowerCase() + "-max.png?r=" + antiCache;
                Log.d("com.norvonia.radar", "La ruta del Widget " + appWidgetIds[i] + ": " + imagenWidget);

                new CargadorImagen(imagenWidget, context, appWidgetManager, appWidgetIds[i]).execute();
            }
        }
    }

    /**
     * IntentService handles each intent on a worker thread, one at a time. A missing or invalid
     * widget id is ignored, and a NullPointerException during the update is swallowed.
     */
    public static class UpdateWidgetService extends IntentService {

        public UpdateWidgetService() {
            super("UpdateWidgetService");
        }

        @Override
        protected void onHandleIntent(Intent intent){
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                try{
                    updateWidget(appWidgetManager, appWidgetId, intent);
                } catch (NullPointerException e){}
            }
        }

        public void updateWidget(AppWidgetManager appWidgetManager, int appWidgetId, Intent intent){

            RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget);


            // updateAppWidget replaces the widget's whole view with the unmodified layout, so it
            // shows the layout's defaults.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

    }
}
