package com.pririvia.co.trip;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;

import java.util.LinkedList;
import java.util.List;

/**
 * The base class for sensor readers.
 */
public abstract class SensorReader {
    public static final String SENSOR_CLASS_NAME = SensorReader.class.getCanonicalName();
    protected Context context;
    private Handler handler;
    private Sensor sensor;
    protected SampleListener sampleListener;
    protected SensorManager sensorManager;
    protected int sampleIntervalMs;

    protected boolean batchingEnabled;

    /**
     * Uptime that the reader was started (in msec).
     */
    protected long startUptime;
    protected long timeOffset;

    protected long baseTimestamp;
    protected long baseUptime;
    protected long lastSampleTime;


    /**
     * @param context        Context to attach to.
     * @param timeOffset     Time offset in ms to convert values.
     * @param uptimeMs       Current uptime (for calculating time offset).
     * @param sampleRate     Desired sample rate.
     * @param sampleListener Listener for incoming samples.
     */
    public SensorReader(Context context, long timeOffset, long uptimeMs, float sampleRate, SampleListener sampleListener) {
        this.context = context;
        this.sampleListener = sampleListener;
        // Integer division is truncated. For example, 30 Hz gives 33 ms. Rates above 1000 Hz give
        // 0, which lets every sample through.
        this.sampleIntervalMs = (int) (1000 / sampleRate);

        this.startUptime = uptimeMs;
        this.timeOffset = timeOffset;
    }

    protected void registerListener(int sensorType, SensorEventListener listener) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensors = sensorManager.getSensorList(sensorType);
        // Only the first sensor of the type is used. If there is none, no thread is started and no
        // samples ever arrive.
        sensor = sensors.size() == 0 ? null : sensors.get(0);

        if (sensor != null) {
            batchingEnabled = Build.VERSION.SDK_INT >= 9;

            // The handler must exist before registering, because sensor callbacks are delivered on
            // its background thread.
            startHandlerThread();
            // With batching, the interval is requested in microseconds (33 ms becomes 33000 µs).
            // Otherwise the fastest rate is requested and emitSample thins the samples out.
            int sensorIntervalUs = batchingEnabled ? sampleIntervalMs * 1000 : SensorManager.SENSOR_DELAY_FASTEST;
            sensorManager.registerListener(listener, sensor, sensorIntervalUs, handler);
        }
    }


    /**
     * To be called by subclasses with incoming sensor samples.
     * A sample is passed on to the listener only if at least the sample interval has passed since the last one.
     *
     * @param samples   Sensor values.
     * @param timestamp Timestamp of the sample in nanoseconds.
     */
    protected void emitSample(float[] samples, long timestamp) {
        if (sampleListener != null) {

            // Use the sensor's timestamps rather than the system clock.
            long nanoTimeSinceLastSample = timestamp - lastSampleTime;
            // For example, a gap of 50,000,000 ns is 50 ms.
            long msTimeSinceLastSample = nanoTimeSinceLastSample / 1000000;
            if (msTimeSinceLastSample >= sampleIntervalMs) {
                sampleListener.onSample(samples, toElapsedTime(timestamp));
                // Only emitted samples move the window, so dropped samples never delay the next
                // emission.
                lastSampleTime = timestamp;
            }
        }
    }

    /**
     * Returns an independent array of the same length, so later writes to the source do not change
     * it.
     */
    protected float[] copyValues(float[] sample) {
        float[] copy = new float[sample.length];
        System.arraycopy(sample, 0, copy, 0, sample.length);
        return copy;
    }

    protected void startHandlerThread() {
        HandlerThread thread = new HandlerThread("SensorReader", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    protected long toElapsedTime(long nanoTimestamp) {
        // The base is fixed by the first converted timestamp. A timestamp of exactly 0 leaves it
        // unset, so the next call sets the base again.
        if (baseTimestamp == 0) {
            baseTimestamp = nanoTimestamp;
            // This is the milliseconds between reader start and the first sample. For example,
            // started at 10000 and first sample at 10250 gives 250.
            baseUptime = SystemClock.uptimeMillis() - startUptime;
        }
        long elapsed = (nanoTimestamp - baseTimestamp) / 1000000;
        // Timestamps before the base count as zero.
        elapsed = elapsed >= 0 ? elapsed : 0;

        // Continuing the example, a sample 2e9 ns after the base gives timeOffset + 250 + 2000.
        return timeOffset + baseUptime + elapsed;
    }

    public void stop() {
        if (handler != null) {
            // Quitting the looper ends the handler thread. Clearing the handler makes a second
            // stop() do nothing.
            handler.getLooper().quit();
            handler = null;
        }
    }

    protected float toGForce(float a) {
        // One standard gravity (9.80665 m/s²) maps to 1.0.
        return a / SensorManager.GRAVITY_EARTH;
    }

    public interface SampleListener {
        public void onSample(float[] values, long elapsedTimeMs);
        public void onStop();
    }

    public static class SampleRecorder implements SampleListener {
        private LinkedList<Sample> samples;
        private String name;

        public SampleRecorder(String name) {
            this.name = name;
            samples = new LinkedList<Sample>();
        }

        @Override
        public void onSample(float[] values, long elapsedTimeMs) {
            // Samples that are null or have fewer than three values are dropped. Accepted arrays
            // are stored as given, not copied.
            if (values != null && values.length >= 3) {
                samples.add(new Sample(elapsedTimeMs, values));
            }
        }

        @Override
        public void onStop() {

        }

        public LinkedList<Sample> getSamples() {
            return samples;
        }

        public String getName() {
            return name;
        }
    }

    public static class Sample {
        long timestamp;
        float values[];

        public Sample(long timestamp, float[] values) {
            this.timestamp = timestamp;
            this.values = values;
        }
    }
}
