package com.pririvia.co.common;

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

import static org.junit.Assert.assertTrue;

/**
 * The installed apps, collected and uploaded to the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppsInfoTest {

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
    public void installedAppsAreCollectedAndUploaded() throws Exception {
        final File uploads = new File(host.getRoot(), "records/apps_info.jsonl");

        InfoCollector.startCollect(app, true);
        Host.await(new Callable<Boolean>() {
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
