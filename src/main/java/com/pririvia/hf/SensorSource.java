/*
 * Base for the sensor channels. It derives minIntervalMs from the sample rate and drops events
 * arriving sooner than that after the last accepted one. It converts nanosecond event timestamps
 * into milliseconds from the first event and passes samples to the listener. stop also tells the
 * listener the stream has ended, while release only unregisters.
 */
package com.pririvia.hf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.SystemClock;

import com.pririvia.co.trip.SensorReader;

public abstract class SensorSource extends SensorReader implements SensorEventListener {
    protected int minIntervalMs;
    protected long lastTimestamp;

    public SensorSource(Context context, long timeOffset, long startTime, int sampleRate, SampleListener listener) {
        super(context, timeOffset, startTime, sampleRate, listener);
        // At 50 Hz this is (int)(20 * 0.76) = 15 ms, so events arriving somewhat early still pass.
        minIntervalMs = (int) (1000.0f/sampleRate * 0.76f);
    }

    @Override
    public void stop() {
        sensorManager.unregisterListener(this);

        sampleListener.onStop();
        super.stop();
    }

    public void release() {
        sensorManager.unregisterListener(this);
        super.stop();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long time;
        if( this.lastTimestamp == 0 ) {
            baseUptime = SystemClock.uptimeMillis() - startUptime;
            time = baseUptime;
            baseTimestamp = event.timestamp;
        } else {
            if (((event.timestamp - lastTimestamp) / 1000000) < minIntervalMs)//ignore samples that too close to previous
                return;

            long dur = (event.timestamp - baseTimestamp) / 1000000;
            if( dur < 0 ) //treat past events as immediate
                dur = 0;
            time = dur + baseUptime;
        }
        lastTimestamp = event.timestamp;

        emitSample(copyValues(event.values), time + timeOffset);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    protected void emitSample(float[] data, long time) {
        // lastSampleTime is only updated when a listener actually received the sample.
        if( sampleListener != null) {
            sampleListener.onSample(data, time);
            lastSampleTime = time;
        }
    }
}
