package com.pririvia.co.re.gps;

/**
 * Ring of accelerometer samples in g, timed in ms since the trip start. It finds the linear
 * acceleration peak near a GPS acceleration or braking candidate. Raw segments for the debug data
 * are kept by a GyroBuffer fed with the same samples.
 */
public class AccelBuffer {

    /**
     * Weight of each new sample in the gravity estimate. At 30 Hz gravity follows a change of
     * orientation within about 2 s, while a braking peak stands out at its onset.
     */
    float gravityWeight = 0.02f;
    // Candidates come from the speed change between two fixes at most 3 s apart.
    long searchWindowMs = 3000L;

    float brakeThreshold = 0.25f;
    float accelThreshold = 0.25f;
    long duration = 5000L;
    int mode = 0;
    boolean initialized = false;

    int bufferSize = 3 * 6000;
    long[] timestamps = new long[bufferSize];
    float[] linear = new float[bufferSize];
    int writeIndex = 0;
    int sampleCount = 0;
    float gravityX;
    float gravityY;
    float gravityZ;

    long peakTs = 0L;
    long lastAccelTs = 0L;
    long lastBrakeTs = 0L;
    int accelSize = 0;
    int brakeSize = 0;
    long[] accelEvents = new long[bufferSize];
    long[] brakeEvents = new long[bufferSize];
    long accelEventCount = 0L;
    long brakeEventCount = 0L;

    final GyroBuffer raw = new GyroBuffer();

    // marks the state so the next init() clears everything
    public void reset() {
        initialized = false;
        raw.deactivate();
    }

    public void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        raw.reset();
        mode = 0;
        writeIndex = 0;
        sampleCount = 0;
        peakTs = 0L;
        lastAccelTs = 0L;
        lastBrakeTs = 0L;
        accelSize = 0;
        brakeSize = 0;
        accelEventCount = 0L;
        brakeEventCount = 0L;
    }

    public void setBrakeThreshold(float value) {
        brakeThreshold = value;
    }

    public void setAccelThreshold(float value) {
        accelThreshold = value;
    }

    public void setDuration(long value) {
        duration = value;
    }

    public void setStartUptime(double value) {
        raw.setStartOffset(value);
    }

    public void setStartTime(double value) {
        raw.setTimeOffset(value);
    }

    public void setRawDataMode(int value) {
        raw.setSaveEnabled(value);
    }

    // mode 1 drops every later sample
    public void finish(int value) {
        mode = value;
    }

    public synchronized void addSample(long ts, float x, float y, float z) {
        if (mode == 1 || ts < 0) {
            return;
        }
        init();
        if (sampleCount == 0) {
            gravityX = x;
            gravityY = y;
            gravityZ = z;
        }
        float dx = x - gravityX;
        float dy = y - gravityY;
        float dz = z - gravityZ;
        timestamps[writeIndex] = ts;
        linear[writeIndex] = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        gravityX += (x - gravityX) * gravityWeight;
        gravityY += (y - gravityY) * gravityWeight;
        gravityZ += (z - gravityZ) * gravityWeight;
        writeIndex++;
        if (writeIndex >= bufferSize) {
            writeIndex = 0;
        }
        sampleCount++;
        raw.processGyroSample(ts, x, y, z);
    }

    /**
     * Returns the largest linear acceleration in g within searchWindowMs before the candidate, or
     * 0 when it is below the accel threshold or within duration of the previous acceleration
     * event. A returned peak is counted.
     */
    public synchronized float getAccelPeak(long gpsCandidateTs) {
        int index = findPeak(gpsCandidateTs);
        if (index == -1 || linear[index] < accelThreshold) {
            return 0.0f;
        }
        long ts = timestamps[index];
        if (accelEventCount > 0 && ts - lastAccelTs < duration) {
            return 0.0f;
        }
        peakTs = ts;
        lastAccelTs = ts;
        accelEventCount++;
        if (accelSize < bufferSize) {
            accelEvents[accelSize] = ts;
            accelSize++;
        }
        return linear[index];
    }

    // Same as getAccelPeak, against the brake threshold and the previous braking event.
    public synchronized float getBrakePeak(long gpsCandidateTs) {
        int index = findPeak(gpsCandidateTs);
        if (index == -1 || linear[index] < brakeThreshold) {
            return 0.0f;
        }
        long ts = timestamps[index];
        if (brakeEventCount > 0 && ts - lastBrakeTs < duration) {
            return 0.0f;
        }
        peakTs = ts;
        lastBrakeTs = ts;
        brakeEventCount++;
        if (brakeSize < bufferSize) {
            brakeEvents[brakeSize] = ts;
            brakeSize++;
        }
        return linear[index];
    }

    // index of the largest linear value in [candidate - searchWindowMs, candidate], or -1
    int findPeak(long candidateTs) {
        if (candidateTs <= 0) {
            return -1;
        }
        int count = Math.min(sampleCount, bufferSize);
        int found = -1;
        float max = 0.0f;
        for (int i = 1; i <= count; i++) {
            int index = writeIndex - i;
            if (index < 0) {
                index += bufferSize;
            }
            long ts = timestamps[index];
            if (ts < candidateTs - searchWindowMs) {
                break;
            }
            if (ts <= candidateTs && linear[index] > max) {
                max = linear[index];
                found = index;
            }
        }
        return found;
    }

    public long getPeakTs() {
        return peakTs;
    }

    public long getAccelEventCount() {
        return accelEventCount;
    }

    public long getBrakeEventCount() {
        return brakeEventCount;
    }

    /**
     * Takes back one count for each stored event at or after ts, never below zero.
     */
    public synchronized void trimAfter(long ts) {
        for (int i = 0; i < accelSize; i++) {
            if (accelEvents[i] >= ts && accelEventCount > 0L) {
                accelEventCount--;
            }
        }
        for (int i = 0; i < brakeSize; i++) {
            if (brakeEvents[i] >= ts && brakeEventCount > 0L) {
                brakeEventCount--;
            }
        }
    }

    public double getTimeValue(long ts) {
        return raw.adjustTimestamp(ts);
    }

    public String formatTime(long ts) {
        return raw.formatAdjustedTimeOfDay(ts);
    }

    // the contract of GyroBuffer.saveGyroSegment
    public long saveRawData(long markTs, long nowTs) {
        return raw.saveGyroSegment(markTs, nowTs);
    }

    public long getRawStartTs() {
        return raw.getSaveStartTs();
    }

    public long getRawEndTs() {
        return raw.getSaveEndTs();
    }

    public long getRawFirst() {
        return raw.getSaveDuration();
    }

    public long getRawLast() {
        return raw.getSaveCopiedCount();
    }

    public long getRawSize() {
        return raw.getCopiedSamples();
    }

    public long getRawDuration() {
        return raw.getCopiedDuration();
    }

    public long getTs(int index) {
        return raw.getSaveTimestamp(index);
    }

    public long getTsDelta(int index) {
        return raw.getSaveTimestampDelta(index);
    }

    public double getX(int index, int decimals) {
        return raw.getSaveGyroX(index, decimals);
    }

    public double getY(int index, int decimals) {
        return raw.getSaveGyroY(index, decimals);
    }

    public double getZ(int index, int decimals) {
        return raw.getSaveGyroZ(index, decimals);
    }
}
