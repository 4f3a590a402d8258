/*
 * Turns accelerometer events into timestamped samples in g. Each accepted event's nanosecond
 * timestamp becomes milliseconds elapsed since the first event, plus the uptime recorded for that
 * first event and timeOffset. The axes are converted by toGForce and handed to emitSample.
 */
package com.pririvia.hf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.SystemClock;

public class AccelerometerChannel extends SensorSource {
    public static final String TAG = AccelerometerChannel.class.getCanonicalName();

    public AccelerometerChannel(Context context, long timeOffset, long startTime, int sampleRate, SampleListener listener) {
        super(context, timeOffset, startTime, sampleRate, listener);
        registerListener(Sensor.TYPE_ACCELEROMETER, this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long time;
        // The first event links the clocks. Its sensor timestamp is paired with the uptime elapsed
        // since startUptime, and later events are measured from it.
        if( this.lastTimestamp == 0 ) {
            baseUptime = SystemClock.uptimeMillis() - startUptime;
            time = baseUptime;
            baseTimestamp = event.timestamp;
        } else {
            // lastTimestamp only moves on accepted events. At 50 Hz (minIntervalMs 15), an event
            // 10 ms after the last kept one is dropped.
            if (((event.timestamp - lastTimestamp) / 1000000) < minIntervalMs)//ignore samples that too close to previous
                return;

            long dur = (event.timestamp - baseTimestamp) / 1000000;
            if( dur < 0 ) //treat past events as immediate
                dur = 0;
            time = dur + baseUptime;
        }
        lastTimestamp = event.timestamp;

        float[] values = copyValues(event.values);
        float[] gForce = new float[values.length];

        for (int i = 0; i < values.length; i++) {
            gForce[i] = toGForce(values[i]);
        }
        emitSample(gForce, time + timeOffset);

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
