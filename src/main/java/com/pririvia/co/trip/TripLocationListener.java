package com.pririvia.co.trip;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

class TripLocationListener implements LocationListener {

    final TripRecorderService service;

    TripLocationListener(TripRecorderService service) {
        this.service = service;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes are dropped while qoolMode is set. The second argument is only read in qool mode.
        if (!service.qoolMode) {
            service.onLocationUpdate(location, 0L);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
