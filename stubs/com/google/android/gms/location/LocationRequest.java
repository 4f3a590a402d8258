/*
 * Stand-in for Google Play Services location: com.google.android.gms.location.LocationRequest.
 */
package com.google.android.gms.location;

public final class LocationRequest {
    long fastestInterval;

    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
