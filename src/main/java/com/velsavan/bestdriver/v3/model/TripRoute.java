/*
 * Read-only holder of a route's start, end and current positions and its point list; points is
 * protected so subclasses can fill it, and getPoints hands out that list itself.
 */
package com.velsavan.bestdriver.v3.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class TripRoute {

    private LatLng startPoint;
    private LatLng endPoint;
    private LatLng currentPoint;

    protected ArrayList<LatLng> points;

    public LatLng getStartPoint() {
        return startPoint;
    }

    public LatLng getEndPoint() {
        return endPoint;
    }

    public LatLng getCurrentPoint() {
        return currentPoint;
    }

    public ArrayList<LatLng> getPoints() {
        return points;
    }
}
