/*
 * Stand-in for Google Play Services maps: com.google.android.gms.maps.model.Marker, a marker kept
 * by the stand-in GoogleMap until the map is cleared.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }
}
