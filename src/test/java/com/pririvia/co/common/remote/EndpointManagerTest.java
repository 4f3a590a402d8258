package com.pririvia.co.common.remote;

import android.app.Application;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pririvia.app.AppController;
import com.pririvia.io.ServiceRunner;
import com.pririvia.io.network.light.SenderService;
import com.pririvia.io.storage.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server's pending command, fetched and acknowledged against the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class EndpointManagerTest {

    Application app;
    AppPreferences storage;
    AppServer server;
    File dir;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        storage = AppController.getInstance().getStore().getStorage();
        // registered as client 42
        storage.setCooldownInterval(42);
        dir = Files.createTempDirectory("server").toFile();
        server = ServiceRunner.startServer(dir);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        server.stop();
        // the local broadcast manager would outlive this test's application
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @Test
    public void pendingCommandIsAcknowledged() throws Exception {
        FileOutputStream out = new FileOutputStream(new File(dir, "commands.json"));
        out.write("{\"42\":{\"msg\":{\"cid\":7},\"ts\":1434608402}}".getBytes("UTF-8"));
        out.close();
        final File acks = new File(dir, "records/command_ack.jsonl");

        EndpointManager.triggerIfDue(app, true);
        ServiceRunner.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return acks.exists();
            }
        }, SenderService.class);

        assertEquals("[\"42\",\"7\"]", new String(Files.readAllBytes(acks.toPath()), "UTF-8").trim());
        assertEquals("with none scheduled before, the next fetch is 4 hours away",
                System.currentTimeMillis() + 4 * 3600 * 1000L, storage.getEndpointScheduleTime(), 60000);
    }

    @Test
    public void noFetchBeforeItIsDue() throws Exception {
        storage.setEndpointScheduleTime(System.currentTimeMillis() + 3600 * 1000L);

        EndpointManager.triggerIfDue(app, false);
        ServiceRunner.runStarted(SenderService.class);

        assertFalse(new File(dir, "records/get_command.jsonl").exists());
        assertTrue(shadowOf(app).getAllStartedServices().isEmpty());
    }
}
