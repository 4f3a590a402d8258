/*
 * Stand-in for Google Play Services maps: com.google.android.gms.maps.model.PolylineOptions.
 */
package com.google.android.gms.maps.model;

public final class PolylineOptions {
    private int color = 0xff000000;

    public PolylineOptions add(LatLng point) {
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions geodesic(boolean geodesic) {
        return this;
    }
}
