/*
 * Downloads one widget's image on a background thread and then returns that widget to rest.
 * onPostExecute, which AsyncTask runs on the main thread, builds fresh views with the bitmap,
 * shows the refresh button, hides the indicator, rewires the button and pushes the views for the
 * single widget id given to the constructor.
 */
package com.norvonia.radar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class CargadorImagen extends AsyncTask<Void, Void, Bitmap> {
    private final String url;
    private final Context context;
    private final AppWidgetManager appWidgetManager;
    private final int appWidgetId;

    public CargadorImagen(String url, Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        this.url = url;
        this.context = context;
        this.appWidgetManager = appWidgetManager;
        this.appWidgetId = appWidgetId;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        // Try-with-resources closes the stream on both paths, and an HTTP error such as 404
        // reaches here from openStream as an IOException, so it also ends with null.
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.d("com.norvonia.radar", "No se pudo descargar la imagen del widget: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap imagen) {
        // Vuelve al estado de reposo que onUpdate cambió antes de pedir la imagen
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget);
        // A null bitmap, from a failed download or data that can't be decoded, sets no image, so a
        // host that rebuilds the views from this RemoteViews shows no picture.
        if (imagen != null)
            rv.setImageViewBitmap(R.id.widgetImagen, imagen);
        rv.setViewVisibility(R.id.widgetActualizar, View.VISIBLE);
        rv.setViewVisibility(R.id.widgetActualizando, View.INVISIBLE);

        // El botón pide a SimpleWidgetProvider.onReceive que actualice este widget
        Intent actualizar = new Intent(context, SimpleWidgetProvider.class);
        actualizar.putExtra("ActualizarID", appWidgetId);
        // The widget id is the request code so that each widget gets its own PendingIntent.
        // Android ignores extras when it matches PendingIntents, so with a shared code every
        // widget would share one, and FLAG_UPDATE_CURRENT would leave the last ActualizarID in it.
        rv.setOnClickPendingIntent(R.id.widgetActualizar, PendingIntent.getBroadcast(context, appWidgetId, actualizar, PendingIntent.FLAG_UPDATE_CURRENT));
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }
}
