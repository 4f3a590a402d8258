/*
 * Stand-in for Google Play Services maps: com.google.android.gms.maps.CameraUpdate. Nothing is
 * drawn, so a camera move carries nothing.
 */
package com.google.android.gms.maps;

public final class CameraUpdate {
    CameraUpdate() {
    }
}
