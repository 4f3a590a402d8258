/*
 * Holds recorded location fixes and gyro and acceleration samples in three lists, each read
 * forward through its own cursor. Callers check hasMore before each next call, because next
 * advances the cursor unconditionally and reads the list at the new index.
 */
package com.pririvia.feed.buffer;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class SensorBuffer {

    public enum SensorType {
        acceleration,
        location,
        gyro
    }

    public static class LocationFix {
        public double[] coordinates;
        public double altitude;
        public float speed, accuracy;
        public long deviceTime, timestamp;

    }

    public static class SensorSample {
        public float[] values;
        public long timestamp;
    }

    private ArrayList<LocationFix> fixes = new ArrayList<>();

    private ArrayList<SensorSample> gyroSamples = new ArrayList<>(), accelSamples = new ArrayList<>();

    /**
     * Each cursor starts at -1, meaning nothing has been read yet, so the first next call returns
     * element 0.
     */
    private AtomicInteger locationIndex = new AtomicInteger(-1), gyroIndex = new AtomicInteger(-1),
            accelIndex = new AtomicInteger(-1);

    public boolean hasMoreGyro() {
        return hasMore(SensorType.gyro);
    }

    public boolean hasMoreAccel() {
        return hasMore(SensorType.acceleration);
    }

    public boolean hasMoreLocation() {
        return hasMore(SensorType.location);
    }

    /**
     * True when an element exists past the cursor. For a size of 3, a cursor of 1 gives true and a
     * cursor of 2 gives false; an empty list gives false, since -1 < -1 is false.
     */
    private boolean hasMore(SensorType type) {
        boolean result;

        switch (type) {
            case acceleration:
                result = accelIndex.get() < accelSamples.size() - 1;
                break;
            case gyro:
                result = gyroIndex.get() < gyroSamples.size() - 1;
                break;
            case location:
                result = locationIndex.get() < fixes.size() - 1;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Reading past the end after the increment throws IndexOutOfBoundsException and leaves the
     * cursor advanced.
     */
    public LocationFix nextFix() {
        int index = locationIndex.incrementAndGet();
        return fixes.get(index);
    }

    public SensorSample nextAccel() {
        int index = accelIndex.incrementAndGet();
        return accelSamples.get(index);
    }

    public SensorSample nextGyro() {
        int index = gyroIndex.incrementAndGet();
        return gyroSamples.get(index);
    }

}
