/*
 * Magnetometer channel that registers for magnetic-field events and relies on
 * SensorSource.onSensorChanged. Readings are thinned to minIntervalMs spacing and emitted
 * unchanged.
 */
package com.pririvia.hf;

import android.content.Context;
import android.hardware.Sensor;

public class MagnetometerChannel extends SensorSource {

    public static final String TAG = MagnetometerChannel.class.getCanonicalName();

    public MagnetometerChannel(Context context, long timeOffset, long startTime, int sampleRate, SampleListener listener) {
        super(context, timeOffset, startTime, sampleRate, listener);
        registerListener(Sensor.TYPE_MAGNETIC_FIELD, this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
