package com.pririvia.location.geo;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Geofences registered through GeofenceManager, and fixes fed to the platform.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceExitTest {

    static final double LAT = 32.0853;
    static final double LON = 34.7818;

    @Test
    public void leavingAFenceReachesTheTransitionReceiver() {
        Application app = RuntimeEnvironment.getApplication();
        final List<Intent> transitions = new ArrayList<Intent>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                transitions.add(intent);
            }
        }, new IntentFilter("com.pririvia.dt.TDGTr"));

        new GeofenceManager(app).addGeofences(Arrays.asList(new GWrapper("0end", LON, LAT, 300, -1, 3).toGeofence()));
        idle();
        feedNetwork(app, LAT, LON);
        // about 5.5 km north
        feedNetwork(app, LAT + 0.05, LON);

        Intent exit = lastStartedService(app);
        assertNotNull("RecTrBroadcast hands the transition to its service", exit);
        Robolectric.buildIntentService(RecTrIntentService.class, exit).create().handleIntent();
        idle();

        Intent last = transitions.get(transitions.size() - 1);
        assertEquals("out", last.getStringExtra("com.pririvia.dt.TDGTrType"));
        assertEquals("0end", last.getStringExtra("com.pririvia.dt.TDGTrTriggeredIds"));
    }

    static void feedNetwork(Context context, double lat, double lon) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(20f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    static Intent lastStartedService(Application app) {
        List<Intent> started = shadowOf(app).getAllStartedServices();
        for (int i = started.size() - 1; i >= 0; i--) {
            Intent intent = started.get(i);
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(RecTrIntentService.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
