package com.pririvia.co.common;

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
import java.nio.file.Files;
import java.util.concurrent.Callable;

import server.AppServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The installed apps, collected and uploaded to the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppsInfoTest {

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
    public void installedAppsAreCollectedAndUploaded() throws Exception {
        final File uploads = new File(dir, "records/apps_info.jsonl");

        InfoCollector.startCollect(app, true);
        ServiceRunner.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return storage.getPiSendTime() > 0;
            }
        }, InfoCollector.class, SenderService.class);

        String upload = new String(Files.readAllBytes(uploads.toPath()), "UTF-8");
        assertTrue(upload, upload.contains(app.getPackageName()));
        assertTrue("the sent info is dropped", storage.getApInfoList() == null || storage.getApInfoList().isEmpty());
        assertTrue("the next upload is a day away", storage.getPiSendTime() > System.currentTimeMillis() + 23 * 3600 * 1000L);
    }
}
