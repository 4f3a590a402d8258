/*
 * Replays recorded location, gyro and acceleration data from a SensorBuffer to a SensorListener on
 * a background HandlerThread. start creates the thread and posts FeedTask, which calls pollSamples
 * once per tick. Each call emits the gyro and acceleration samples up to the next fix's time, then
 * the fix itself, and calls onStop when no fixes remain. The buffer field must be set before the
 * first tick, and stop quits the looper and drops the buffer.
 */
package com.pririvia.feed;

import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import com.pririvia.feed.buffer.SensorBuffer;

public class SensorFeeder {

    public static final String TAG = SensorFeeder.class.getCanonicalName();

    public interface SensorListener {

        public void onStop();

        public void onLocation(Location location, long deviceTime);

        public void onGyro(float[] data, long ts);

        public void onAccel(float[] data, long ts);

    }

    /**
     * The default of 1000 ms is used when start gets no positive interval; the tick runnables also
     * read it.
     */
    long tickInterval = 1000L;

    Handler handler;

    SensorBuffer buffer;

    private SensorListener listener;

    /**
     * startTime is the wall-clock time of the first replayed fix, and baseTime is the earlier of
     * that fix's device time and timestamp. The gyro and acceleration bases are set to baseTime on
     * their first sample.
     */
    private long startTime, baseTime, gyroBase, accelBase, sampleRate;

    private Runnable accelTick = new AccelTick(this);

    private Runnable gyroTick = new GyroTick(this);

    public void start(SensorListener listener, long interval, long sampleRate) {

        if (listener != null) {
            // A non-positive interval falls back to 1000 for rescheduling, but the first post
            // below uses the value as passed.
            tickInterval = interval > 0L ? interval : 1000L;
            this.listener = listener;
            this.sampleRate = sampleRate;

            HandlerThread ht = new HandlerThread("feeder", android.os.Process.THREAD_PRIORITY_BACKGROUND);
            ht.start();

            handler = new Handler(ht.getLooper());

            handler.postDelayed(new FeedTask(this), interval);
        }
    }

    private long elapsed = 0L;

    private long lastTick = 0L;

    private long lastSample = 0L;

    final boolean pollSamples() {
        SensorBuffer buffer = this.buffer;
        if (buffer != null && buffer.hasMoreLocation()) {

            SensorBuffer.LocationFix fix = buffer.nextFix();
            // The first fix anchors the replay; for example, a device time of 5000 and a timestamp
            // of 4800 give a baseTime of 4800.
            if (startTime == 0L) {
                startTime = System.currentTimeMillis();
                baseTime = Math.min(fix.deviceTime, fix.timestamp);
            }

            Location location = new Location("f");
            location.setLatitude(fix.coordinates[0]);
            location.setLongitude(fix.coordinates[1]);
            location.setAltitude(fix.altitude);
            location.setSpeed(fix.speed);
            location.setBearing(-1f);
            location.setAccuracy(fix.accuracy);
            // Fix times are moved onto the wall clock: a timestamp of 7800 with a baseTime of 4800
            // becomes startTime + 3000.
            location.setTime(startTime + (fix.timestamp - baseTime));

            // The fix's device-time offset is the cutoff for the sensor replay below and is passed
            // to onLocation.
            elapsed = fix.deviceTime - baseTime;

            SensorBuffer.SensorSample sample;

            // offset of the last replayed sample; replay stops once it reaches the fix
            long offset = 0L;

            boolean next = buffer.hasMoreGyro();

            // Samples are consumed until one reaches or passes the cutoff, and that sample is also
            // consumed and emitted. With a cutoff of 1000 and samples at offsets 400, 900 and
            // 1100, all three go out. Samples at offset 0 or below are consumed silently.
            while (elapsed > 0L && next && (elapsed > offset)) {

                sample = buffer.nextGyro();

                if (gyroBase == 0L) {
                    gyroBase = baseTime;
                }

                offset = sample.timestamp - gyroBase;

                if (sample.timestamp - gyroBase > 0) {
                    // The offset is multiplied by 1,000,000, so an offset of 250 is reported as
                    // 250,000,000.
                    listener.onGyro(sample.values, 1000L * 1000L * (sample.timestamp - gyroBase));
                }


                next = buffer.hasMoreGyro();
            }

            next = buffer.hasMoreAccel();
            // The offset is reset so the acceleration replay uses the same cutoff as the gyro
            // replay.
            offset = 0L;

            while (elapsed > 0L && next && (elapsed > offset)) {

                sample = buffer.nextAccel();

                if (accelBase == 0L) {
                    accelBase = baseTime;
                }

                offset = sample.timestamp - accelBase;

                if (sample.timestamp - accelBase > 0) {
                    listener.onAccel(sample.values, 1000L * 1000L * (sample.timestamp - accelBase));
                }


                next = buffer.hasMoreAccel();
            }

            // The location is delivered after the sensor samples that lead up to it.
            listener.onLocation(location, elapsed);

            return true;
        } else {
            // With no buffer or no fixes left, the listener is told to stop, and returning false
            // ends the FeedTask chain.
            listener.onStop();
            return false;
        }
    }

    /**
     * Quitting the looper drops any pending tasks; this does nothing if start never created a
     * handler.
     */
    public void stop() {
        if (handler != null) {
            handler.getLooper().quit();
            buffer = null;
        }
    }

}
