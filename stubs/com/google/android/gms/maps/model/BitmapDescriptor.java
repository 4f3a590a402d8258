/*
 * Stand-in for Google Play Services maps: com.google.android.gms.maps.model.BitmapDescriptor. Nothing
 * is drawn, so it carries nothing.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
