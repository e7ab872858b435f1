package com.norvonia.radar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arranca el servicio de notificaciones; las notificaciones vuelven aquí con el extra "ver"
        startService(new Intent(this, Servicio.class));
    }
}
