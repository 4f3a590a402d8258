package com.pririvia.co.trip;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Sensor logger for accelerometer data.
 * Each sensor event is passed on as a sample in g to the given listener.
 */
public class AccelSensorLogger extends SensorReader implements SensorEventListener {

    public AccelSensorLogger(Context context, long startTime, long bootTime, float sensorLogSeconds, SampleListener out) {
        super(context, startTime, bootTime, sensorLogSeconds, out);
        registerListener(Sensor.TYPE_ACCELEROMETER, this);
    }

    @Override
    public void stop() {
        sensorManager.unregisterListener(this);
        super.stop();
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        float[] values = copyValues(sensorEvent.values);
        for (int i = 0; i < values.length; i++) {
            values[i] = toGForce(values[i]);
        }
        emitSample(values, sensorEvent.timestamp);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }
}
