package com.velsavan.bestdriver.v3.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.pririvia.app.AppController;
import com.pririvia.app.SessionState;
import com.pririvia.app.config.ConfigStore;
import com.pririvia.co.de.engine.SpeChService;
import com.pririvia.co.trip.TripRecorderService;
import com.pririvia.v3.model.DrvLocation;
import com.velsavan.bestdriver.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InTripScreenTest {

    private static final double LON = 34.7818;

    private final Application app = RuntimeEnvironment.getApplication();
    private double lat = 32.0853;

    @Test
    public void showsTheRunningTripsDistanceAndSpeedAndClosesWhenItStops() {
        // a registered install with its storage mounted and GPS on
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
        ((ConfigStore<?>) AppController.getInstance().getStore().getConfig()).updateConfig("{\"configID\":7,\"configVer\":1,\"data\":{}}", true);
        AppController.getInstance().getStore().getStorage().setLastTripLocation(new DrvLocation(lat, LON, 0));
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Drives.idle();

        // the speed check hands the trip to the recorder, and the home screen opens this screen
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.pririvia.dt.TStD"));
        Drives.idle();
        ServiceController<TripRecorderService> recorder = Robolectric.buildService(TripRecorderService.class,
                started(null)).create().startCommand(0, 1);
        InTripScreen screen = open(SessionState.getInstance().getStartTime());
        recorder.withIntent(started("start_reporting_data")).startCommand(0, 2);

        // ten seconds at 20 m/s
        for (int i = 0; i < 10; i++) {
            lat += 20 / 111320.0;
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(lat);
            fix.setLongitude(LON);
            fix.setAccuracy(5f);
            fix.setSpeed(20f);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(gps).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            shadowOf(((Handler) ReflectionHelpers.getField(recorder.get(), "reportHandler")).getLooper()).idle();
            Drives.idle();
        }
        // 180 m
        assertEquals("0.1 mi", Drives.text(screen, R.id.bottom_bar_middle_item_text_big));
        assertEquals("44 mph", Drives.text(screen, R.id.bottom_bar_left_item_text_big));

        recorder.get().onStartCommand(new Intent(app, TripRecorderService.class).setAction("stop_driving_manual"), 0, 3);
        for (int i = 0; i < 30 && !shadowOf(recorder.get()).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            shadowOf(((Handler) ReflectionHelpers.getField(recorder.get(), "endHandler")).getLooper()).idle();
        }
        assertFalse(screen.isFinishing());
        recorder.destroy();
        Drives.idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aStaleSpeedShowsDashes() {
        InTripScreen screen = open(System.currentTimeMillis() - 120000L);
        // the recorder reports -1 once its last fix is 5 s old; the distance stays
        Intent it = new Intent("update_trip_data");
        it.putExtra("b_k_distance", 3.46f);
        it.putExtra("b_k_speed", -1f);
        LocalBroadcastManager.getInstance(app).sendBroadcast(it);
        Drives.idle();
        assertEquals("3.5 mi", Drives.text(screen, R.id.bottom_bar_middle_item_text_big));
        assertEquals("---", Drives.text(screen, R.id.bottom_bar_left_item_text_big));
        // the elapsed time counts from the trip's start, not from the screen's
        assertTrue(Drives.text(screen, R.id.bottom_bar_right_item_text_big).startsWith("00:02:0"));
    }

    @Test
    public void backBeforeTheTripStartsEndsTheSpeedCheckAndDuringATripDoesNothing() {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SpeChService check = Robolectric.buildService(SpeChService.class,
                new Intent(app, SpeChService.class).setAction("startgps")).create().startCommand(0, 1).get();

        InTripScreen during = open(System.currentTimeMillis() - 60000L);
        during.onBackPressed();
        Drives.idle();
        assertFalse(during.isFinishing());
        assertFalse(shadowOf(check).isStoppedBySelf());

        InTripScreen before = open(-1);
        before.onBackPressed();
        Drives.idle();
        assertTrue(before.isFinishing());
        assertTrue("the speed check ends", shadowOf(check).isStoppedBySelf());
    }

    private InTripScreen open(long tripStart) {
        Intent intent = new Intent(app, InTripScreen.class).putExtra("t_st_t", tripStart);
        InTripScreen screen = Robolectric.buildActivity(InTripScreen.class, intent).setup().get();
        Drives.idle();
        return screen;
    }

    private Intent started(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(TripRecorderService.class.getName())
                    && (action == null ? intent.getAction() == null : action.equals(intent.getAction()))) {
                found = intent;
            }
        }
        return found;
    }
}
