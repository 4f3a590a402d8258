/*
 * Stand-in for Google Play Services location: com.google.android.gms.location.FusedLocationProviderApi.
 * Requests are handed on to the platform's LocationManager: they ask the network provider, and
 * fixes of other providers come in passively. Each fix reaches the listener on the looper of the requesting thread.
 */
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {
    private final Map<LocationListener, LocationFeed> feeds = new HashMap<LocationListener, LocationFeed>();

    FusedLocationProviderApi() {
    }

    public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationFeed feed = new LocationFeed(client.getContext(), Arrays.asList(LocationManager.NETWORK_PROVIDER)) {
            @Override
            void onLocation(Location location) {
                listener.onLocationChanged(location);
            }
        };
        feeds.put(listener, feed);
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        feed.start(request.fastestInterval, 0.0f, looper);
        return new PendingResult<Status>(new Status(0));
    }

    public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        LocationFeed feed = feeds.remove(listener);
        if (feed != null) {
            feed.stop();
        }
        return new PendingResult<Status>(new Status(0));
    }
}
