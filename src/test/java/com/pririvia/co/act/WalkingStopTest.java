package com.pririvia.co.act;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.pririvia.app.AppController;
import com.pririvia.app.Host;
import com.pririvia.co.trip.TripRecorderService;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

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

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static com.pririvia.app.Host.idle;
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

    @Rule
    public Host host = new Host();

    Application app;
    TripRecorderService trip;
    double lat = 32.0853;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // registered, with Play Services present
        AppController.getInstance().getStore().getStorage().setConfigId(1);
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        // offline: the boat check asks no map tiles
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        idle();
    }

    @Test
    public void walkingResultDuringTripEndsIt() {
        trip = host.run(TripRecorderService.class, null);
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
        assertNotNull("a speed check follows a walking stop", Host.alarm("startSP_CH"));
    }

    void drive(float speedMs) {
        lat += speedMs / 111000.0;
        Host.fix(LocationManager.GPS_PROVIDER, lat, 34.7818, speedMs, 5f, ShadowSystem.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // the stop checks run on the trip's own "end" thread
        Handler end = ReflectionHelpers.getField(trip, "endHandler");
        if (end != null) {
            shadowOf(end.getLooper()).idle();
        }
        idle();
    }
}
