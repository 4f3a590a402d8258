package com.pririvia.co.trip;

import java.util.LinkedList;

/**
 * Speeds (km/h) of the GPS fixes of a speed check, with the wall-clock time each arrived.
 */
public class SpeedTracker {

    private final LinkedList<long[]> samples = new LinkedList<>();

    public synchronized void reset() {
        samples.clear();
    }

    public synchronized void addSample(int kmh) {
        samples.add(new long[]{System.currentTimeMillis(), kmh});
    }

    /**
     * Counts the samples above minKmh that arrived within the last windowSec seconds.
     */
    public synchronized int evaluate(int windowSec, int minKmh) {
        long from = System.currentTimeMillis() - windowSec * 1000L;
        int count = 0;
        for (long[] sample : samples) {
            if (sample[0] >= from && sample[1] > minKmh) {
                count++;
            }
        }
        return count;
    }

    /**
     * True when there are samples in the last 30 s and every one of them is above minKmh.
     */
    public synchronized boolean isSustained(int minKmh) {
        long from = System.currentTimeMillis() - 30 * 1000L;
        boolean any = false;
        for (long[] sample : samples) {
            if (sample[0] >= from) {
                if (sample[1] <= minKmh) {
                    return false;
                }
                any = true;
            }
        }
        return any;
    }
}
