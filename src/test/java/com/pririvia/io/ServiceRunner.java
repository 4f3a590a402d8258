package com.pririvia.io;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.BindException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import server.AppServer;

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

    /**
     * The server at the app's domain; waits while another run still holds the port.
     */
    public static AppServer startServer(File dir) throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                AppServer server = new AppServer(8080, dir);
                server.start();
                return server;
            } catch (BindException e) {
                if (attempt == 100) {
                    throw e;
                }
                Thread.sleep(200);
            }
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
