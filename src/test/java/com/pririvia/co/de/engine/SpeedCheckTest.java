package com.pririvia.co.de.engine;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.pririvia.app.AppController;
import com.pririvia.app.Host;
import com.pririvia.app.SessionState;
import com.pririvia.co.trip.TripRecorderService;
import com.pririvia.location.geo.RecTrIntentService;
import com.pririvia.v3.model.DrvLocation;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import static com.pririvia.app.Host.fix;
import static com.pririvia.app.Host.idle;
import static com.pririvia.app.Host.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The speed check between a trigger (geofence exit, car Bluetooth) and the trip start, with the
 * application started as the manifest declares it.
 */
@RunWith(RobolectricTestRunner.class)
// the engine reads the wall clock, which then follows the test's clock
@Config(instrumentedPackages = "com.pririvia")
public class SpeedCheckTest {

    static final double LAT = 32.0853;
    static final double LON = 34.7818;

    @Rule
    public Host host = new Host();

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // the session is a process singleton: no speed check or trip of an earlier test holds it
        SessionState.getInstance().resume();
        SessionState.getInstance().stopTracking();
        idle();
        shadowOf(app).clearStartedServices();
    }

    @Test
    public void geofenceExitStartsTripAfterFastFixes() {
        // the car was parked here at the end of the last trip
        AppController.getInstance().getStore().getStorage().setLastTripLocation(new DrvLocation(LAT, LON, 0));
        // the fences around the parking spot, as a trip end leaves them
        Bundle extras = new Bundle();
        extras.putParcelable("com.pririvia.core.dt.GM.EXTRA_LO_KEY", new LatLng(LAT, LON));
        extras.putInt("com.pririvia.core.dt.GM.EXTRA_TYPE_KEY", 1);
        GManipulator.startAction("com.pririvia.core.dt.GM.UP_BY_T", extras, app);
        host.run(GManipulator.class, started(GManipulator.class));
        assertFalse(AppController.getInstance().getStore().getStorage().getGWrappers().isEmpty());

        // parked, then driven away: the platform reports the fixes
        feedNetwork(LAT, LON);
        runRecognitionOfTransition();
        shadowOf(app).clearStartedServices();
        feedNetwork(LAT + 0.02, LON + 0.02);
        runRecognitionOfTransition();

        Intent check = started(SpeChService.class);
        assertNotNull("geofence exit starts the speed check", check);
        assertEquals("startgps", check.getAction());
        SpeChService service = host.run(SpeChService.class, check);

        driveFast(9);
        assertNull(started(TripRecorderService.class));
        driveFast(1);

        assertNotNull("ten fast fixes start the trip", started(TripRecorderService.class));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("trip", service.tripLog.endReason);
    }

    /**
     * The geofence transition reaches RecTrBroadcast, which hands it to RecTrIntentService.
     */
    void runRecognitionOfTransition() {
        Intent transition = started(RecTrIntentService.class);
        assertNotNull("the platform reports a geofence transition", transition);
        Robolectric.buildIntentService(RecTrIntentService.class, transition).create().handleIntent();
        idle();
    }

    void feedNetwork(double lat, double lon) {
        fix(LocationManager.NETWORK_PROVIDER, lat, lon, -1, 20f, ShadowSystem.currentTimeMillis());
    }

    @Test
    public void carAudioConnectStartsTripAfterFastFixes() {
        connect("00:11:22:33:44:55", BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO);

        Intent check = started(SpeChService.class);
        assertNotNull("a car audio connect starts the speed check", check);
        assertEquals("st_by_bt", check.getAction());
        // no trip has ended yet: the check measures from its first fix
        SpeChService service = host.run(SpeChService.class, check);
        driveFast(10);

        assertNotNull(started(TripRecorderService.class));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("trip", service.tripLog.endReason);
    }

    @Test
    public void headphonesDoNotStartSpeedCheck() {
        connect("00:11:22:33:44:66", BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES);

        assertNull(started(SpeChService.class));
    }

    @Test
    public void speedCheckWithoutDrivingTimesOutWithoutTrip() {
        SpeChService service = host.run(SpeChService.class, new Intent(app, SpeChService.class).setAction("startgps"));
        // a slow walk, never above 20 km/h
        for (int i = 0; i < 12; i++) {
            feed(1.5f);
        }
        // without a GPS fix the check is extended, up to 5 minutes after its start
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.SECONDS);
        assertFalse(shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.SECONDS);

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(started(TripRecorderService.class));
        assertTrue(service.tripLog.endReason.startsWith("timeout"));
    }

    @Test
    public void reentryOfOnlySomeTriggeringFencesKeepsChecking() {
        SpeChService service = host.run(SpeChService.class, new Intent(app, SpeChService.class).setAction("startgps")
                .putExtra("com.pririvia.dt.TDGTrTriggeredIds", "0end:1end"));

        Intent in = new Intent("ge_en_tr").putExtra("com.pririvia.dt.TDGTrTriggeredIds", "0end");
        LocalBroadcastManager.getInstance(app).sendBroadcast(in);
        idle();
        assertFalse(shadowOf(service).isStoppedBySelf());

        in = new Intent("ge_en_tr").putExtra("com.pririvia.dt.TDGTrTriggeredIds", "1end");
        LocalBroadcastManager.getInstance(app).sendBroadcast(in);
        idle();
        assertTrue("back inside every fence that fired: a false alarm", shadowOf(service).isStoppedBySelf());
        assertEquals("transition_in", service.tripLog.endReason);
    }

    @Test
    public void manualStopEndsSpeedCheck() {
        SpeChService service = host.run(SpeChService.class, new Intent(app, SpeChService.class).setAction("startgps"));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("u_m_s_s_d"));
        idle();

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("manual", service.tripLog.endReason);
    }

    @Test
    public void lowBatteryRefusesSpeedCheck() {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 5).putExtra(BatteryManager.EXTRA_SCALE, 100));
        SpeChService service = host.run(SpeChService.class, new Intent(app, SpeChService.class).setAction("startgps"));

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("low_battery", service.tripLog.endReason);
    }

    @Test
    public void tripStartDuringTrackingIsIgnored() {
        SessionState.getInstance().startTracking(System.currentTimeMillis());
        try {
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.pririvia.dt.TStD"));
            idle();
            assertNull(started(TripRecorderService.class));
        } finally {
            SessionState.getInstance().stopTracking();
        }
    }

    @Test
    public void pausedDetectionIgnoresGeofenceExit() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("pref_trip_detection_pause_time", System.currentTimeMillis() + 3600000L).commit();
        Intent exit = new Intent("com.pririvia.dt.TDGTr");
        exit.putExtra("com.pririvia.dt.TDGTrType", "out");
        exit.putExtra("com.pririvia.dt.TDGTrTriggeredIds", "0end");
        LocalBroadcastManager.getInstance(app).sendBroadcast(exit);
        idle();

        assertNull(started(SpeChService.class));
    }

    void connect(String address, int deviceClass) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, deviceClass)));
        new BtStateReceiver().onReceive(app, new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    void driveFast(int fixes) {
        for (int i = 0; i < fixes; i++) {
            feed(15f);
        }
    }

    void feed(float speedMs) {
        fix(LocationManager.GPS_PROVIDER, LAT + 0.01, LON + 0.01, speedMs, 5f, ShadowSystem.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }
}
