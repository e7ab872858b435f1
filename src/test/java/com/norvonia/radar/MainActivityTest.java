/*
 * Checks that setting up MainActivity under Robolectric starts Servicio, by taking the next
 * started service the application's shadow recorded and comparing its component class name.
 */
package com.norvonia.radar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void alAbrirArrancaElServicio() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Application app = RuntimeEnvironment.getApplication();
        Intent servicio = shadowOf(app).getNextStartedService();
        assertEquals(Servicio.class.getName(), servicio.getComponent().getClassName());
    }
}
