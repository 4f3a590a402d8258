/*
 * Adapter from the SensorFeeder listener interface to the recorder service: location,
 * accelerometer and gyroscope samples pass straight to the matching service handlers with their
 * timestamps.
 */
package com.pririvia.co.trip;

import android.location.Location;

import com.pririvia.feed.SensorFeeder;

class TripListener implements SensorFeeder.SensorListener {

    final TripRecorderService service;

    TripListener(TripRecorderService service) {
        this.service = service;
    }

    @Override
    public void onLocation(Location loc, long sampleTimestamp) {
        service.onLocationUpdate(loc, sampleTimestamp);
    }

    @Override
    public void onAccel(float[] values, long sampleTimestamp) {
        service.onAccelSample(values, sampleTimestamp);
    }

    @Override
    public void onGyro(float[] values, long sampleTimestamp) {
        service.onGyroSample(values, sampleTimestamp);
    }

    @Override
    public void onStop() {
        // TripStopChecker reads this flag on its next run and, unless another cause overrides it,
        // stops the trip.
        service.stopRequested = true;
        service.driveSimulator.stop();
    }
}
