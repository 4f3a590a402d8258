package com.pririvia.sdk;

import android.app.Application;
import android.content.Intent;

import com.pririvia.app.AppController;
import com.pririvia.app.RegistratorService;
import com.pririvia.io.network.light.request.AResponse;
import com.pririvia.io.network.light.request.BaseRequest;
import com.pririvia.io.storage.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SdkModeTest {

    private Application app;

    @Before
    public void startFromScratch() throws Exception {
        app = RuntimeEnvironment.getApplication();
        restartSdkConfig();
        shadowOf(app).clearStartedServices();
    }

    @After
    public void leaveNoSdkConfig() throws Exception {
        restartSdkConfig();
    }

    @Test
    public void sdkModeStartsTheEngineAndKeepsItsSettings() throws Exception {
        SDKInitializer.initialize("driver-key", "{\"appId\":7,\"features\":{\"sdkMode\":true}}", app);

        assertTrue(AppController.getInstance().getStore().getNotifier() instanceof TripEventListener);
        assertTrue(AppController.getInstance().getStore().getConfig() instanceof TripRecordCache);
        assertEquals(AppPreferences.class, AppController.getInstance().getStore().getStorage().getClass());

        ShadowApplication shadow = shadowOf(app);
        Intent registration = shadow.getNextStartedService();
        assertEquals(RegistratorService.class.getName(), registration.getComponent().getClassName());
        assertEquals("com.S.app.R.perform_s_reg", registration.getAction());
        assertEquals("driver-key", registration.getStringExtra("d_guid"));
        assertEquals(7, registration.getIntExtra("aapid", 0));
        assertEquals(BGLoader.class.getName(), shadow.getNextStartedService().getComponent().getClassName());

        // The loader sends its A and B requests; a 3 in either reply sets trip type 3 and the next
        // run a day later.
        BGLoader loader = Robolectric.buildService(BGLoader.class).create().get();
        loader.onStartCommand(new Intent(app, BGLoader.class), 0, 1);
        assertEquals(705, ((BaseRequest) shadow.getNextStartedService().getParcelableExtra("sender_bundle_req")).getType());
        assertEquals(706, ((BaseRequest) shadow.getNextStartedService().getParcelableExtra("sender_bundle_req")).getType());
        new TripTypeResponseHandler(loader).onResponse(reply(705, "{\"status\":3}"));
        new RoutingResponseHandler(loader).onResponse(reply(706, "{\"status\":1}"));

        restartSdkConfig();
        SDKConfig.initialize(null, app);
        SDKConfig config = SDKConfig.getInstance();
        assertTrue(config.isSdkMode());
        assertEquals(7, config.getAppId());
        assertTrue(config.isDetectSpeed());
        assertEquals(3, config.getTripType());
        assertTrue(config.getNextRunTime() > System.currentTimeMillis() + 23 * 60 * 60 * 1000L);

        // The kept schedule is honoured: not due yet, so nothing starts.
        BGLoader.startIfDue(app, false);
        assertNull(shadow.getNextStartedService());
    }

    private static AResponse reply(int type, String body) {
        AResponse response = new AResponse(type, 1);
        response.handleBody(body);
        return response;
    }

    private static void restartSdkConfig() throws Exception {
        Field instance = SDKConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
