package com.pririvia.app;

import android.content.Context;

import com.pririvia.io.ServiceRunner;
import com.pririvia.io.network.light.SenderService;
import com.pririvia.v3.model.BaseTripData;
import com.velsavan.bestdriver.app.SharedComponents;
import com.velsavan.bestdriver.io.cache.AppStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PubTransUpdateServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = ServiceRunner.startServer(folder.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void tripsTheServerFlagsAreRelabelled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final AppStorage storage = SharedComponents.getAppPreferences();
        storage.setCooldownInterval(7);
        assertTrue(SharedComponents.getConfigWrapper().updateConfig("{\"configID\":7,\"configVer\":1,\"data\":{\"urls\":"
                + "{\"server_trip_types\":\"" + SharedComponents.getConfigWrapper().getDomain() + "drv_upload/server_trip_types\"}}}", true));
        storage.saveTrip(AppController.getInstance().getStore().getNotifier().createTrip(5000000L, 5600000L, 3.5, null, 0), false);
        storage.saveTrip(AppController.getInstance().getStore().getNotifier().createTrip(7000000L, 7600000L, 2.5, null, 0), false);
        FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "pubtrans.json"));
        out.write("{\"7\":[{\"startTimeTS\":5000000,\"tripType\":1}]}".getBytes("UTF-8"));
        out.close();

        PubTransUpdateService.requestUpdate(context, true);
        ServiceRunner.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return storage.getTripData(5000000L).getRole() != BaseTripData.UserRole.driver;
            }
        }, PubTransUpdateService.class, SenderService.class);
        assertEquals(BaseTripData.UserRole.bus, storage.getTripData(5000000L).getRole());
        assertEquals(BaseTripData.UserRole.driver, storage.getTripData(7000000L).getRole());
    }
}
