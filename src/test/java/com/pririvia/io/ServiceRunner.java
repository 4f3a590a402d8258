package com.pririvia.io;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part for the services the app starts: each started service of the given
 * classes is created and handed its intent, and the main looper runs, until the condition holds.
 */
public class ServiceRunner {

    private static int startId;

    public static void runUntil(Callable<Boolean> done, Class<?>... services) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            runStarted(services);
            Thread.sleep(20);
        }
    }

    public static void runStarted(Class<?>... services) throws Exception {
        List<Class<?>> run = Arrays.asList(services);
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> c = Class.forName(intent.getComponent().getClassName());
            if (run.contains(c)) {
                Robolectric.buildService(c.asSubclass(Service.class), intent).create().startCommand(0, ++startId);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
