/*
 * Stand-in for Google Play Services maps: com.google.android.gms.maps.model.LatLngBounds and its
 * Builder. Nothing is drawn, so the box carries nothing.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public static final class Builder {
        public Builder include(LatLng point) {
            return this;
        }

        public LatLngBounds build() {
            return new LatLngBounds();
        }
    }
}
