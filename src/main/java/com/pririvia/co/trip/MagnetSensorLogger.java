package com.pririvia.co.trip;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Sensor logger for magnetometer data.
 * Each sensor event is passed on as a sample to the given listener.
 */
public class MagnetSensorLogger extends SensorReader implements SensorEventListener {

    public final static String TAG = MagnetSensorLogger.class.getCanonicalName();

    /**
     * Registration happens in the constructor, so events start arriving as soon as the object
     * exists.
     */
    public MagnetSensorLogger(Context context, long startTime, long bootTime, float sensorLogSeconds, SampleListener out) {
        super(context, startTime,bootTime, sensorLogSeconds, out);
        registerListener(Sensor.TYPE_MAGNETIC_FIELD,this);
    }

    /**
     * The listener is unregistered first, before super.stop() runs.
     */
    @Override
    public void stop() {
        sensorManager.unregisterListener(this);
        super.stop();
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent){
        // The values are copied because Android may reuse SensorEvent objects and their arrays
        // after this call returns. The timestamp is in nanoseconds.
        super.emitSample(copyValues(sensorEvent.values),sensorEvent.timestamp);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        // Not needed for logging
    }

}
