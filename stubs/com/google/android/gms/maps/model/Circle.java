/*
 * Stand-in for Google Play Services maps: com.google.android.gms.maps.model.Circle. Nothing is
 * drawn, so removing it does nothing.
 */
package com.google.android.gms.maps.model;

public final class Circle {
    public void remove() {
    }
}
