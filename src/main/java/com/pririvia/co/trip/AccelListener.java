/*
 * Forwards each accelerometer event's values and timestamp to the service's onAccelSample,
 * skipping events while the service's qoolMode flag is set.
 */
package com.pririvia.co.trip;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

class AccelListener implements SensorEventListener {

    final TripRecorderService service;

    AccelListener(TripRecorderService service) {
        this.service = service;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // The flag is read on every event, so setting it pauses forwarding without unregistering
        // the listener.
        if (!service.qoolMode) {
            service.onAccelSample(sensorEvent.values, sensorEvent.timestamp);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
}
