/*
 * Stand-in for Google Play Services maps: com.google.android.gms.maps.model.Polyline, a line kept
 * by the stand-in GoogleMap until the map is cleared.
 */
package com.google.android.gms.maps.model;

public final class Polyline {
    private final PolylineOptions options;

    public Polyline(PolylineOptions options) {
        this.options = options;
    }
}
