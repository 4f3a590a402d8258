package com.pririvia.co.trip;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.pririvia.app.AppController;
import com.pririvia.app.Host;
import com.pririvia.app.config.ConfigStore;
import com.pririvia.co.common.FilesZipper;
import com.pririvia.hf.HfSensorsService;
import com.pririvia.v3.model.BaseTripData;
import com.pririvia.v3.model.DrvLocation;
import com.pririvia.v3.model.TripEvent;
import com.velsavan.bestdriver.io.cache.AppStorage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

import static com.pririvia.app.Host.file;
import static com.pririvia.app.Host.idle;
import static com.pririvia.app.Host.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A trip recorded by TripRecorderService, started as the engine starts it, fed by the platform's
 * location and sensor services, and ended by a manual stop. The engine's classes are instrumented
 * so that their wall clock follows Robolectric's clock along with the sensor and uptime clocks, as
 * the clocks of a device move together.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.pririvia"})
public class TripRecordingTest {

    static final double LAT = 32.0853;
    static final double LON = 34.7818;
    static final float G = SensorManager.GRAVITY_EARTH;

    Application app;
    SensorManager sensorManager;
    Sensor accelerometer;
    Sensor gyroscope;
    double lat = LAT;
    float brakeG;
    List<String> uploads = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.mountStorage();
        // the registration's config: raw data and the high-rate sensor streams are on
        ((ConfigStore<?>) AppController.getInstance().getStore().getConfig()).updateConfig("{\"configID\":7,\"configVer\":1,\"data\":{\"LegoFeatures\":"
                + "{\"raw_data\":\"1\",\"sensor_acc_freq\":\"30\",\"sensor_gyro_freq\":\"30\"}}}", true);
        // the car was parked here at the end of the last trip
        AppController.getInstance().getStore().getStorage().setLastTripLocation(new DrvLocation(LAT, LON, 0));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensorManager).addSensor(accelerometer);
        shadowOf(sensorManager).addSensor(gyroscope);
        // offline: the boat check asks no map tiles
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        idle();
        shadowOf(app).clearStartedServices();
    }

    @Test
    public void driveIsSavedScoredNotifiedAndUploaded() throws Exception {
        // the user asked for a summary at each trip's end
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_trip_end_notifications", true).commit();
        ServiceController<TripRecorderService> trip = startTrip();
        TripRecorderService service = trip.get();
        ServiceController<HfSensorsService> hf = Robolectric.buildService(HfSensorsService.class, started(HfSensorsService.class, "hf_start"));
        hf.create().startCommand(0, 1);

        // away from the parking spot, up to a speeding stretch at 80 mph, a hard brake from 64 to 52
        // mph and on at 32 mph
        int[] speeds = {5, 9, 13, 17, 21, 25, 29, 33, 36, 40, 44, 48, 52, 56, 60, 64, 68, 72, 76, 80, 80, 80, 80, 80, 80,
                76, 72, 68, 64, 52, 48, 44, 40, 36, 32, 32, 32, 32};
        for (int i = 0; i < speeds.length; i++) {
            brakeG = speeds[i] == 52 && speeds[i - 1] == 64 ? 0.45f : 0f;
            second();
            fix(speeds[i]);
        }
        Host.stopTrip(service);

        assertTrue(shadowOf(service).isStoppedBySelf());
        trip.destroy();
        BaseTripData saved = ((AppStorage) AppController.getInstance().getStore().getStorage()).getLatestTrip();
        assertNotNull("the trip is saved", saved);
        // 37 s at 1 fix a second
        assertEquals(37000, saved.getDuration(), 2000);
        assertTrue(saved.getDistance() > 0.4 && saved.getDistance() < 0.6);
        assertEquals(1, saved.getEvents().get(TripEvent.EVENT_TYPE_BRAKING).size());
        assertEquals(1, saved.getEvents().get(TripEvent.EVENT_TYPE_HIGH_SPEED).size());
        assertTrue(saved.getMainScore() > 0 && saved.getMainScore() < 100);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull("the trip summary is posted", shadowOf(notifications).getNotification(77));

        collectUploads();
        String report = upload("session_");
        assertNotNull("the report is queued", report);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file(report).toPath()), "UTF-8"));
        // every fix was 5 m accurate; 8 of the 38 were above 75 mph
        assertEquals("100", json.getJSONObject("Debug").getJSONObject("GpsAccuracies").getString("0-15"));
        assertEquals(7, json.getJSONObject("Summary").getJSONObject("speedTimes").getInt("75+"), 1);
        assertEquals(saved.getMainScore(), json.getJSONObject("Summary").getJSONObject("scores").getInt("DrivingScore"));

        assertEquals("gpst_" + saved.getStartTime() + ".zip", upload("gpst_"));
        ZipInputStream zip = new ZipInputStream(new FileInputStream(file("gpst_" + saved.getStartTime() + ".zip")));
        assertEquals("gpstrail.txt", zip.getNextEntry().getName());
        JSONObject trail = new JSONObject(new String(readAll(zip), "UTF-8"));
        assertTrue(trail.getJSONArray("LatLongPair").length() > 1);
        // the raw samples around the hard brake
        JSONObject brake = trail.getJSONObject("BreakingEventsIntervals");
        assertTrue(brake.getJSONArray("BRK_AccelIntervals").length() > 0);
        assertTrue(brake.getJSONArray("BRK_GyroIntervals").length() > 0);
        assertTrue(brake.getJSONArray("BRK_GpsIntervals").length() > 0);

        // the high-rate streams end with the trip and are zipped 30 s later
        hf.withIntent(started(HfSensorsService.class, "hf_stop")).startCommand(0, 2);
        String raw = saved.getStartTime() + "_rawhf.txt";
        waitForClosed(file(raw));
        assertNotNull("zipping is scheduled", Host.alarm("scan_zip_send"));
        Robolectric.buildIntentService(FilesZipper.class, shadowOf(Host.alarm("scan_zip_send").operation).getSavedIntent()).create().handleIntent();
        collectUploads();
        assertEquals(saved.getStartTime() + "_hf.zip", upload("_hf.zip"));
    }

    @Test
    public void tooShortDriveIsNoTrip() {
        final List<Intent> invalidated = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                invalidated.add(intent);
            }
        }, new IntentFilter("com.pririvia.sdk.TRIP_INVALIDATED"));
        ServiceController<TripRecorderService> trip = startTrip();
        TripRecorderService service = trip.get();

        // never faster than 10 mph
        for (int speed : new int[]{3, 6, 9, 10, 8}) {
            second();
            fix(speed);
        }
        Host.stopTrip(service);

        assertTrue(shadowOf(service).isStoppedBySelf());
        trip.destroy();
        assertEquals("the report is dropped", 1, invalidated.size());
        assertNull(((AppStorage) AppController.getInstance().getStore().getStorage()).getLatestTrip());
        collectUploads();
        assertTrue(uploads.isEmpty());
        Intent hfStop = started(HfSensorsService.class, "hf_stop");
        assertTrue("the high-rate data is discarded", hfStop.getBooleanExtra("sh_sa_b", false));
    }

    @Test
    public void gpsSilenceEndsTripAtLastMovingFix() {
        // raw data off: no debug log is kept
        ((ConfigStore<?>) AppController.getInstance().getStore().getConfig()).updateConfig("{\"configID\":7,\"configVer\":1,\"data\":{}}", true);
        ServiceController<TripRecorderService> trip = startTrip();
        TripRecorderService service = trip.get();
        for (int i = 0; i < 20; i++) {
            second();
            fix(30);
        }
        // parked, no more fixes: the stop comes once the last fast fix is 5 min old
        for (int i = 0; i < 320 && !shadowOf(service).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            shadowOf(service.endHandler.getLooper()).idle();
        }
        idle();

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(SystemClock.uptimeMillis() > 5 * 60 * 1000);
        trip.destroy();
        BaseTripData saved = ((AppStorage) AppController.getInstance().getStore().getStorage()).getLatestTrip();
        assertEquals("stopped by gps", 1, saved.getEndReason());
        assertEquals("the trip ends at its last moving fix", 20000, saved.getDuration(), 1000);
    }

    ServiceController<TripRecorderService> startTrip() {
        ServiceController<TripRecorderService> trip = Host.startTrip();
        assertTrue(trip.get().tripRunning);
        return trip;
    }

    /**
     * One second of sensor samples at 30 Hz: gravity on z, braking along -y, a slight yaw.
     */
    void second() {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(33, TimeUnit.MILLISECONDS);
            long ns = SystemClock.uptimeMillis() * 1000000L;
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{0f, -brakeG * G, G}).setTimestamp(ns).build(), accelerometer);
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                    .setValues(new float[]{0f, 0f, 0.01f}).setTimestamp(ns).build(), gyroscope);
        }
    }

    /**
     * A GPS fix heading north, one second on from the last.
     */
    void fix(int mph) {
        lat += mph * 0.44704 / 111320.0;
        Host.fix(LocationManager.GPS_PROVIDER, lat, LON, mph * 0.44704f, 5f, ShadowSystem.currentTimeMillis());
    }

    void collectUploads() {
        uploads.clear();
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if ("com.pririvia.aad".equals(intent.getAction())) {
                uploads.add(intent.getStringExtra("f_name"));
            }
        }
    }

    String upload(String part) {
        for (String name : uploads) {
            if (name.contains(part)) {
                return name;
            }
        }
        return null;
    }

    // the high-rate writer appends on its own thread, the closing brackets last
    void waitForClosed(File file) throws Exception {
        for (int i = 0; i < 100 && !(file.exists() && new String(Files.readAllBytes(file.toPath()), "UTF-8").trim().endsWith("]}")); i++) {
            Thread.sleep(50);
        }
        assertTrue(file.getName(), new String(Files.readAllBytes(file.toPath()), "UTF-8").trim().endsWith("]}"));
    }

    byte[] readAll(ZipInputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
