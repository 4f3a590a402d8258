/*
 * Forwards each gyroscope event's values and timestamp to the service's onGyroSample, skipping
 * events while the service's qoolMode flag is set.
 */
package com.pririvia.co.trip;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

class GyroListener implements SensorEventListener {

    final TripRecorderService service;

    GyroListener(TripRecorderService service) {
        this.service = service;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // The flag is read on every event, so setting it pauses forwarding without unregistering
        // the listener.
        if (!service.qoolMode) {
            service.onGyroSample(sensorEvent.values, sensorEvent.timestamp);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
}
