/*
 * Stand-in for Google Play Services maps: com.google.android.gms.maps.model.BitmapDescriptor. It
 * only records what the icon was made from, since nothing is drawn.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;
    private final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }
}
