package com.velsavan.bestdriver.v3.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pririvia.app.AppController;
import com.pririvia.app.Host;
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
        Host.mountStorage();
        ((ConfigStore<?>) AppController.getInstance().getStore().getConfig()).updateConfig("{\"configID\":7,\"configVer\":1,\"data\":{}}", true);
        AppController.getInstance().getStore().getStorage().setLastTripLocation(new DrvLocation(lat, LON, 0));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Host.idle();

        // the speed check hands the trip to the recorder, and the home screen opens this screen
        ServiceController<TripRecorderService> recorder = Host.startTrip();
        InTripScreen screen = open(SessionState.getInstance().getStartTime());
        recorder.withIntent(Host.started(TripRecorderService.class, "start_reporting_data")).startCommand(0, 2);

        // ten seconds at 20 m/s
        for (int i = 0; i < 10; i++) {
            lat += 20 / 111320.0;
            Host.fix(LocationManager.GPS_PROVIDER, lat, LON, 20f, 5f, System.currentTimeMillis());
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            shadowOf(((Handler) ReflectionHelpers.getField(recorder.get(), "reportHandler")).getLooper()).idle();
            Host.idle();
        }
        // 180 m
        assertEquals("0.1 mi", Host.text(screen, R.id.bottom_bar_middle_item_text_big));
        assertEquals("44 mph", Host.text(screen, R.id.bottom_bar_left_item_text_big));

        Host.stopTrip(recorder.get());
        assertFalse(screen.isFinishing());
        recorder.destroy();
        Host.idle();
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
        Host.idle();
        assertEquals("3.5 mi", Host.text(screen, R.id.bottom_bar_middle_item_text_big));
        assertEquals("---", Host.text(screen, R.id.bottom_bar_left_item_text_big));
        // the elapsed time counts from the trip's start, not from the screen's
        assertTrue(Host.text(screen, R.id.bottom_bar_right_item_text_big).startsWith("00:02:0"));
    }

    @Test
    public void backBeforeTheTripStartsEndsTheSpeedCheckAndDuringATripDoesNothing() {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SpeChService check = Robolectric.buildService(SpeChService.class,
                new Intent(app, SpeChService.class).setAction("startgps")).create().startCommand(0, 1).get();

        InTripScreen during = open(System.currentTimeMillis() - 60000L);
        during.onBackPressed();
        Host.idle();
        assertFalse(during.isFinishing());
        assertFalse(shadowOf(check).isStoppedBySelf());

        InTripScreen before = open(-1);
        before.onBackPressed();
        Host.idle();
        assertTrue(before.isFinishing());
        assertTrue("the speed check ends", shadowOf(check).isStoppedBySelf());
    }

    private InTripScreen open(long tripStart) {
        Intent intent = new Intent(app, InTripScreen.class).putExtra("t_st_t", tripStart);
        InTripScreen screen = Robolectric.buildActivity(InTripScreen.class, intent).setup().get();
        Host.idle();
        return screen;
    }
}
