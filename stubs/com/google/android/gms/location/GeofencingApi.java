/*
 * Stand-in for Google Play Services location: com.google.android.gms.location.GeofencingApi.
 * Geofences are watched over the platform's LocationManager (network fixes, and any other fix
 * passively). When a fix crosses a geofence's edge, the PendingIntent given with it is sent with
 * the transition and the triggering ids filled in, for GeofencingEvent.fromIntent. New geofences
 * are decided when they are added, from the platform's last known fix: one the phone is already
 * in counts as entered.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class GeofencingApi {
    private final List<Watch> watches = new ArrayList<Watch>();

    GeofencingApi() {
    }

    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent pendingIntent) {
        List<String> ids = new ArrayList<String>();
        for (Geofence geofence : geofences) {
            ids.add(geofence.getRequestId());
        }
        // a new geofence replaces a registered one with the same id
        remove(ids);
        Watch watch = null;
        for (Watch w : watches) {
            if (w.pendingIntent.equals(pendingIntent) && w.context == client.getContext()) {
                watch = w;
            }
        }
        if (watch == null) {
            watch = new Watch(client.getContext(), pendingIntent);
            watches.add(watch);
            watch.start(0L, 0.0f, Looper.getMainLooper());
        }
        for (Geofence geofence : geofences) {
            watch.states.put((Geofence.Circle) geofence, UNKNOWN);
        }
        // as Play Services does, the new geofences are decided at once from the last known fix
        Location last = watch.lastKnown();
        if (last != null) {
            onLocation(watch, last);
        }
        return new PendingResult<Status>(new Status(0));
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        remove(requestIds);
        return new PendingResult<Status>(new Status(0));
    }

    private void remove(List<String> requestIds) {
        for (Iterator<Watch> it = watches.iterator(); it.hasNext(); ) {
            Watch watch = it.next();
            for (Iterator<Geofence.Circle> g = watch.states.keySet().iterator(); g.hasNext(); ) {
                if (requestIds.contains(g.next().requestId)) {
                    g.remove();
                }
            }
            if (watch.states.isEmpty()) {
                watch.stop();
                it.remove();
            }
        }
    }

    private synchronized void onLocation(Watch watch, Location location) {
        List<String> entered = new ArrayList<String>();
        List<String> exited = new ArrayList<String>();
        long now = System.currentTimeMillis();
        for (Iterator<Map.Entry<Geofence.Circle, Integer>> it = watch.states.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Geofence.Circle, Integer> entry = it.next();
            Geofence.Circle geofence = entry.getKey();
            if (geofence.expiry != Geofence.NEVER_EXPIRE && now > geofence.expiry) {
                it.remove();
                continue;
            }
            float[] distance = new float[1];
            Location.distanceBetween(geofence.latitude, geofence.longitude, location.getLatitude(), location.getLongitude(), distance);
            int state = distance[0] <= geofence.radius ? INSIDE : OUTSIDE;
            if (state == INSIDE && entry.getValue() != INSIDE
                    && (geofence.transitionTypes & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
                entered.add(geofence.requestId);
            } else if (state == OUTSIDE && entry.getValue() == INSIDE
                    && (geofence.transitionTypes & Geofence.GEOFENCE_TRANSITION_EXIT) != 0) {
                exited.add(geofence.requestId);
            }
            entry.setValue(state);
        }
        send(watch, Geofence.GEOFENCE_TRANSITION_ENTER, entered);
        send(watch, Geofence.GEOFENCE_TRANSITION_EXIT, exited);
        if (watch.states.isEmpty()) {
            watch.stop();
            watches.remove(watch);
        }
    }

    private void send(Watch watch, int transition, List<String> ids) {
        if (ids.isEmpty()) {
            return;
        }
        Intent fillIn = new Intent();
        fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
        fillIn.putStringArrayListExtra(GeofencingEvent.EXTRA_IDS, new ArrayList<String>(ids));
        try {
            watch.pendingIntent.send(watch.context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            watch.states.clear();
        }
    }

    private static final int UNKNOWN = 0;
    private static final int INSIDE = 1;
    private static final int OUTSIDE = 2;

    private final class Watch extends LocationFeed {
        final Context context;
        final PendingIntent pendingIntent;
        final Map<Geofence.Circle, Integer> states = new HashMap<Geofence.Circle, Integer>();

        Watch(Context context, PendingIntent pendingIntent) {
            super(context, Arrays.asList(LocationManager.NETWORK_PROVIDER));
            this.context = context;
            this.pendingIntent = pendingIntent;
        }

        @Override
        void onLocation(Location location) {
            GeofencingApi.this.onLocation(this, location);
        }
    }
}
