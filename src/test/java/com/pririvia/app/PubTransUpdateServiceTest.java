package com.pririvia.app;

import android.content.Context;

import com.pririvia.io.network.light.SenderService;
import com.pririvia.v3.model.BaseTripData;
import com.velsavan.bestdriver.app.SharedComponents;
import com.velsavan.bestdriver.io.cache.AppStorage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PubTransUpdateServiceTest {

    @Rule
    public Host host = new Host();

    @Test
    public void tripsTheServerFlagsAreRelabelled() throws Exception {
        host.server();
        Context context = RuntimeEnvironment.getApplication();
        final AppStorage storage = SharedComponents.getAppPreferences();
        storage.setConfigId(7);
        assertTrue(SharedComponents.getConfigWrapper().updateConfig("{\"configID\":7,\"configVer\":1,\"data\":{\"urls\":"
                + "{\"server_trip_types\":\"" + SharedComponents.getConfigWrapper().getDomain() + "drv_upload/server_trip_types\"}}}", true));
        storage.saveTrip(AppController.getInstance().getStore().getNotifier().createTrip(5000000L, 5600000L, 3.5, null, 0), false);
        storage.saveTrip(AppController.getInstance().getStore().getNotifier().createTrip(7000000L, 7600000L, 2.5, null, 0), false);
        Files.write(new File(host.getRoot(), "pubtrans.json").toPath(), "{\"7\":[{\"startTimeTS\":5000000,\"tripType\":1}]}".getBytes("UTF-8"));

        PubTransUpdateService.requestUpdate(context, true);
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return storage.getTripData(5000000L).getRole() != BaseTripData.UserRole.driver;
            }
        }, PubTransUpdateService.class, SenderService.class);
        assertEquals(BaseTripData.UserRole.bus, storage.getTripData(5000000L).getRole());
        assertEquals(BaseTripData.UserRole.driver, storage.getTripData(7000000L).getRole());
    }
}
