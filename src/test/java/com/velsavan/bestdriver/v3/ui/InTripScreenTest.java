package com.velsavan.bestdriver.v3.ui;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.pririvia.co.trip.TripRecorderService;
import com.velsavan.bestdriver.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InTripScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void showsTheRunningTripsDistanceAndSpeedAndClosesWhenItStops() {
        InTripScreen screen = open(System.currentTimeMillis() - 120000L);
        Intent reporting = null;
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            if (started.getComponent().getClassName().equals(TripRecorderService.class.getName())) {
                reporting = started;
            }
        }
        assertEquals("start_reporting_data", reporting.getAction());

        update(3.46f, 42.9f);
        assertEquals("3.5 mi", text(screen, R.id.bottom_bar_middle_item_text_big));
        assertEquals("42 mph", text(screen, R.id.bottom_bar_left_item_text_big));
        // the elapsed time counts from the trip's start, not from the screen's
        assertTrue(text(screen, R.id.bottom_bar_right_item_text_big).startsWith("00:02:0"));

        // the recorder reports -1 once its last fix is stale
        update(3.6f, -1f);
        assertEquals("3.6 mi", text(screen, R.id.bottom_bar_middle_item_text_big));
        assertEquals("---", text(screen, R.id.bottom_bar_left_item_text_big));

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("t_sto_br"));
        Drives.idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backBeforeTheTripStartsEndsTheSpeedCheckAndDuringATripDoesNothing() {
        final boolean[] stopped = new boolean[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stopped[0] = true;
            }
        }, new IntentFilter("u_m_s_s_d"));

        InTripScreen during = open(System.currentTimeMillis() - 60000L);
        during.onBackPressed();
        Drives.idle();
        assertFalse(during.isFinishing());
        assertFalse(stopped[0]);

        InTripScreen before = open(-1);
        before.onBackPressed();
        Drives.idle();
        assertTrue("the speed check service listens locally", stopped[0]);
        assertTrue(before.isFinishing());
    }

    private InTripScreen open(long tripStart) {
        Intent intent = new Intent(app, InTripScreen.class).putExtra("t_st_t", tripStart);
        InTripScreen screen = Robolectric.buildActivity(InTripScreen.class, intent).setup().get();
        Drives.idle();
        return screen;
    }

    /** The extras as TripRecorderService.broadcastTripUpdate writes them. */
    private void update(float miles, float mph) {
        Intent it = new Intent("update_trip_data");
        it.putExtra("b_k_distance", miles);
        it.putExtra("b_k_speed", mph);
        LocalBroadcastManager.getInstance(app).sendBroadcast(it);
        Drives.idle();
    }

    private static String text(InTripScreen screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
