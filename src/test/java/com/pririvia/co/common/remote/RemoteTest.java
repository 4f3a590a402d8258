package com.pririvia.co.common.remote;

import android.app.Application;

import com.pririvia.app.AppController;
import com.pririvia.app.Host;
import com.pririvia.io.network.light.SenderService;
import com.pririvia.io.storage.AppPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server's pending command, fetched and acknowledged, and the push token, obtained once and uploaded, against
 * the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {

    @Rule
    public Host host = new Host();

    Application app;
    AppPreferences storage;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        storage = AppController.getInstance().getStore().getStorage();
        host.registered(42);
    }

    @Test
    public void pendingCommandIsAcknowledged() throws Exception {
        Files.write(new File(host.getRoot(), "commands.json").toPath(), "{\"42\":{\"msg\":{\"cid\":7},\"ts\":1434608402}}".getBytes("UTF-8"));
        final File acks = new File(host.getRoot(), "records/command_ack.jsonl");

        EndpointManager.triggerIfDue(app, true);
        Host.await(new Callable<Boolean>() {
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
        Host.runStarted(SenderService.class);

        assertFalse(new File(host.getRoot(), "records/get_command.jsonl").exists());
        assertTrue(shadowOf(app).getAllStartedServices().isEmpty());
    }

    @Test
    public void tokenIsUploadedOnce() throws Exception {
        assertTrue(GCMManagerService.needsRegistration());
        final File uploads = new File(host.getRoot(), "records/device_token_update.jsonl");

        GCMManagerService.requestRegistration(app);
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !GCMManagerService.needsRegistration();
            }
        }, GCMManagerService.class, SenderService.class);

        String upload = new String(Files.readAllBytes(uploads.toPath()), "UTF-8");
        assertTrue(upload, upload.contains(storage.getGcmRegId()) && upload.contains("\"id\":" + storage.getUserId()));
    }
}
