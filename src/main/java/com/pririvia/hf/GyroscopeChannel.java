/*
 * Emits gyroscope samples, merging bursts of closely spaced events. The first event is emitted at
 * once, and events whose gap from the previous event reaches minIntervalMs are emitted unchanged.
 * Shorter gaps are folded into a time-weighted average, which is emitted once enough milliseconds
 * have been gathered.
 */
package com.pririvia.hf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.SystemClock;

public class GyroscopeChannel extends SensorSource {
    public static final String TAG = GyroscopeChannel.class.getCanonicalName();

    private float[] sumValues = new float[3];
    private long accumulatedMs;
    public GyroscopeChannel(Context context, long timeOffset, long startTime, int sampleRate, SampleListener listener) {
        super(context, timeOffset, startTime, sampleRate, listener);
        registerListener(Sensor.TYPE_GYROSCOPE, this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long time;
        if( lastTimestamp == 0 ) {
            baseUptime = SystemClock.uptimeMillis() - startUptime;
            time = baseUptime;

            baseTimestamp = event.timestamp;
            lastTimestamp = baseTimestamp;

            emitSample(copyValues(event.values), time + timeOffset);
        } else {
            // Unlike the base class, lastTimestamp advances on every event here. So evT is the gap
            // to the immediately preceding event, truncated to whole milliseconds.
            long evT = (event.timestamp - lastTimestamp) / 1000000;

            if( evT < minIntervalMs ) {
                accumulatedMs += evT;
                sumValues[0] += event.values[0]*evT;
                sumValues[1] += event.values[1]*evT;
                sumValues[2] += event.values[2]*evT;
                // Example with minIntervalMs 15 and events 5 ms apart: the third short event
                // brings accumulatedMs to 15. The weighted sums are divided by 15 to give the mean
                // rate, which is emitted with the third event's time. A 0 ms gap adds nothing.
                if( accumulatedMs >= minIntervalMs ) {
                    sumValues[0] /= accumulatedMs;
                    sumValues[1] /= accumulatedMs;
                    sumValues[2] /= accumulatedMs;
                    accumulatedMs -= baseTimestamp / 1000000;
                    time = ((event.timestamp - baseTimestamp) / 1000000) + baseUptime; //should be pretty close to current moment, since we're not skipping any sample from sensors
                    float[] data = copyValues(sumValues);
                    accumulatedMs = 0;
                    sumValues[0] = 0;
                    sumValues[1] = 0;
                    sumValues[2] = 0;
                    emitSample(data, time + timeOffset);
                }
                lastTimestamp = event.timestamp;

                return;
            }

            // A long gap leaves any partial sums in place; they carry over into the next averaged
            // sample.
            long dur = (event.timestamp - baseTimestamp)/1000000;

            if( dur < 0 ) //treat past events as immediate
                dur = 0;
            time = dur + baseUptime;
            lastTimestamp = event.timestamp;

            emitSample(copyValues(event.values), time + timeOffset);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
