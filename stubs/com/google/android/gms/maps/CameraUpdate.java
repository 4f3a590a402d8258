/*
 * Stand-in for Google Play Services maps: com.google.android.gms.maps.CameraUpdate, a camera move
 * to a point and zoom, or to fit a box into a view of the given size.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
