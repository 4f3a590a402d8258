/*
 * Keeps a ring buffer of three-axis gyro samples with their timestamps, gaps and a rolling
 * rotation angle, and answers queries about the largest angle before an event or inside a time
 * span. addSample feeds the ring and updates a sliding sum of rate times gap whose magnitude, in
 * degrees, is stored per slot. findSampleIndex and findPeakDeltaIndex walk the ring backwards from
 * latestIndex, and their callers bump the S, T or U counters and event lists. saveGyroSegment
 * builds a pending save span across calls and, once tsdNow reaches its end, has copySamples append
 * the newest ring samples to separate save arrays read through the getSave accessors. Nothing is
 * cleared by reset() until deactivate() has been called.
 */
package com.pririvia.co.re.gps;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class GyroBuffer {

    double startOffset = 0.0;

    public void setStartOffset(double value) {
        startOffset = value;
    }

    /**
     * Added to raw timestamps by adjustTimestamp, which keeps it as a double, and by the
     * formatAdjusted methods, which cast it to long and so drop any fraction.
     */
    double timeOffset = 0.0;

    public void setTimeOffset(double value) {
        timeOffset = value;
    }

    public double adjustTimestamp(long timestamp) {
        return timestamp + timeOffset;
    }

    public String formatAdjustedTimeOfDay(long timestamp) {
        // Returns "" for a zero or negative timestamp, the preset placeholder if formatting
        // throws, and otherwise the shifted time as HH:mm:ss in a fixed GMT+2 zone; for example
        // 3600000 with offset 0 is 01:00 UTC and formats as 03:00:00.
        String result = "";

        if (timestamp > 0) {
            result = "Inavlid";
            try {
                long adjusted = timestamp + (long) timeOffset;
                Date date = new Date(adjusted);
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                formatter.setTimeZone(TimeZone.getTimeZone("GMT+2"));
                result = formatter.format(date);
            } catch (Exception e) {
            }
        }

        return result;
    }

    /**
     * Same as formatAdjustedTimeOfDay but without timeOffset; callers in this class pass it both
     * raw timestamps and values already run through adjustTimestamp.
     */
    public String formatTimeOfDay(long timestamp) {
        String result = "";

        if (timestamp > 0) {
            result = "Inavlid";
            try {
                Date date = new Date(timestamp);
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                formatter.setTimeZone(TimeZone.getTimeZone("GMT+2"));
                result = formatter.format(date);
            } catch (Exception e) {
            }
        }

        return result;
    }

    public String formatAdjustedDateTime(long timestamp) {
        // Same guards as the time-of-day formatters, but the pattern adds the date and zone name,
        // so 3600000 with offset 0 gives 1970-01-01 03:00:00 followed by the zone.
        String result = "";

        if (timestamp > 0) {
            result = "Inavlid";
            try {
                long adjusted = timestamp + (long) timeOffset;
                Date date = new Date(adjusted);
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
                formatter.setTimeZone(TimeZone.getTimeZone("GMT+2"));
                result = formatter.format(date);
            } catch (Exception e) {
            }
        }

        return result;
    }

    /**
     * Used in addSample to turn the window sum from radians into degrees.
     */
    double pi = 3.141592653589793;
    /**
     * Bounds for getPeakDeltaAngle: a span is accepted only if its peak angle is at least
     * lowThreshold and no angle in it reaches highThreshold, by default 70 and 150 degrees.
     */
    float lowThreshold = 70.0f;
    float highThreshold = 150.0f;
    /**
     * Read by getPeakDeltaAngle and forwarded to findPeakDeltaIndex as durationMs; the 2000 ms
     * angle window in addSample is a separate literal.
     */
    long windowMs = 2000;
    /**
     * Angle and sample timestamp of the most recent peak accepted by findPeakDeltaIndex.
     */
    float lastDelta = 0.0f;
    long lastEventTime = 0;

    public void setLowThreshold(float value) {
        lowThreshold = value;
    }

    float getLowThreshold() {
        return lowThreshold;
    }

    public void setHighThreshold(float value) {
        highThreshold = value;
    }

    float getHighThreshold() {
        return highThreshold;
    }

    public long getLastEventTime() {
        return lastEventTime;
    }

    public void setWindowMs(long value) {
        windowMs = value;
    }

    public long getWindowMs() {
        return windowMs;
    }

    float getLastDelta() {
        return lastDelta;
    }

    /**
     * countU counts peaks accepted by findPeakDeltaIndex; countS and countT count low-angle events
     * from recordEventAngle, split by its mode argument; discountEventsSince lowers all three.
     */
    long countU = 0;
    long countS = 0;
    long countT = 0;

    public long getCountU() {
        return countU;
    }

    public long getCountS() {
        return countS;
    }

    public long getCountT() {
        return countT;
    }

    /**
     * Evaluates to 90,000,000 ms, i.e. 25 hours; addSample rejects larger timestamps.
     */
    long maxTimestamp = 3 * 10 * 3000000;

    /**
     * bufferedDuration is the sum of gaps capped at 20000 ms; windowDuration, windowCount, the
     * three sums, windowStart and windowEnd describe the sliding angle window; lastTs is the
     * previous accepted timestamp and sampleRate a smoothed rate in samples per second.
     */
    long bufferedDuration = 0;
    long windowDuration = 0;
    long windowCount = 0;
    float sumX = 0.0f;
    float sumY = 0.0f;
    float sumZ = 0.0f;
    long windowEnd = 0;
    long windowStart = 0;
    long lastTs = 0;
    float sampleRate = 0.0f;

    /**
     * bufferSize (18000) sizes the ring and the event lists. writeIndex is the slot the next
     * sample goes to and latestIndex the slot last written; after the first sample they stay one
     * apart modulo bufferSize.
     */
    int bufferSize = 3 * 6000;
    int writeIndex = 0;
    int latestIndex = 0;
    /**
     * active guards reset(); mode 1 makes processGyroSample drop samples; firstSample stays 0
     * until a valid sample seeds the ring.
     */
    int active = 0;
    int mode = 0;
    int firstSample = 0;
    long sampleCount = 0;

    /**
     * Parallel arrays indexed by ring slot: readings, timestamp, gap to the previous sample in ms
     * (30 in seeded slots), and the window angle in degrees after that sample.
     */
    float[] gyroX = new float[bufferSize];
    float[] gyroY = new float[bufferSize];
    float[] gyroZ = new float[bufferSize];
    long[] timestamps = new long[bufferSize];
    /**
     * Timestamp of the seeding sample, which every slot is prefilled with; countValidSamples stops
     * when it reaches a slot holding it.
     */
    long firstTs = 0;
    long[] durations = new long[bufferSize];
    float[] deltaAngles = new float[bufferSize];

    /**
     * Number of filled entries in eventsS, eventsT and eventsU; entries are appended in order and
     * only reset() removes them, and appending stops at bufferSize while the counters keep
     * counting.
     */
    int sizeS = 0;
    int sizeT = 0;
    int sizeU = 0;

    long[] eventsS = new long[bufferSize];
    long[] eventsT = new long[bufferSize];
    long[] eventsU = new long[bufferSize];

    /**
     * Together with the extra 1000 ms in saveGyroSegment this allows a save end time at most 11000
     * ms ahead of tsdNow.
     */
    long maxFutureDelta = 10000;

    int debugLevel = 0;

    /**
     * savedCount is the next free slot in the save arrays and only grows between resets;
     * copiedSamples and copiedDuration are running totals over all copies.
     */
    int savedCount = 0;
    long copiedSamples = 0;
    long copiedDuration = 0;
    int saveCapacity = 50000;
    long[] saveTimestamps = new long[saveCapacity];
    float[] saveGyroX = new float[saveCapacity];
    float[] saveGyroY = new float[saveCapacity];
    float[] saveGyroZ = new float[saveCapacity];

    /**
     * While 0, saveGyroSegment returns -1 without touching any state.
     */
    int saveEnabled = 0;

    /**
     * lastSaveTs and pendingSaveDuration are the end time and length of the save span waiting to
     * be copied, both 0 when idle; defaultSaveDuration opens a new span; breakEventTs is set by
     * markBreakEvent.
     */
    long lastSaveTs = 0;
    long pendingSaveDuration = 0;
    long defaultSaveDuration = 20000;
    long breakEventTs = 0;

    /**
     * Describe the last completed copy made by saveGyroSegment: span start, end, length and
     * copySamples result.
     */
    long saveStartTs = 0;
    long saveEndTs = 0;
    long saveDuration = 0;
    long saveCopiedCount = 0;

    int logCount = 0;

    public long getSaveStartTs() {
        return saveStartTs;
    }

    public long getSaveEndTs() {
        return saveEndTs;
    }

    public long getSaveDuration() {
        return saveDuration;
    }

    public long getSaveCopiedCount() {
        return saveCopiedCount;
    }

    /**
     * Arms reset(), so the next call to addSample, countValidSamples or copySamples wipes all
     * buffers and counters.
     */
    public void deactivate() {
        active = 0;
    }

    public long getBreakEventTs() {
        return breakEventTs;
    }

    // Clears all buffers once; does nothing again until deactivate() is called.
    public void reset() {
        // addSample calls reset() for every sample, so this early return is what keeps the ring
        // from being wiped each time.
        if (active == 1) {
            return;
        }
        // Setting mode to 0 lets processGyroSample accept samples again, and firstSample 0 makes
        // the next valid sample reseed the ring.
        active = 1;
        mode = 0;
        saveEnabled = 0;
        lastSaveTs = 0;
        pendingSaveDuration = 0;
        breakEventTs = 0;
        writeIndex = 0;
        latestIndex = 0;
        firstSample = 0;
        lastDelta = 0.0f;
        lastEventTime = 0;
        bufferedDuration = 0;
        windowDuration = 0;
        windowCount = 0;
        sumX = 0.0f;
        sumY = 0.0f;
        sumZ = 0.0f;
        windowEnd = 0;
        windowStart = 0;
        lastTs = 0;
        sampleRate = 0.0f;
        saveStartTs = 0;
        saveEndTs = 0;
        saveDuration = 0;
        saveCopiedCount = 0;
        countU = 0;
        countS = 0;
        countT = 0;

        // Every timestamp reads 0 until the next first sample prefills the ring; countValidSamples
        // treats 0 as the end of recorded data.
        int i = 0;
        while (i < bufferSize) {
            gyroX[i] = 0.0f;
            gyroY[i] = 0.0f;
            gyroZ[i] = 0.0f;
            timestamps[i] = 0;
            eventsS[i] = 0;
            eventsT[i] = 0;
            eventsU[i] = 0;
            durations[i] = 0;
            deltaAngles[i] = 0.0f;
            i++;
        }
        firstTs = 0;
        sizeS = 0;
        sizeT = 0;
        sizeU = 0;

        savedCount = 0;
        copiedSamples = 0;
        copiedDuration = 0;
        logCount = 0;

        i = 0;
        while (i < saveCapacity) {
            saveTimestamps[i] = 0;
            saveGyroX[i] = 0.0f;
            saveGyroY[i] = 0.0f;
            saveGyroZ[i] = 0.0f;
            i++;
        }
    }

    public void setSaveEnabled(int value) {
        saveEnabled = value;
    }

    void log(String category, String message) {
    }

    /**
     * Builds text only for a negative time: for time -5 and offset 0 it gives " (-5) Time=-5x:
     * ..." since the date part is ""; any other time, including one above maxTimestamp, yields "".
     */
    String describeSample(long time, float x, float y, float z) {
        String result = "";
        int valid = 1;
        try {
            String msg = "";
            if (time < 0) {
                valid = 0;
                msg = msg + " Time=" + time;
            }
            if (valid == 0) {
                result = formatAdjustedDateTime(time) + " ("
                        + "" + (time + (long) timeOffset) + ")"
                        + msg + "x: " + x + "y: " + y + "z: " + z;
            }
        } catch (Exception e) {
            result = "Invalid = NA???";
        }
        return result;
    }

    int addSample(long time, float x, float y, float z) {
        // Returns 0 for a rejected timestamp and 1 otherwise, also when an exception was caught;
        // reset() runs first so a deactivated buffer is cleared before the sample is taken.
        try {
            reset();
            int valid = 1;
            // Accepted timestamps run from 0 to 90,000,000 ms inclusive.
            if (time < 0 || time > maxTimestamp) {
                valid = 0;
            }
            if (valid == 0) {
                if (debugLevel == 1) {
                    log("invalid Gyro sample", " " + describeSample(time, x, y, z));
                }
                return 0;
            }

            // The first valid sample only seeds the ring: its readings are not stored, every
            // timestamp is set to it and every gap to 30 ms so backward walks see a consistent
            // history, and writing starts at slot 1.
            if (firstSample == 0) {
                firstSample = 1;
                latestIndex = 0;
                writeIndex = 1;
                bufferedDuration = 0;
                windowEnd = 0;
                windowStart = 0;
                // 33.3333 samples per second matches the 30 ms default gap.
                sampleRate = 33.3333f;
                lastTs = time;
                int i = 0;
                while (i < bufferSize) {
                    timestamps[i] = time;
                    durations[i] = 30L;
                    i++;
                }
                firstTs = time;
            } else {
                gyroX[writeIndex] = x;
                gyroY[writeIndex] = y;
                gyroZ[writeIndex] = z;
                timestamps[writeIndex] = time;
                // Gaps that are zero, negative or above 200 ms are replaced by 30; for example
                // lastTs 1000 and time 1250 gives 250, stored as 30, as does a repeated timestamp.
                int nDur = (int) (time - lastTs);
                lastTs = time;

                if (nDur <= 0 || nDur > 200) {
                    if (debugLevel == 1) {
                        log("err_gyro_data", "!!!!GYRO!!!!! nDur > 200 || nDur <= 0 => Problematic Duration: " + nDur + " => SetDur(30)");
                    }
                    nDur = 30;
                }
                durations[writeIndex] = nDur;

                // Exponential smoothing with 10% weight on the newest gap: from 33.3333 a 20 ms
                // gap gives 50, so the rate becomes 30 + 5 = 35.
                float instantRate = 1000.0f / (float) nDur;
                sampleRate = sampleRate * 0.9f + instantRate * (1.0f - 0.9f);
                // Capped so bufferedDuration never exceeds 20000 ms however long the buffer runs.
                bufferedDuration = bufferedDuration + (long) nDur;
                if (bufferedDuration > 20000L) {
                    bufferedDuration = 20000L;
                }

                // Sliding 2 s window of rate * duration sums used for the rotation angle.
                if (windowDuration < 2000L) {
                    // windowStart is re-anchored only when the window is empty; afterwards it
                    // advances solely through eviction.
                    if (windowDuration == 0) {
                        windowStart = writeIndex;
                    }
                    sumX = sumX + x * (float) nDur;
                    sumY = sumY + y * (float) nDur;
                    sumZ = sumZ + z * (float) nDur;
                    windowDuration = windowDuration + nDur;
                    windowCount++;
                    windowEnd = writeIndex;
                }

                if (windowDuration >= 2000L) {
                    // Evicts oldest samples by subtracting the same reading times gap that was
                    // added, until the window is under 2000 ms; with 30 ms gaps the 67th sample
                    // makes 2010 and one eviction leaves 1980. windowCount stops the loop once the
                    // window is empty.
                    while (windowDuration >= 2000L && windowCount > 0) {
                        int idx = (int) windowStart;
                        long removedDuration = durations[idx];
                        sumX = sumX - gyroX[idx] * (float) removedDuration;
                        sumY = sumY - gyroY[idx] * (float) removedDuration;
                        sumZ = sumZ - gyroZ[idx] * (float) removedDuration;
                        windowDuration = windowDuration - removedDuration;
                        windowCount--;
                        windowStart++;
                        if (windowStart > bufferSize - 1) {
                            windowStart = 0;
                        }
                    }
                }

                // Dividing rate times milliseconds by 1000 gives rate times seconds per axis; the
                // vector length is converted by 180/pi. For example x at 0.5 for 1500 ms gives
                // sumX 750, 0.75 and about 42.97 degrees.
                float avgX = sumX / 1000.0f;
                float avgY = sumY / 1000.0f;
                float avgZ = sumZ / 1000.0f;
                float mag = (float) Math.sqrt(avgX * avgX + avgY * avgY + avgZ * avgZ);
                float angle = mag / (float) pi * 180.0f;
                deltaAngles[writeIndex] = angle;

                if (debugLevel == 1) {
                }

                // Both indices wrap together so latestIndex names the slot just written and
                // writeIndex the next one.
                latestIndex++;
                if (latestIndex >= bufferSize) {
                    latestIndex = 0;
                }
                writeIndex++;
                if (writeIndex >= bufferSize) {
                    writeIndex = 0;
                }
            }
            // Counts the seeding sample as well as stored ones.
            sampleCount++;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    // Returns the index of the largest angle within maxDuration ms before eventTime, or -1.
    int findSampleIndex(long eventTime, long maxDuration) {
        try {
            // Requires a positive eventTime and maxDuration in 1..10000 ms.
            if (eventTime <= 0) {
                return -1;
            }
            if (maxDuration <= 0 || maxDuration > 10000L) {
                return -1;
            }

            // The anchor search starts one slot before latestIndex; if that slot is already at or
            // before eventTime it becomes the anchor directly.
            int latest = latestIndex;
            int bestIndex = latest - 1;
            if (bestIndex < 0) {
                bestIndex = bestIndex + bufferSize;
            }

            long t = timestamps[bestIndex];
            int index = bestIndex;

            // Otherwise steps back until a timestamp at or before eventTime, returning -1 if it
            // wraps around to latest without finding one.
            if (t > eventTime) {
                while (true) {
                    if (t <= eventTime) {
                        index = -1;
                        break;
                    }
                    bestIndex--;
                    if (bestIndex < 0) {
                        bestIndex = bestIndex + bufferSize;
                    }
                    t = timestamps[bestIndex];
                    if (t <= eventTime) {
                        index = bestIndex;
                        break;
                    }
                    if (bestIndex == latest) {
                        return -1;
                    }
                }
            }

            if (index == -1) {
                return -1;
            }

            // From the anchor, walks back summing gaps and keeps the largest angle; the sample
            // whose gap makes the total reach maxDuration is still compared. With 30 ms gaps and
            // maxDuration 100, totals go 30, 60, 90, 120, so four angles are compared. If every
            // angle is 0, foundIndex stays -1.
            float maxAngle = 0.0f;
            int foundIndex = -1;
            long accumulated = 0L;
            int start = index;
            int idx = index + 1;

            while (true) {
                idx--;
                if (idx < 0) {
                    idx = idx + bufferSize;
                }
                // Reaching the slot after the anchor means the walk went all the way round the
                // ring.
                if (idx == start + 1) {
                    return -1;
                }
                float angle = deltaAngles[idx];
                if (maxAngle < angle) {
                    maxAngle = angle;
                    foundIndex = idx;
                }
                long duration = durations[idx];
                if (accumulated + duration >= maxDuration) {
                    return foundIndex;
                }
                accumulated = accumulated + duration;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    // Returns the index of the largest angle between startTime and endTime, or -1 when
    // it is below minThreshold or any angle reaches maxThreshold.
    int findPeakDeltaIndex(long startTime, long endTime, long durationMs, float minThreshold, float maxThreshold) {
        // Rejects an empty or reversed span, a zero bound, and spans longer than 300000 ms.
        if (startTime >= endTime) {
            return -1;
        }
        if (startTime == 0 || endTime == 0) {
            return -1;
        }
        if (startTime + 300000L < endTime) {
            return -1;
        }
        try {
            // Same anchor search as findSampleIndex, but against endTime.
            int latest = latestIndex;
            int index = latest - 1;
            if (index < 0) {
                index = index + bufferSize;
            }

            long t = timestamps[index];
            if (t > endTime) {
                while (true) {
                    if (t <= endTime) {
                        index = -1;
                        break;
                    }
                    index--;
                    if (index < 0) {
                        index = index + bufferSize;
                    }
                    t = timestamps[index];
                    if (t <= endTime) {
                        break;
                    }
                    if (index == latest) {
                        return -1;
                    }
                }
            }

            if (index == -1) {
                return -1;
            }

            int resultIndex = -1;
            float maxAngle = 0.0f;
            long peakEndTime = timestamps[index];
            // An anchor earlier than startTime means no sample lies in the span.
            if (peakEndTime < startTime) {
                return -1;
            }

            // The anchor slot itself is not compared; the walk starts one slot older and stops
            // after reading a slot at or before startTime, which is still compared. Any angle at
            // or above maxThreshold rejects the whole span.
            int idx = index;
            while (peakEndTime > startTime) {
                idx--;
                if (idx < 0) {
                    idx = idx + bufferSize;
                }

                peakEndTime = timestamps[idx];
                if (idx == index) {
                    return -1;
                }
                float angle = deltaAngles[idx];
                if (angle >= maxThreshold) {
                    return -1;
                }
                if (maxAngle < angle) {
                    maxAngle = angle;
                    resultIndex = idx;
                }
            }

            // With the default thresholds a peak of 65 returns -1, while 80 with no angle of 150
            // or more is accepted.
            if (maxAngle < minThreshold) {
                if (resultIndex != -1) {
                    String msg = formatTimeOfDay(peakEndTime) + " "
                            + (long) adjustTimestamp(peakEndTime);
                }
                return -1;
            }

            // Only an accepted peak updates countU, lastDelta and lastEventTime and appends to
            // eventsU.
            countU++;
            lastDelta = maxAngle;
            lastEventTime = timestamps[resultIndex];
            if (sizeU < bufferSize) {
                eventsU[sizeU] = lastEventTime;
                sizeU++;
            }
            return resultIndex;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public void setMode(int value) {
        mode = value;
    }

    public void discountEventsSince(long since) {
        // Decrements each counter once per recorded event at or after since, never below 0;
        // entries stay in the lists, so calling again with the same since subtracts again.
        int i = 0;
        while (i < sizeS) {
            if (eventsS[i] >= since && countS > 0L) {
                countS--;
            }
            i++;
        }

        i = 0;
        while (i < sizeT) {
            if (eventsT[i] >= since && countT > 0L) {
                countT--;
            }
            i++;
        }

        i = 0;
        while (i < sizeU) {
            if (eventsU[i] >= since && countU > 0L) {
                countU--;
            }
            i++;
        }
    }

    public void processGyroSample(long time, float x, float y, float z) {
        // Samples are dropped while mode is 1; addSample's own result is not acted on.
        try {
            if (mode == 1) {
                return;
            }
            int valid = addSample(time, x, y, z);
            if (valid == 1) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public float getPeakDeltaAngle(long startTime, long endTime) {
        // Returns 0 when either bound is zero or no peak is accepted; otherwise the angle
        // findPeakDeltaIndex just stored in lastDelta, with thresholds and windowMs taken from the
        // fields.
        float result = 0.0f;
        if (endTime == 0 || startTime == 0) {
            return 0.0f;
        }
        try {
            long duration = getWindowMs();
            int index = findPeakDeltaIndex(startTime, endTime, duration, getLowThreshold(), getHighThreshold());
            if (index != -1) {
                long eventTime = timestamps[index];
                lastEventTime = timestamps[index];
                result = getLastDelta();
                if (debugLevel == 1) {
                    long adjusted = (long) adjustTimestamp(eventTime);
                    String msg = formatTimeOfDay(eventTime) + " ( " + adjusted + " )"
                            + " DeltaAngleDegree: " + String.format("%.1f", result)
                            + " at duration: " + duration + " msec";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public float recordEventAngle(long eventTime, long maxDelta, int mode) {
        // The mode parameter hides the field of the same name, so it only chooses between countS
        // and countT. maxDelta 0 passes the check here but findSampleIndex rejects it, so the
        // result is 0.
        float result = 0.0f;
        try {
            if (eventTime <= 0 || maxDelta < 0L || maxDelta >= 10000L) {
                return 0.0f;
            }
            int index = findSampleIndex(eventTime, maxDelta);
            if (index != -1) {
                float angle = deltaAngles[index];
                long t = timestamps[index];
                // Only angles of at most 10 degrees are counted, as S for mode 1 and T otherwise;
                // the angle is returned either way.
                if (angle <= 10.0f) {
                    if (mode == 1) {
                        countS++;
                        if (sizeS < bufferSize) {
                            eventsS[sizeS] = t;
                            sizeS++;
                        }
                    } else {
                        countT++;
                        if (sizeT < bufferSize) {
                            eventsT[sizeT] = t;
                            sizeT++;
                        }
                    }
                }
                result = angle;
                if (debugLevel == 1) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public long markBreakEvent(long breakTs) {
        // Stores and returns breakTs + 5000, e.g. 60000 gives 65000; a non-positive breakTs
        // returns 0 and leaves breakEventTs as it was.
        long result = 0;
        if (breakTs > 0) {
            result = breakTs + 5000L;
            breakEventTs = result;
            if (debugLevel == 1) {
                long adjusted = (long) adjustTimestamp(breakTs + 5000L);
                String msg = adjusted + ", " + "BrkEvent";
                log("SaveRD", msg + ", " + formatTimeOfDay(adjusted));
            }
        }
        return result;
    }

    // Returns the number of copied samples, or a negative error code.
    public long saveGyroSegment(long tsToNew, long tsdNow) {
        // Codes: -1 saving disabled, -2 non-positive end, -3 end more than 11000 ms past tsdNow,
        // -4 end above 30,000,000 ms, -5 repeat of a still pending end, -6 inconsistent pending
        // state, -7 exception, -8 span not yet reached; after a copy, copySamples' result.
        long saved = 0;

        try {
            if (saveEnabled == 0) {
                return -1;
            }

            if (tsToNew <= 0) {
                if (debugLevel == 1) {
                    log("", "!!!Argument Problem (GyroSave)!!! TS_to_new <= 0 TS_to_new: " + tsToNew);
                }
                return -2;
            }

            // For example with tsdNow 95000 any tsToNew above 106000 is rejected.
            if (tsToNew > tsdNow + maxFutureDelta + 1000L) {
                if (debugLevel == 1) {
                    log("", "!!!Argument Problem (GyroSave)!!! TS_to_new > TSD_now+" + ((maxFutureDelta + 1000L) / 1000L) + "sec"
                            + " TS_to_new: " + tsToNew + " TSD_now: " + tsdNow + " deltaSec: " + ((tsToNew - tsdNow) / 1000L));
                }
                return -3;
            }

            if (tsToNew > 10L * 3000000) {
                if (debugLevel == 1) {
                    log("", "!!!Argument Problem (GyroSave)!!! TS_to_new > 10h TS_to_new: " + tsToNew);
                }
                return -4;
            }

            if (tsdNow < lastSaveTs && tsToNew == lastSaveTs) {
                return -5;
            }

            // The first request opens a span of 20000 ms ending at tsToNew.
            if (pendingSaveDuration == 0 && lastSaveTs == 0) {
                lastSaveTs = tsToNew;
                pendingSaveDuration = defaultSaveDuration;
            } else {
                // Exactly one of the two being 0 means the pending state is inconsistent, so both
                // are cleared and the caller must start over.
                if (pendingSaveDuration == 0 || lastSaveTs == 0) {
                    if (debugLevel == 1) {
                        log("", "!!!Sync Problem (GyroSave)!!! nnDurationMSecOfGyroRawSaveBuffer: " + pendingSaveDuration
                                + " TS_toMSecOfGyroRawSaveBuffer: " + lastSaveTs
                                + " TSD_now: " + tsdNow
                                + " TS_to_new: " + tsToNew);
                    }
                    lastSaveTs = 0;
                    pendingSaveDuration = 0;
                    return -6;
                }

                // Later requests move the end to tsToNew and extend the span by how far it moved,
                // clamped to 0..10000 ms per call with the total capped at 40000. From 20000
                // ending at 100000, tsToNew 105000 gives 25000 ending at 105000.
                long delta = tsToNew - lastSaveTs;
                if (delta <= 0) {
                    delta = 0;
                }
                if (delta >= 10000L) {
                    delta = 10000L;
                }

                lastSaveTs = tsToNew;
                pendingSaveDuration = pendingSaveDuration + delta;
                if (pendingSaveDuration > 40000L) {
                    pendingSaveDuration = 40000L;
                }
            }

            // Copies once tsdNow has reached the span end; an end smaller than the span shortens
            // the duration so the start never falls below 0. Continuing the example, tsdNow 106000
            // copies 25000 ms and saveStartTs becomes 80000. copySamples takes the newest ring
            // samples rather than searching for lastSaveTs.
            if (tsdNow >= lastSaveTs && lastSaveTs > 0) {
                long durationToCopy = pendingSaveDuration;
                if (lastSaveTs < pendingSaveDuration) {
                    durationToCopy = lastSaveTs;
                    if (durationToCopy > 40000L) {
                        durationToCopy = 40000L;
                    }
                }

                saved = copySamples(lastSaveTs, durationToCopy);
                saveEndTs = lastSaveTs;
                saveDuration = durationToCopy;
                saveStartTs = saveEndTs - saveDuration;
                saveCopiedCount = saved;

                if (debugLevel == 1) {
                    logCount++;
                    String msg = "[" + logCount + "] called SetCoreGyroSaveTS(TS_to_new: " + tsToNew + ", "
                            + " Dur: " + pendingSaveDuration + ", "
                            + ",  TSD_now: " + tsdNow + " NumCopiedSamples: " + saved + ")-->Saving!!!";
                }

                if (debugLevel == 1) {
                    long adjustedToNew = (long) adjustTimestamp(tsToNew);
                    String startStr = adjustedToNew - pendingSaveDuration + ", ";
                    startStr = startStr + adjustedToNew + ", ";
                    startStr = startStr + pendingSaveDuration + ", ";
                    startStr = startStr + saved + ", ";
                    startStr = startStr + formatTimeOfDay(adjustedToNew - pendingSaveDuration);
                    String endStr = startStr + ", " + formatTimeOfDay(adjustedToNew);
                    log("g_y_r_o_save_rd", endStr);
                }

                // Clearing both returns to idle, so the next request opens a fresh 20000 ms span.
                pendingSaveDuration = 0;
                lastSaveTs = 0;
            }

            // The span stays pending for a later call whose tsdNow reaches lastSaveTs.
            if (tsdNow < lastSaveTs) {
                return -8;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -7;
        }
        return saved;
    }

    // Counts recent samples walking backwards from the latest one, stopping at
    // maxDuration ms, at limit samples or at the first gap in the timestamps.
    public long countValidSamples(long startTime, long maxDuration, long limit) {
        try {
            // startTime is not read. Counting starts at the newest slot and counts both ends of
            // the first gap, so the first step raises the count from 0 to 2; the result is 0 on
            // broken ordering and -200 on an exception.
            long result = 0;
            long totalDuration = 0;
            // A no-op unless deactivate() was called; after a wipe every timestamp is 0, so the
            // first check below returns 0.
            reset();
            int latest = latestIndex;
            long latestTs = timestamps[latest];
            int i = 0;
            while (i < bufferSize) {
                int curIndex = latest - i;
                if (curIndex < 0) {
                    curIndex = curIndex + bufferSize;
                }
                int nextIndex = curIndex - 1;
                if (nextIndex < 0) {
                    nextIndex = nextIndex + bufferSize;
                }
                long curTs = timestamps[curIndex];
                long nextTs = timestamps[nextIndex];

                // A previous slot not older than the newest sample means the walk hit out-of-order
                // data, so nothing is counted.
                if (latestTs <= nextTs) {
                    if (debugLevel == 1) {
                    }
                    return 0;
                }
                if (curTs - nextTs < 0) {
                    if (debugLevel == 1) {
                    }
                    return 0;
                }
                // A zero timestamp or the firstTs prefill marks the end of recorded history; the
                // count so far is returned.
                if (curTs == 0 || nextTs == 0) {
                    if (debugLevel == 1) {
                    }
                    return result;
                }
                if (curTs == firstTs) {
                    if (debugLevel == 1) {
                    }
                    return result;
                }
                // A single repeated timestamp is counted with a 0 gap, but three equal in a row
                // cut the count by 2 and stop.
                if (curTs == nextTs) {
                    nextIndex--;
                    if (nextIndex < 0) {
                        nextIndex = nextIndex + bufferSize;
                    }
                    if (nextTs == timestamps[nextIndex]) {
                        if (result > 2) {
                            result = result - 2;
                            if (result < 0) {
                                result = 0;
                            }
                        }
                        if (debugLevel == 1) {
                        }
                        return result;
                    }
                }

                long segment = 0;
                if (curTs > nextTs) {
                    segment = curTs - nextTs;
                }
                // Stops before the summed gaps reach maxDuration: with 30 ms gaps and maxDuration
                // 100, totals 30, 60, 90 give a count of 4 and the next gap would make 120.
                if (totalDuration + segment >= maxDuration) {
                    if (debugLevel == 1) {
                    }
                    return result;
                }
                if (result == 0) {
                    result = 1;
                }
                totalDuration = totalDuration + segment;
                result++;
                if (result >= limit) {
                    if (debugLevel == 1) {
                    }
                    return result;
                }
                i++;
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -200;
    }

    // Appends the most recent samples to the save buffers; returns the copied count or a negative error code.
    public long copySamples(long tsToNew, long durationMs) {
        try {
            // When tsToNew is below durationMs the span is limited to tsToNew, capped at 40000 ms;
            // at most 2000 samples are taken.
            reset();
            long firstDestination = savedCount;
            long maxDuration = durationMs;
            if (tsToNew < durationMs) {
                maxDuration = tsToNew;
                if (maxDuration > 40000L) {
                    maxDuration = 40000;
                }
            }
            long available = countValidSamples(tsToNew, maxDuration, 2000);
            if (available <= 0) {
                return -100;
            }
            // First slot to copy is the oldest of the counted newest samples; with latestIndex 1
            // and 4 samples it is 17998, so slots 17998, 17999, 0 and 1 are copied.
            long startIndex = latestIndex - available + 1;
            if (startIndex < 0) {
                startIndex = startIndex + bufferSize;
            }
            if (startIndex < 0 || startIndex >= bufferSize) {
                return -101;
            }
            if (available <= 0 || available >= bufferSize || available >= saveCapacity) {
                return -102;
            }
            // The save arrays are cleared only by reset(), so once savedCount plus the new samples
            // would reach 50000 every further call copies nothing and returns 0.
            if (savedCount + available >= saveCapacity) {
                return 0;
            }

            // Copies oldest to newest, appending at savedCount; copiedDuration adds each copied
            // sample's positive gap to its previous ring slot, including the gap before the first
            // one copied.
            for (int i = 0; i < available; i++) {
                if (copiedSamples + 1L >= saveCapacity) {
                    return i;
                }
                int sourceIndex = (int) startIndex + i;
                if (sourceIndex >= bufferSize) {
                    sourceIndex = sourceIndex - bufferSize;
                }
                int destinationIndex = (int) firstDestination + i;
                if (destinationIndex >= saveCapacity) {
                    return i;
                }
                saveTimestamps[destinationIndex] = timestamps[sourceIndex];
                saveGyroX[destinationIndex] = gyroX[sourceIndex];
                saveGyroY[destinationIndex] = gyroY[sourceIndex];
                saveGyroZ[destinationIndex] = gyroZ[sourceIndex];
                savedCount = destinationIndex + 1;
                if (savedCount >= saveCapacity) {
                    return i;
                }

                int prevIndex = sourceIndex - 1;
                if (prevIndex < 0) {
                    prevIndex = prevIndex + bufferSize;
                }
                long currentTs = timestamps[sourceIndex];
                long previousTs = timestamps[prevIndex];
                if (currentTs > previousTs) {
                    copiedDuration = copiedDuration + (currentTs - previousTs);
                }
                copiedSamples = copiedSamples + 1L;
            }
            return available;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -103;
    }

    /**
     * Rounds half up to 1..10 decimals and leaves other requests unrounded; 1.23456f with 2
     * decimals becomes 123.456, rounds to 123 and returns 1.23.
     */
    public double roundTo(float value, int decimals) {
        double result = value;
        if (decimals > 0 && decimals <= 10) {
            try {
                double scale = Math.pow(10.0, decimals);
                result = Math.round(result * scale) / scale;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public long getCopiedSamples() {
        return copiedSamples;
    }

    public long getCopiedDuration() {
        return copiedDuration;
    }

    /**
     * Out-of-range indexes give 0, as do slots past savedCount that no copy has filled.
     */
    public long getSaveTimestamp(int index) {
        if (index >= 0 && index < saveCapacity) {
            return saveTimestamps[index];
        }
        return 0L;
    }

    public long getSaveTimestampDelta(int index) {
        // Difference to the previous saved timestamp, 0 for index 0; at the boundary between two
        // appended copies it spans the gap between them.
        if (index >= 0 && index < saveCapacity && index != 0) {
            return saveTimestamps[index] - saveTimestamps[index - 1];
        }
        return 0L;
    }

    /**
     * The three axis readers round the saved value with roundTo and return 0.0 for an out-of-range
     * index.
     */
    public double getSaveGyroX(int index, int decimals) {
        if (index >= 0 && index < saveCapacity) {
            return roundTo(saveGyroX[index], decimals);
        }
        return 0.0;
    }

    public double getSaveGyroY(int index, int decimals) {
        if (index >= 0 && index < saveCapacity) {
            return roundTo(saveGyroY[index], decimals);
        }
        return 0.0;
    }

    public double getSaveGyroZ(int index, int decimals) {
        if (index >= 0 && index < saveCapacity) {
            return roundTo(saveGyroZ[index], decimals);
        }
        return 0.0;
    }
}
