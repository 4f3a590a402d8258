package com.pririvia.co.act;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.pririvia.app.AppController;
import com.pririvia.co.trip.TripRecorderService;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An activity-recognition result of walking during a trip ends the trip, with the application
 * started.
 */
@RunWith(RobolectricTestRunner.class)
// the engine reads the wall clock, which then follows the test's clock
@Config(instrumentedPackages = "com.pririvia")
public class WalkingStopTest {

    Application app;
    LocationManager locationManager;
    ServiceController<TripRecorderService> controller;
    TripRecorderService trip;
    double lat = 32.0853;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // registered, with Play Services present
        AppController.getInstance().getStore().getStorage().setCooldownInterval(1);
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        // offline: the boat check asks no map tiles
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // the system destroys a service that stopped itself
        controller.destroy();
        // the local broadcast manager would outlive this test's application
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @Test
    public void walkingResultDuringTripEndsIt() {
        controller = Robolectric.buildService(TripRecorderService.class).create().startCommand(0, 1);
        trip = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 30; i++) {
            drive(15f);
        }
        // standing still for half a minute arms the walking detection
        for (int i = 0; i < 35; i++) {
            drive(0f);
        }
        assertFalse(shadowOf(trip).isStoppedBySelf());

        ActivityRecognitionResult result = new ActivityRecognitionResult(
                Arrays.asList(new DetectedActivity(DetectedActivity.ON_FOOT, 80)), ShadowSystem.currentTimeMillis(), SystemClock.elapsedRealtime());
        Intent recognized = new Intent(app, ActivityRecognitionIntentService.class).putExtra("result", result);
        Robolectric.buildIntentService(ActivityRecognitionIntentService.class, recognized).create().handleIntent();
        drive(0f);
        drive(0f);

        assertTrue("the walking stop ends the trip", shadowOf(trip).isStoppedBySelf());
        assertNotNull("a speed check follows a walking stop", alarm("startSP_CH"));
    }

    void drive(float speedMs) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        lat += speedMs / 111000.0;
        location.setLatitude(lat);
        location.setLongitude(34.7818);
        location.setSpeed(speedMs);
        location.setAccuracy(5f);
        location.setTime(ShadowSystem.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // the stop checks run on the trip's own "end" thread
        Handler end = ReflectionHelpers.getField(trip, "endHandler");
        if (end != null) {
            shadowOf(end.getLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }
}
