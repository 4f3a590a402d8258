package com.pririvia.co.re.gps;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Ring of accelerometer samples in g, timed in ms since the trip start. It finds the linear
 * acceleration peak near a GPS acceleration or braking candidate and keeps raw segments for the
 * debug data, like GyroBuffer does for the gyroscope.
 */
public class AccelBuffer {

    /**
     * Weight of each new sample in the gravity estimate. At 30 Hz gravity follows a change of
     * orientation within about 2 s, while a braking peak stands out at its onset.
     */
    float gravityWeight = 0.02f;
    // Candidates come from the speed change between two fixes at most 3 s apart.
    long searchWindowMs = 3000L;
    long defaultSaveDuration = 20000L;
    long maxSaveDuration = 40000L;

    float brakeThreshold = 0.25f;
    float accelThreshold = 0.25f;
    long duration = 5000L;
    double startUptime = 0.0;
    double startTime = 0.0;
    int rawDataMode = 0;
    int mode = 0;
    boolean initialized = false;

    int bufferSize = 3 * 6000;
    long[] timestamps = new long[bufferSize];
    float[] accX = new float[bufferSize];
    float[] accY = new float[bufferSize];
    float[] accZ = new float[bufferSize];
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

    int saveCapacity = 50000;
    long[] saveTimestamps = new long[saveCapacity];
    float[] saveX = new float[saveCapacity];
    float[] saveY = new float[saveCapacity];
    float[] saveZ = new float[saveCapacity];
    int savedCount = 0;
    long copiedDuration = 0L;
    long pendingSaveTs = 0L;
    long pendingSaveDuration = 0L;
    long rawStartTs = 0L;
    long rawEndTs = 0L;
    long rawFirst = 0L;
    long rawLast = 0L;

    // marks the state so the next init() clears everything
    public void reset() {
        initialized = false;
    }

    public void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        mode = 0;
        rawDataMode = 0;
        writeIndex = 0;
        sampleCount = 0;
        peakTs = 0L;
        lastAccelTs = 0L;
        lastBrakeTs = 0L;
        accelSize = 0;
        brakeSize = 0;
        accelEventCount = 0L;
        brakeEventCount = 0L;
        savedCount = 0;
        copiedDuration = 0L;
        pendingSaveTs = 0L;
        pendingSaveDuration = 0L;
        rawStartTs = 0L;
        rawEndTs = 0L;
        rawFirst = 0L;
        rawLast = 0L;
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
        startUptime = value;
    }

    public void setStartTime(double value) {
        startTime = value;
    }

    public void setRawDataMode(int value) {
        rawDataMode = value;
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
        accX[writeIndex] = x;
        accY[writeIndex] = y;
        accZ[writeIndex] = z;
        linear[writeIndex] = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        gravityX += (x - gravityX) * gravityWeight;
        gravityY += (y - gravityY) * gravityWeight;
        gravityZ += (z - gravityZ) * gravityWeight;
        writeIndex++;
        if (writeIndex >= bufferSize) {
            writeIndex = 0;
        }
        sampleCount++;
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
        return ts + startTime;
    }

    public String formatTime(long ts) {
        if (ts <= 0) {
            return "";
        }
        return new SimpleDateFormat("HH:mm:ss").format(new Date(ts + (long) startTime));
    }

    /**
     * Same contract as GyroBuffer.saveGyroSegment: -1 when raw data is off, -2 for a mark that is
     * not positive, -8 while the samples have not reached the mark, else the number of samples
     * copied. A first mark opens a 20 s segment ending at it; a later mark before the copy moves
     * the end and lengthens the segment by the gap, up to 40 s.
     */
    public synchronized long saveRawData(long markTs, long nowTs) {
        if (rawDataMode == 0) {
            return -1L;
        }
        if (markTs <= 0) {
            return -2L;
        }
        if (pendingSaveTs == 0L) {
            pendingSaveTs = markTs;
            pendingSaveDuration = defaultSaveDuration;
        } else if (markTs > pendingSaveTs) {
            pendingSaveDuration = Math.min(pendingSaveDuration + Math.min(markTs - pendingSaveTs, 10000L), maxSaveDuration);
            pendingSaveTs = markTs;
        }
        if (nowTs < pendingSaveTs) {
            return -8L;
        }
        long copied = copySamples(pendingSaveTs - pendingSaveDuration, pendingSaveTs);
        rawEndTs = pendingSaveTs;
        rawFirst = Math.min(pendingSaveDuration, pendingSaveTs);
        rawStartTs = rawEndTs - rawFirst;
        rawLast = copied;
        pendingSaveTs = 0L;
        pendingSaveDuration = 0L;
        return copied;
    }

    // appends the samples in [from, to] to the save buffers, oldest first
    long copySamples(long from, long to) {
        int count = Math.min(sampleCount, bufferSize);
        int first = -1;
        for (int i = 1; i <= count; i++) {
            int index = writeIndex - i;
            if (index < 0) {
                index += bufferSize;
            }
            if (timestamps[index] < from) {
                break;
            }
            first = i;
        }
        long copied = 0L;
        for (int i = first; i >= 1; i--) {
            int index = writeIndex - i;
            if (index < 0) {
                index += bufferSize;
            }
            long ts = timestamps[index];
            if (ts > to) {
                break;
            }
            if (savedCount >= saveCapacity) {
                break;
            }
            if (savedCount > 0 && ts > saveTimestamps[savedCount - 1]) {
                copiedDuration += ts - saveTimestamps[savedCount - 1];
            }
            saveTimestamps[savedCount] = ts;
            saveX[savedCount] = accX[index];
            saveY[savedCount] = accY[index];
            saveZ[savedCount] = accZ[index];
            savedCount++;
            copied++;
        }
        return copied;
    }

    public long getRawStartTs() {
        return rawStartTs;
    }

    public long getRawEndTs() {
        return rawEndTs;
    }

    public long getRawFirst() {
        return rawFirst;
    }

    public long getRawLast() {
        return rawLast;
    }

    public long getRawSize() {
        return savedCount;
    }

    public long getRawDuration() {
        return copiedDuration;
    }

    public long getTs(int index) {
        return index >= 0 && index < savedCount ? saveTimestamps[index] : 0L;
    }

    // index 0 has no predecessor and gives 0
    public long getTsDelta(int index) {
        return index > 0 && index < savedCount ? saveTimestamps[index] - saveTimestamps[index - 1] : 0L;
    }

    public double getX(int index, int decimals) {
        return index >= 0 && index < savedCount ? round(saveX[index], decimals) : 0.0;
    }

    public double getY(int index, int decimals) {
        return index >= 0 && index < savedCount ? round(saveY[index], decimals) : 0.0;
    }

    public double getZ(int index, int decimals) {
        return index >= 0 && index < savedCount ? round(saveZ[index], decimals) : 0.0;
    }

    double round(float value, int decimals) {
        double scale = Math.pow(10.0, decimals);
        return Math.round(value * scale) / scale;
    }
}
