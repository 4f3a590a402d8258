/*
 * Part of the stand-in for Google Play Services location: takes the fixes that the platform's
 * android.location.LocationManager reports and hands them to the stand-in's fused, geofencing
 * clients. The chosen providers are asked for fixes; the passive provider adds the fixes of every
 * other provider, so each fix fed to the platform arrives once.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

abstract class LocationFeed {
    private final LocationManager manager;
    private final List<String> providers;
    private final List<android.location.LocationListener> listeners = new ArrayList<android.location.LocationListener>();

    LocationFeed(Context context, List<String> providers) {
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.providers = providers;
    }

    abstract void onLocation(Location location);

    void start(long minTime, float minDistance, Looper looper) {
        List<String> present = manager.getAllProviders();
        for (String provider : providers) {
            if (present.contains(provider)) {
                listen(provider, minTime, minDistance, looper, false);
            }
        }
        if (!providers.contains(LocationManager.PASSIVE_PROVIDER) && present.contains(LocationManager.PASSIVE_PROVIDER)) {
            listen(LocationManager.PASSIVE_PROVIDER, 0L, 0.0f, looper, true);
        }
    }

    private void listen(String provider, long minTime, float minDistance, Looper looper, final boolean passive) {
        android.location.LocationListener listener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (!passive || !providers.contains(location.getProvider())) {
                    onLocation(location);
                }
            }
        };
        manager.requestLocationUpdates(provider, minTime, minDistance, listener, looper);
        listeners.add(listener);
    }

    /** The platform's newest last known fix of any provider, or null. */
    Location lastKnown() {
        Location last = null;
        for (String provider : manager.getAllProviders()) {
            Location fix = manager.getLastKnownLocation(provider);
            if (fix != null && (last == null || fix.getTime() > last.getTime())) {
                last = fix;
            }
        }
        return last;
    }

    void stop() {
        for (android.location.LocationListener listener : listeners) {
            manager.removeUpdates(listener);
        }
        listeners.clear();
    }
}
