/*
 * Turns a stream of GPS fixes into trip statistics and driving events. processFix is the per-fix
 * entry point. Unless paused, it clears the previous event fields and lets recordSample check the
 * fix and store it in a 600-slot ring buffer, updating distances, times, histograms and the
 * high-speed run. It then runs detectAccelSpike and detectTurn, which read backward from
 * currentIndex. checkBrakeEvent looks for a sharp speed drop in the same buffer, and requestSave
 * collects a time window that copyToSaveBuffer appends to a 3000-slot save buffer read through the
 * getSaved accessors. reset only clears the initialized flag; the next method that calls
 * ensureInitialized wipes buffers and statistics but keeps threshold settings and the zone offset.
 */
package com.pririvia.co.re.gps;

import com.pririvia.co.re.log.DebugLogger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class GpsTracker {

    /**
     * Receives every logDebug message; all calls to logDebug in this class sit behind debugFlag
     * checks.
     */
    private DebugLogger logger = new DebugLogger();

    double extraOffsetMsec = 0.0;
    /**
     * Added by adjustToZone, formatDateTime, formatTime and describeBadFix before a time is
     * printed or compared; ensureInitialized does not reset it.
     */
    double dCoreGpsZoneTimeOffsetMsec = 0.0;
    // 25 hours in milliseconds
    long maxFixTimeMsec = 90000000L;
    /**
     * Used by detectTurn as the radians-to-degrees divisor; detectTurn casts it to float first, so
     * the conversion uses the float value of pi.
     */
    double dCoreGpsConstPiPrecise = java.lang.Math.PI;

    // last acceleration / deceleration / turn events
    long accelDeliveryTime = 0L;
    /**
     * While not paused, processFix zeroes all acceleration, deceleration and turn event fields
     * before handling a fix, so a nonzero value means the event was found on the most recent fix.
     */
    long accelFixTime = 0L;
    long decelDeliveryTime = 0L;
    long decelFixTime = 0L;
    /**
     * Turn fields describe the middle point B of the last detected turn, except the two end times,
     * which come from the newest point C.
     */
    long turnDeliveryTime = 0L;
    long turnEndDeliveryTime = 0L;
    long turnFixTime = 0L;
    long turnEndFixTime = 0L;
    float turnSpeed = 0.0F;
    float turnBearing = 0.0F;
    float turnAccuracy = 0.0F;
    double turnLatitude = 0.0;
    double turnLongitude = 0.0;
    float turnAltitude = 0.0F;
    float accelSpeed = 0.0F;
    float decelSpeed = 0.0F;
    float accelRate = 0.0F;
    float decelRate = 0.0F;
    float accelAccuracy = 0.0F;
    float decelAccuracy = 0.0F;

    // first sample of the trip
    double startLatitude = 0.0;
    double startLongitude = 0.0;
    float startAltitude = 0.0F;
    long startFixTime = 0L;
    long startDeliveryTime = 0L;

    // last sample at or above the fast speed threshold (or the first sample)
    double referenceLatitude = 0.0;
    double referenceLongitude = 0.0;
    float referenceAltitude = 0.0F;
    long referenceFixTime = 0L;
    long referenceDeliveryTime = 0L;

    /**
     * Largest speed in [0, 1000] among fixes after the first; the first fix after initialization
     * does not update it.
     */
    float maxSpeed = 0.0F;
    /**
     * Sum of speed times interval hours over fixes after the first, so with speeds in mph the
     * result is in miles; totalSeconds sums the same intervals.
     */
    float totalDistance = 0.0F;
    float totalSeconds = 0.0F;
    /**
     * Distance and seconds gathered since the last fix at or above fastSpeedThreshold; each fast
     * fix resets them to zero, which lets getDrivingDistance and getDrivingSeconds drop a trailing
     * slow stretch.
     */
    float slowTailDistance = 0.0F;
    float slowTailSeconds = 0.0F;
    /**
     * Times of the most recent fast fix; getLastFastDeliveryTime exposes the delivery time.
     */
    long lastFastFixTime = 0L;
    long lastFastDeliveryTime = 0L;
    /**
     * Totals over fixes with speed in [fastSpeedThreshold, 1000] only, the basis of
     * getFastAverageSpeed.
     */
    float fastDistance = 0.0F;
    float fastSeconds = 0.0F;

    // high speed run tracking
    long runSampleCount = 0L;
    /**
     * Unlike runSampleCount, this total and highSpeedDistanceTotal are not cleared when a run
     * ends; they count every fix above highSpeedThreshold since initialization.
     */
    long highSpeedSampleTotal = 0L;
    float runDistance = 0.0F;
    float highSpeedDistanceTotal = 0.0F;
    /**
     * Starts at 200 so that the first run sample below 200 becomes the minimum; it goes back to
     * 200 whenever a run ends.
     */
    float runMinSpeed = 200.0F;
    float runMaxSpeed = 0.0F;
    /**
     * Seconds of fixes below slowSpeedThreshold, counted independently of the fast and slow-tail
     * split.
     */
    float slowSeconds = 0.0F;
    /**
     * A fix at or above this speed moves the reference point, clears the slow tail and counts
     * toward the fast totals.
     */
    float fastSpeedThreshold = 12.427F;
    float slowSpeedThreshold = 15.0F;
    /**
     * recordSample sets this to 0 for each valid fix, and trackHighSpeedRun then sets it to 1 if
     * that fix closed a run, so a 1 lasts only until the next valid fix.
     */
    int highSpeedRunEnded = 0;
    long runStartFixTime = 0L;
    long runStartDeliveryTime = 0L;
    float runStartSpeed = 0.0F;
    float runStartBearing = 0.0F;
    float runStartAccuracy = 0.0F;
    double runStartLatitude = 0.0;
    double runStartLongitude = 0.0;
    float runStartAltitude = 0.0F;
    long runEndFixTime = 0L;
    long runEndDeliveryTime = 0L;
    float runEndSpeed = 0.0F;
    float runEndBearing = 0.0F;
    float runEndAccuracy = 0.0F;
    double runEndLatitude = 0.0;
    double runEndLongitude = 0.0;
    float runEndAltitude = 0.0F;
    /**
     * Snapshots of the live run values taken on every run sample, so the run getters still report
     * the last run after the live fields are reset.
     */
    float lastRunMinSpeed = 200.0F;
    float lastRunMaxSpeed = 0.0F;
    long lastRunSampleCount = 0L;
    float lastRunDistance = 0.0F;

    // histograms of speed and accuracy, one bin per unit
    int speedHistogramSize = 1000;
    /**
     * Bin i counts fixes whose speed truncates to i; faster speeds land in bin 999.
     */
    long[] speedHistogram = new long[speedHistogramSize];
    int accuracyHistogramSize = 200;
    /**
     * Bin i counts fixes whose accuracy truncates to i; recordSample already rejects accuracy
     * above maxAccuracyMeters, so bins beyond it stay at 0 unless that limit is raised.
     */
    long[] accuracyHistogram = new long[accuracyHistogramSize];

    // raw sample save buffer
    long saveLeadMsec = 10000L;
    /**
     * Next free slot in the save arrays; copyToSaveBuffer only moves it forward, and
     * ensureInitialized is the only place it returns to 0.
     */
    int savedWriteIndex = 0;
    long savedSampleTotal = 0L;
    /**
     * Sum of the delivery-time gaps between each copied sample and its predecessor in the ring.
     */
    long savedDuration = 0L;
    /**
     * Length of every save array; copies stop short of it, so at most 2999 samples are ever saved
     * between initializations.
     */
    int saveCapacity = 3000;
    long[] savedDeliveryTimes = new long[saveCapacity];
    long[] savedFixTimes = new long[saveCapacity];
    float[] savedSpeeds = new float[saveCapacity];
    float[] savedAccuracies = new float[saveCapacity];
    double[] savedLatitudes = new double[saveCapacity];
    double[] savedLongitudes = new double[saveCapacity];
    /**
     * Describe the most recent copy made by requestSave: window start, window end, duration, and
     * copyToSaveBuffer's return value.
     */
    long lastSaveStart = 0L;
    long lastSaveEnd = 0L;
    long lastSaveDuration = 0L;
    long lastSaveCopied = 0L;
    int saveCallCount = 0;

    long firstSampleFixTime = 0L;
    long lastSampleFixTime = 0L;

    // detection settings
    float accelThreshold = 5.0F;
    float decelThreshold = 5.0F;
    /**
     * Minimum angle in degrees between the two path segments that detectTurn reports as a turn; 0
     * means straight on and 180 a full reversal.
     */
    float turnAngleThreshold = 60.0F;
    /**
     * Path length that detectTurn asks findIndexBackByDistance to cover for each of its two
     * segments.
     */
    float turnDistanceMeters = 50.0F;
    /**
     * Samples at or below this speed add no distance in findIndexBackByDistance, so a stationary
     * stretch does not build up a segment.
     */
    float turnMinSpeed = 3.0F;
    /**
     * Fixes whose accuracy exceeds this are rejected by recordSample, and any pair whose worse
     * accuracy exceeds it is skipped by the rate checks.
     */
    int maxAccuracyMeters = 50;
    /**
     * Speed above which trackHighSpeedRun counts a fix into a run.
     */
    float highSpeedThreshold = 80.0F;

    /**
     * Acceleration, deceleration and turn counts grow by one for each detected event;
     * removeTurnsSince can lower the turn count again.
     */
    long accelEventCount = 0L;
    long decelEventCount = 0L;
    long turnEventCount = 0L;
    long reservedEventCount = 0L;

    // ring buffer of the latest samples
    int bufferSize = 600;
    /**
     * Slot for the next fix; after the first fix it stays one ahead of currentIndex, modulo
     * bufferSize.
     */
    int writeIndex = 0;
    /**
     * Slot of the newest stored fix; every detector reads from here backward.
     */
    int currentIndex = 0;
    /**
     * When 0, the next ensureInitialized call clears all state and sets this to 1.
     */
    int initialized = 0;
    /**
     * When 1, processFix ignores incoming fixes completely, including the clearing of event
     * fields.
     */
    int paused = 0;
    /**
     * 0 until the first valid fix after initialization, which fills every ring slot with copies of
     * itself.
     */
    int started = 0;
    long sampleCount = 0L;
    /**
     * requestSave returns -1 while this is 0. ensureInitialized also sets it to 0, so a
     * setSaveEnabled call made after reset but before the next initializing call is lost.
     */
    int saveEnabled = 0;
    /**
     * End of the save window that requestSave is waiting for; 0 together with a
     * pendingSaveDuration of 0 means no window is pending.
     */
    long pendingSaveEndTime = 0L;
    long pendingSaveDuration = 0L;
    /**
     * Length of a save window opened by a first requestSave.
     */
    long defaultSaveDuration = 20000L;
    /**
     * Event times set by checkBrakeEvent for the single-step and multi-step cases; they are kept
     * even when the event is reported as a repeat.
     */
    long strongBrakeTime = 0L;
    long multiBrakeTime = 0L;
    /**
     * Last event time that checkBrakeEvent returned, used to report each event time only once.
     */
    long lastBrakeTime = 0L;
    long lastTurnDeliveryTime = 0L;
    /**
     * Fix time of the middle point of the last turn (or of the first fix); findIndexBackByDistance
     * stops before reaching it, so new turn segments use only later samples.
     */
    long lastTurnFixTime = 0L;
    float turnAngle = 0.0F;
    /**
     * Ring slots of the first, middle and newest points of the last detected turn, or -1 when no
     * turn has been detected since the start.
     */
    int turnIndexA = -1;
    int turnIndexB = -1;
    int turnIndexC = -1;
    float[] speeds = new float[bufferSize];
    float[] bearings = new float[bufferSize];
    float[] accuracies = new float[bufferSize];
    double[] latitudes = new double[bufferSize];
    double[] longitudes = new double[bufferSize];
    float[] altitudes = new float[bufferSize];
    long[] fixTimes = new long[bufferSize];
    /**
     * Fix time of the first stored fix; the speed-change checks treat a sample with this fix time
     * as having no real predecessor.
     */
    long firstFixTime = 0L;
    long[] deliveryTimes = new long[bufferSize];
    /**
     * Delivery time of the first fix; countSamplesInWindow stops counting when it reaches a slot
     * with this value.
     */
    long firstDeliveryTime = 0L;
    /**
     * Number of entries used in turnDeliveryTimes; it stops growing at bufferSize, so later turns
     * are counted in turnEventCount but not recorded.
     */
    int turnHistoryCount = 0;
    long[] turnDeliveryTimes = new long[bufferSize];
    /**
     * Only the value 1 turns on the debug logging and message building in the methods below.
     */
    int debugFlag = 0;

    /**
     * Returns the time plus the zone offset as a double; callers cast it back to long before
     * comparing or printing.
     */
    public double adjustToZone(long timeMsec) {
        return ((long) timeMsec + dCoreGpsZoneTimeOffsetMsec);
    }

    public int getHighSpeedRunEnded() {
        return highSpeedRunEnded;
    }

    /**
     * The acceleration accessors expose what detectAccelSpike recorded for the newest sample; the
     * setters are package-private and used only by the detectors and processFix.
     */
    public long getAccelDeliveryTime() {
        return accelDeliveryTime;
    }

    void setAccelDeliveryTime(long accelDeliveryTime) {
        this.accelDeliveryTime = accelDeliveryTime;
    }

    public long getAccelFixTime() {
        return accelFixTime;
    }

    void setAccelFixTime(long accelFixTime) {
        this.accelFixTime = accelFixTime;
    }

    public float getAccelSpeed() {
        return accelSpeed;
    }

    void setAccelSpeed(float accelSpeed) {
        this.accelSpeed = accelSpeed;
    }

    public float getAccelRate() {
        return accelRate;
    }

    void setAccelRate(float accelRate) {
        this.accelRate = accelRate;
    }

    public float getAccelAccuracy() {
        return accelAccuracy;
    }

    void setAccelAccuracy(float accelAccuracy) {
        this.accelAccuracy = accelAccuracy;
    }

    /**
     * Set by detectAccelSpike when a speed drop goes below the negated deceleration limit;
     * processFix zeroes these fields again before the next fix.
     */
    public long getDecelDeliveryTime() {
        return decelDeliveryTime;
    }

    void setDecelDeliveryTime(long decelDeliveryTime) {
        this.decelDeliveryTime = decelDeliveryTime;
    }

    public long getDecelFixTime() {
        return decelFixTime;
    }

    void setDecelFixTime(long decelFixTime) {
        this.decelFixTime = decelFixTime;
    }

    public float getDecelSpeed() {
        return decelSpeed;
    }

    void setDecelSpeed(float decelSpeed) {
        this.decelSpeed = decelSpeed;
    }

    public float getDecelRate() {
        return decelRate;
    }

    void setDecelRate(float decelRate) {
        this.decelRate = decelRate;
    }

    public float getDecelAccuracy() {
        return decelAccuracy;
    }

    void setDecelAccuracy(float decelAccuracy) {
        this.decelAccuracy = decelAccuracy;
    }

    /**
     * Delivery time of the middle point B of the last detected turn, or 0 if the latest fix
     * produced no turn.
     */
    public long getTurnDeliveryTime() {
        return turnDeliveryTime;
    }

    void setTurnDeliveryTime(long turnDeliveryTime) {
        this.turnDeliveryTime = turnDeliveryTime;
    }

    public long getTurnEndDeliveryTime() {
        return turnEndDeliveryTime;
    }

    void setTurnEndDeliveryTime(long turnEndDeliveryTime) {
        this.turnEndDeliveryTime = turnEndDeliveryTime;
    }

    public long getTurnFixTime() {
        return turnFixTime;
    }

    void setTurnFixTime(long turnFixTime) {
        this.turnFixTime = turnFixTime;
    }

    public long getTurnEndFixTime() {
        return turnEndFixTime;
    }

    void setTurnEndFixTime(long turnEndFixTime) {
        this.turnEndFixTime = turnEndFixTime;
    }

    public float getTurnSpeed() {
        return turnSpeed;
    }

    void setTurnSpeed(float turnSpeed) {
        this.turnSpeed = turnSpeed;
    }

    public float getTurnAccuracy() {
        return turnAccuracy;
    }

    void setTurnAccuracy(float turnAccuracy) {
        this.turnAccuracy = turnAccuracy;
    }

    public double getTurnLatitude() {
        return turnLatitude;
    }

    void setTurnLatitude(double turnLatitude) {
        this.turnLatitude = turnLatitude;
    }

    public double getTurnLongitude() {
        return turnLongitude;
    }

    void setTurnLongitude(double turnLongitude) {
        this.turnLongitude = turnLongitude;
    }

    public float getTurnAltitude() {
        return turnAltitude;
    }

    void setTurnAltitude(float turnAltitude) {
        this.turnAltitude = turnAltitude;
    }

    public float getTurnBearing() {
        return turnBearing;
    }

    void setTurnBearing(float turnBearing) {
        this.turnBearing = turnBearing;
    }

    /**
     * Angle in degrees between the two path segments of the last detected turn.
     */
    public float getTurnAngle() {
        return turnAngle;
    }

    void setTurnAngle(float turnAngle) {
        this.turnAngle = turnAngle;
    }

    /**
     * processFix passes this and the deceleration threshold to detectAccelSpike, which uses their
     * absolute values, so the sign of the argument has no effect.
     */
    public void setAccelThreshold(float accelThreshold) {
        this.accelThreshold = accelThreshold;
    }

    public void setDecelThreshold(float decelThreshold) {
        this.decelThreshold = decelThreshold;
    }

    public void setHighSpeedThreshold(float highSpeedThreshold) {
        this.highSpeedThreshold = highSpeedThreshold;
    }

    /**
     * Total seconds minus the trailing slow stretch, truncated to whole seconds; for example,
     * totalSeconds 600 with slowTailSeconds 120 gives 480. If the tail is not smaller than the
     * total, the full total is returned.
     */
    public long getDrivingSeconds() {
        return totalSeconds > slowTailSeconds ? (long) (totalSeconds - slowTailSeconds) : (long) totalSeconds;
    }

    /**
     * Same rule as getDrivingSeconds, applied to distance, so a trailing slow stretch after the
     * last fast fix is not counted.
     */
    public float getDrivingDistance() {
        return totalDistance > slowTailDistance ? totalDistance - slowTailDistance : totalDistance;
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    // distance / seconds * 3600, capped at 1000
    public float getAverageSpeed() {
        float speed = 1000.0F;
        float distance = getDrivingDistance();
        float seconds = getDrivingSeconds();
        // A zero or negative distance or time gives 0. Otherwise, for example, 5 distance units
        // over 600 s give 5 / 600 × 3600 = 30, and anything above 1000 returns 1000.
        // getDrivingSeconds truncates, so the fraction of a second is lost.
        if (!(distance <= 0.0F) && !(seconds <= 0.0F)) {
            float average = distance / seconds * 3600.0F;
            if (!(average > 1000.0F)) {
                speed = average;
            }
        } else {
            speed = 0.0F;
        }
        return speed;
    }

    /**
     * Same formula and limits as getAverageSpeed, applied to the fast-only totals, with no slow
     * tail to subtract.
     */
    public float getFastAverageSpeed() {
        float speed = 1000.0F;
        if (!(fastDistance <= 0.0F) && !(fastSeconds <= 0.0F)) {
            float average = fastDistance / fastSeconds * 3600.0F;
            if (!(average > 1000.0F)) {
                speed = average;
            }
        } else {
            speed = 0.0F;
        }
        return speed;
    }

    /**
     * Subtracts the trailing slow stretch in the same way as getDrivingSeconds.
     */
    public long getSlowSeconds() {
        return slowSeconds > slowTailSeconds ? (long) (slowSeconds - slowTailSeconds) : (long) slowSeconds;
    }

    public float getHighSpeedDistanceTotal() {
        return highSpeedDistanceTotal;
    }

    public long getHighSpeedSampleTotal() {
        return highSpeedSampleTotal;
    }

    /**
     * Returns the snapshot of the last run, so the value is still available after the run has
     * ended.
     */
    public long getRunSampleCount() {
        return lastRunSampleCount;
    }

    public float getRunDistance() {
        return lastRunDistance;
    }

    public float getRunMinSpeed() {
        return lastRunMinSpeed;
    }

    public float getRunMaxSpeed() {
        return lastRunMaxSpeed;
    }

    public long getTurnEventCount() {
        return turnEventCount;
    }

    public long getLastFastDeliveryTime() {
        return lastFastDeliveryTime;
    }

    public double getReferenceLatitude() {
        return referenceLatitude;
    }

    public double getReferenceLongitude() {
        return referenceLongitude;
    }

    public float getReferenceAltitude() {
        return referenceAltitude;
    }

    public long getRunStartFixTime() {
        return runStartFixTime;
    }

    public long getRunStartDeliveryTime() {
        return runStartDeliveryTime;
    }

    public float getRunStartSpeed() {
        return runStartSpeed;
    }

    public double getRunStartLatitude() {
        return runStartLatitude;
    }

    public double getRunStartLongitude() {
        return runStartLongitude;
    }

    public float getRunStartAltitude() {
        return runStartAltitude;
    }

    public long getRunEndFixTime() {
        return runEndFixTime;
    }

    public long getRunEndDeliveryTime() {
        return runEndDeliveryTime;
    }

    public float getRunEndSpeed() {
        return runEndSpeed;
    }

    public double getRunEndLatitude() {
        return runEndLatitude;
    }

    public double getRunEndLongitude() {
        return runEndLongitude;
    }

    public float getRunEndAltitude() {
        return runEndAltitude;
    }

    // sum of the speed histogram between two bins, inclusive and clamped
    public long sumSpeedHistogram(int from, int to) {
        int end = 0;
        int start;
        // Orders the two bounds, so sumSpeedHistogram(10, 5) sums bins 5 to 10; the lower bound is
        // then clamped to [0, 999].
        if (from > to) {
            start = to;
        } else {
            start = from;
        }
        if (start < 0) {
            start = 0;
        }
        int index = start > speedHistogramSize - 1 ? speedHistogramSize - 1 : start;
        // From here on, from holds the larger bound. A negative larger bound leaves end at 0, so
        // (-5, -3) sums only bin 0, and an upper bound above 999 is cut to 999.
        if (from <= to) {
            from = to;
        }
        if (from >= 0) {
            end = from;
        }
        if (end > speedHistogramSize - 1) {
            end = speedHistogramSize - 1;
        }
        long sum = 0L;
        for (; index <= end; index++) {
            sum += speedHistogram[index];
        }
        return sum;
    }

    public long sumSpeedHistAll() {
        return sumSpeedHistogram(0, speedHistogramSize - 1);
    }

    // sum of the accuracy histogram between two bins, inclusive and clamped
    public long sumAccuracyHistogram(int from, int to) {
        int end = 0;
        int start;
        // Follows the same bound ordering and clamping as sumSpeedHistogram, but with 0 to 199 as
        // the valid range.
        if (from > to) {
            start = to;
        } else {
            start = from;
        }
        if (start < 0) {
            start = 0;
        }
        int index = start > accuracyHistogramSize - 1 ? accuracyHistogramSize - 1 : start;
        if (from <= to) {
            from = to;
        }
        if (from >= 0) {
            end = from;
        }
        if (end > accuracyHistogramSize - 1) {
            end = accuracyHistogramSize - 1;
        }
        long sum = 0L;
        for (; index <= end; index++) {
            sum += accuracyHistogram[index];
        }
        return sum;
    }

    public long sumAccuracyHistAll() {
        return sumAccuracyHistogram(0, accuracyHistogramSize - 1);
    }

    /**
     * Mean of the bin indices weighted by their counts, truncated. Counts of 3 in bin 4 and 1 in
     * bin 8 give (12 + 8) / 4 = 5. An empty histogram leaves weighted at 0, so 0 is returned.
     */
    public long weightedMeanAccuracy() {
        int last = accuracyHistogramSize - 1;
        long total = 0L;
        long weighted = 0L;
        for (int bin = 0; bin <= last; bin++) {
            long count = accuracyHistogram[bin];
            total += count;
            weighted = count * bin + weighted;
        }
        return total > 0L ? (long) ((float) weighted / total) : weighted;
    }

    public void setTurnAngleThreshold(float turnAngleThreshold) {
        this.turnAngleThreshold = turnAngleThreshold;
    }

    public void setTurnDistanceMeters(float turnDistanceMeters) {
        this.turnDistanceMeters = turnDistanceMeters;
    }

    public void setTurnMinSpeed(float turnMinSpeed) {
        this.turnMinSpeed = turnMinSpeed;
    }

    public void setMaxAccuracyMeters(int maxAccuracyMeters) {
        this.maxAccuracyMeters = maxAccuracyMeters;
    }

    public void setExtraOffset(double offsetMsec) {
        extraOffsetMsec = offsetMsec;
    }

    public void setZoneOffsetMs(double timeZoneOffsetInMSec) {
        dCoreGpsZoneTimeOffsetMsec = timeZoneOffsetInMSec;
    }

    /**
     * ensureInitialized sets this flag back to 0, so it has to be set after the first recordSample
     * or other initializing call that follows a reset.
     */
    public void setSaveEnabled(int saveEnabled) {
        this.saveEnabled = saveEnabled;
    }

    /**
     * Holds the last strong event time even when checkBrakeEvent returned 0 because the time had
     * already been reported.
     */
    public long getStrongBrakeTime() {
        return strongBrakeTime;
    }

    public long getMultiBrakeTime() {
        return multiBrakeTime;
    }

    public long getLastSaveStart() {
        return lastSaveStart;
    }

    public long getLastSaveEnd() {
        return lastSaveEnd;
    }

    public long getLastSaveDuration() {
        return lastSaveDuration;
    }

    public long getLastSaveCopied() {
        return lastSaveCopied;
    }

    // marks the state so the next call re-initializes everything
    public void reset() {
        // Nothing is cleared here; buffers, totals and getters keep their old values until a
        // method calls ensureInitialized.
        initialized = 0;
    }

    /**
     * Runs its body once per reset: while initialized is 1 it returns at once; otherwise it zeroes
     * counters, events, both sample buffers, histograms and run state. Thresholds,
     * maxAccuracyMeters and the zone offset keep their values, but paused and saveEnabled go back
     * to 0.
     */
    public void ensureInitialized() {
        if (initialized != 1) {
            initialized = 1;
            paused = 0;
            writeIndex = 0;
            currentIndex = 0;
            started = 0;
            lastTurnDeliveryTime = 0L;
            lastTurnFixTime = 0L;
            turnAngle = 0.0F;
            sampleCount = 0L;
            saveEnabled = 0;
            pendingSaveDuration = 0L;
            pendingSaveEndTime = 0L;
            strongBrakeTime = 0L;
            multiBrakeTime = 0L;
            lastBrakeTime = 0L;
            lastSaveStart = 0L;
            lastSaveEnd = 0L;
            lastSaveDuration = 0L;
            lastSaveCopied = 0L;
            turnIndexA = -1;
            turnIndexB = -1;
            turnIndexC = -1;
            firstSampleFixTime = 0L;
            lastSampleFixTime = 0L;
            accelEventCount = 0L;
            decelEventCount = 0L;
            turnEventCount = 0L;
            reservedEventCount = 0L;
            // turnDeliveryTimes is cleared in the same loop, matching turnHistoryCount going back
            // to 0.
            for (int i = 0; i < bufferSize; i++) {
                speeds[i] = 0.0F;
                bearings[i] = 0.0F;
                accuracies[i] = 0.0F;
                latitudes[i] = 0.0;
                longitudes[i] = 0.0;
                altitudes[i] = 0.0F;
                fixTimes[i] = 0L;
                deliveryTimes[i] = 0L;
                turnDeliveryTimes[i] = 0L;
            }
            firstFixTime = 0L;
            firstDeliveryTime = 0L;
            turnHistoryCount = 0;
            savedWriteIndex = 0;
            savedSampleTotal = 0L;
            savedDuration = 0L;
            saveCallCount = 0;
            for (int i = 0; i < saveCapacity; i++) {
                savedDeliveryTimes[i] = 0L;
                savedFixTimes[i] = 0L;
                savedSpeeds[i] = 0.0F;
                savedAccuracies[i] = 0.0F;
                savedLatitudes[i] = 0.0;
                savedLongitudes[i] = 0.0;
            }
            accelDeliveryTime = 0L;
            decelDeliveryTime = 0L;
            accelFixTime = 0L;
            decelFixTime = 0L;
            accelFixTime = 0L;
            accelRate = 0.0F;
            accelAccuracy = 0.0F;
            accelSpeed = 0.0F;
            decelSpeed = 0.0F;
            decelRate = 0.0F;
            decelAccuracy = 0.0F;
            turnDeliveryTime = 0L;
            turnEndDeliveryTime = 0L;
            turnFixTime = 0L;
            turnEndFixTime = 0L;
            turnSpeed = 0.0F;
            turnAccuracy = 0.0F;
            turnLatitude = 0.0;
            turnLongitude = 0.0;
            turnAltitude = 0.0F;
            turnBearing = 0.0F;
            startLatitude = 0.0;
            startLongitude = 0.0;
            startAltitude = 0.0F;
            referenceLatitude = 0.0;
            referenceLongitude = 0.0;
            referenceAltitude = 0.0F;
            startFixTime = 0L;
            startDeliveryTime = 0L;
            referenceFixTime = 0L;
            referenceDeliveryTime = 0L;
            maxSpeed = 0.0F;
            totalDistance = 0.0F;
            totalSeconds = 0.0F;
            slowTailDistance = 0.0F;
            slowTailSeconds = 0.0F;
            lastFastFixTime = 0L;
            lastFastDeliveryTime = 0L;
            fastDistance = 0.0F;
            fastSeconds = 0.0F;
            for (int i = 0; i < speedHistogramSize; i++) {
                speedHistogram[i] = 0L;
            }
            for (int i = 0; i < accuracyHistogramSize; i++) {
                accuracyHistogram[i] = 0L;
            }
            runSampleCount = 0L;
            highSpeedSampleTotal = 0L;
            slowSeconds = 0.0F;
            runDistance = 0.0F;
            highSpeedDistanceTotal = 0.0F;
            runMinSpeed = 200.0F;
            runMaxSpeed = 0.0F;
            highSpeedRunEnded = 0;
            runStartFixTime = 0L;
            runStartDeliveryTime = 0L;
            runStartSpeed = 0.0F;
            runStartBearing = 0.0F;
            runStartAccuracy = 0.0F;
            runStartLatitude = 0.0;
            runStartLongitude = 0.0;
            runStartAltitude = 0.0F;
            runEndFixTime = 0L;
            runEndDeliveryTime = 0L;
            runEndSpeed = 0.0F;
            runEndBearing = 0.0F;
            runEndAccuracy = 0.0F;
            runEndLatitude = 0.0;
            runEndLongitude = 0.0;
            runEndAltitude = 0.0F;
            lastRunMinSpeed = 200.0F;
            lastRunMaxSpeed = 0.0F;
            lastRunSampleCount = 0L;
            lastRunDistance = 0.0F;
        }
    }

    /**
     * recordSample calls this for each fix after the first and passes the same interval it uses
     * (see there). A fix above threshold extends the live run; the first fix at or below it closes
     * the run, sets highSpeedRunEnded and clears the live fields, while the lastRun snapshots keep
     * the closed run.
     */
    void trackHighSpeedRun(long fixTime, long deliveryTime, float speed, float bearing, float accuracy, double latitude,
            double longitude, float altitude, float threshold, long intervalMsec) {
        // Negative intervals count as 0 hours; for example, 2000 ms becomes 2000 / 3,600,000 ≈
        // 0.000556 h.
        float hours = (intervalMsec <= 0L ? 0L : intervalMsec) / 3.6E06F;
        if (hours <= 0.0F) {
            hours = 0.0F;
        }
        if (speed > threshold) {
            runSampleCount += 1L;
            highSpeedSampleTotal += 1L;
            // A gap of more than one hour adds no distance to the run or to the high-speed total.
            if (hours <= 0.0F || hours > 1.0F) {
                hours = 0.0F;
            }
            // For example, a speed of 90 over 0.000556 h adds 0.05 to both distances.
            runDistance += speed * hours;
            highSpeedDistanceTotal = hours * speed + highSpeedDistanceTotal;
            if (speed < runMinSpeed) {
                runMinSpeed = speed;
            }
            if (speed > runMaxSpeed) {
                runMaxSpeed = speed;
            }
            // Only the first sample of a run sets the start point; the end point is overwritten on
            // every run sample, so it tracks the latest fast fix.
            if (runSampleCount == 1L) {
                runStartFixTime = fixTime;
                runStartDeliveryTime = deliveryTime;
                runStartSpeed = speed;
                runStartBearing = bearing;
                runStartAccuracy = accuracy;
                runStartLatitude = latitude;
                runStartLongitude = longitude;
                runStartAltitude = altitude;
            }
            runEndFixTime = fixTime;
            runEndDeliveryTime = deliveryTime;
            runEndSpeed = speed;
            runEndBearing = bearing;
            runEndAccuracy = accuracy;
            runEndLatitude = latitude;
            runEndLongitude = longitude;
            runEndAltitude = altitude;
            lastRunMinSpeed = runMinSpeed;
            lastRunMaxSpeed = runMaxSpeed;
            lastRunSampleCount = runSampleCount;
            lastRunDistance = runDistance;
        } else if (runSampleCount > 0L) {
            highSpeedRunEnded = 1;
            runSampleCount = 0L;
            runMinSpeed = 200.0F;
            runMaxSpeed = 0.0F;
            runSampleCount = 0L;
            runDistance = 0.0F;
        }
    }

    // stores one fix in the ring buffer and updates the statistics; returns 0 for an invalid fix
    int recordSample(long fixTime, long deliveryTime, float speed, float bearing, float accuracy, double latitude,
            double longitude, float altitude) {
        try {
            // Initialization comes before validation, so even a rejected fix right after reset
            // clears all state.
            ensureInitialized();
            // The checks form a chain: each flag becomes 0 if its own test fails or an earlier
            // flag is 0. The fix is therefore rejected for negative speed, accuracy outside [0,
            // maxAccuracyMeters], a latitude or longitude of exactly 0, or a fix or delivery time
            // outside [0, maxFixTimeMsec].
            int validSpeed = speed < 0.0F ? 0 : 1;
            int validAccuracy = accuracy < 0.0F || accuracy > maxAccuracyMeters ? 0 : validSpeed;
            int validPosition = latitude == 0.0 || longitude == 0.0 ? 0 : validAccuracy;
            int validFixTime = fixTime < 0L || fixTime > maxFixTimeMsec ? 0 : validPosition;
            if ((deliveryTime < 0L || deliveryTime > maxFixTimeMsec ? 0 : validFixTime) == 0) {
                if (debugFlag == 1) {
                    logDebug("err_gps_data", " " + describeBadFix(fixTime, deliveryTime, speed, bearing, accuracy,
                            latitude, longitude, altitude));
                }
                // A rejected fix leaves the ring, totals and sampleCount untouched, and processFix
                // then skips detection.
                return 0;
            }
            // Cleared before trackHighSpeedRun runs, so the flag only reports a run that ended on
            // this fix.
            highSpeedRunEnded = 0;
            // On the first fix, all 600 slots get copies of it so every backward read finds data.
            // The copies share one fix time, so detectors see no speed change and find no turn
            // until newer fixes arrive.
            if (started == 0) {
                started = 1;
                // Slot 0 now holds this fix and slot 1 receives the next one.
                this.currentIndex = 0;
                writeIndex = 1;
                for (int i = 0; i < bufferSize; i++) {
                    speeds[i] = speed;
                    bearings[i] = bearing;
                    accuracies[i] = accuracy;
                    latitudes[i] = latitude;
                    longitudes[i] = longitude;
                    altitudes[i] = altitude;
                    fixTimes[i] = fixTime;
                    deliveryTimes[i] = deliveryTime;
                }
                this.firstFixTime = fixTime;
                this.firstDeliveryTime = deliveryTime;
                // Setting the last turn to this fix keeps turn segments from reaching back into
                // the copied slots.
                lastTurnDeliveryTime = deliveryTime;
                turnAngle = 0.0F;
                turnIndexA = -1;
                turnIndexB = -1;
                turnIndexC = -1;
                lastTurnFixTime = fixTime;
                firstSampleFixTime = fixTime;
                lastSampleFixTime = fixTime;
                accelEventCount = 0L;
                decelEventCount = 0L;
                turnEventCount = 0L;
                reservedEventCount = 0L;
                startLongitude = longitude;
                startLatitude = latitude;
                startAltitude = altitude;
                startFixTime = fixTime;
                startDeliveryTime = deliveryTime;
                referenceLongitude = longitude;
                referenceLatitude = latitude;
                referenceAltitude = altitude;
                referenceFixTime = fixTime;
                referenceDeliveryTime = deliveryTime;
                totalDistance = 0.0F;
                maxSpeed = 0.0F;
                totalSeconds = 0.0F;
                fastDistance = 0.0F;
                fastSeconds = 0.0F;
                slowTailDistance = 0.0F;
                slowTailSeconds = 0.0F;
                lastFastFixTime = 0L;
                lastFastDeliveryTime = 0L;
                // The first fix goes into both histograms but not into maxSpeed, distance or time,
                // which start with the second fix.
                int speedBin = (int) speed;
                if (speedBin < 0) {
                    speedBin = 0;
                }
                if (speedBin > speedHistogramSize - 1) {
                    speedBin = speedHistogramSize - 1;
                }
                speedHistogram[speedBin] += 1L;
                int accuracyBin = (int) accuracy;
                if (accuracyBin < 0) {
                    accuracyBin = 0;
                }
                if (accuracyBin > accuracyHistogramSize - 1) {
                    accuracyBin = accuracyHistogramSize - 1;
                }
                accuracyHistogram[accuracyBin] += 1L;
            } else {
                // Writes the fix one slot past currentIndex; currentIndex only advances at the
                // end, so the code below still sees the previous newest sample there.
                speeds[writeIndex] = speed;
                bearings[writeIndex] = bearing;
                accuracies[writeIndex] = accuracy;
                latitudes[writeIndex] = latitude;
                longitudes[writeIndex] = longitude;
                altitudes[writeIndex] = altitude;
                fixTimes[writeIndex] = fixTime;
                deliveryTimes[writeIndex] = deliveryTime;
                lastSampleFixTime = fixTime;
                // Because currentIndex has not advanced yet, the interval is the gap between the
                // two fixes before this one. On the second fix both slots hold the first fix, so
                // the interval is 0; on the third it is the gap between fixes one and two.
                int current = this.currentIndex;
                int prevIndex = current - 1;
                int previous = prevIndex < 0 ? prevIndex + bufferSize : prevIndex;
                long intervalMsec = fixTimes[current] - fixTimes[previous];
                float intervalHours = intervalMsec / 3.6E06F;
                if (intervalHours <= 0.0F) {
                    intervalHours = 0.0F;
                }
                float intervalSeconds = intervalMsec / 1000.0F;
                if (intervalSeconds <= 0.0F) {
                    intervalSeconds = 0.0F;
                }
                trackHighSpeedRun(fixTime, deliveryTime, speed, bearing, accuracy, latitude, longitude, altitude,
                        highSpeedThreshold, intervalMsec);
                int speedBin = (int) speed;
                if (speedBin < 0) {
                    speedBin = 0;
                }
                // A bin of 1000 would be out of range, but the next clamp lowers it to 999.
                if (speedBin >= 1000.0F) {
                    speedBin = (int) 1000.0F;
                }
                if (speedBin > speedHistogramSize - 1) {
                    speedBin = speedHistogramSize - 1;
                }
                speedHistogram[speedBin] += 1L;
                int accuracyBin = (int) accuracy;
                if (accuracyBin < 0) {
                    accuracyBin = 0;
                }
                if (accuracyBin > accuracyHistogramSize - 1) {
                    accuracyBin = accuracyHistogramSize - 1;
                }
                accuracyHistogram[accuracyBin] += 1L;
                // Speeds above 1000 still go into the top histogram bin but are kept out of
                // maxSpeed and the distance and time totals.
                if (speed >= 0.0F && speed <= 1000.0F && speed > maxSpeed) {
                    maxSpeed = speed;
                }
                if (speed >= 0.0F && speed <= 1000.0F) {
                    totalDistance += speed * intervalHours;
                    totalSeconds += intervalSeconds;
                }
                // A fast fix moves the reference point to itself and empties the slow tail; slower
                // fixes add to the tail, so the tail always covers the time since the last fast
                // fix.
                if (speed >= fastSpeedThreshold) {
                    referenceLatitude = latitude;
                    referenceLongitude = longitude;
                    referenceAltitude = altitude;
                    referenceFixTime = fixTime;
                    referenceDeliveryTime = deliveryTime;
                    slowTailDistance = 0.0F;
                    slowTailSeconds = 0.0F;
                    lastFastFixTime = fixTime;
                    lastFastDeliveryTime = deliveryTime;
                } else {
                    slowTailDistance += speed * intervalHours;
                    slowTailSeconds += intervalSeconds;
                }
                // This threshold is independent of the one above; with the defaults, a speed of 13
                // counts as fast there and as slow here.
                if (speed < slowSpeedThreshold) {
                    slowSeconds += intervalSeconds;
                }
                if (speed >= fastSpeedThreshold && speed <= 1000.0F) {
                    fastDistance += speed * intervalHours;
                    fastSeconds += intervalSeconds;
                }
                // Both indices advance and wrap at bufferSize together, which keeps writeIndex
                // exactly one slot ahead.
                this.currentIndex++;
                if (this.currentIndex >= bufferSize) {
                    this.currentIndex = 0;
                }
                writeIndex++;
                if (writeIndex >= bufferSize) {
                    writeIndex = 0;
                }
            }
            // Counts only valid fixes, including the first one.
            sampleCount += 1L;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    // returns the acceleration in g (positive) or deceleration (negative) between the last two fixes, or 0
    float detectAccelSpike(float accelLimit, float decelLimit) {
        // Compares the newest sample with the one before it and records an acceleration or
        // deceleration event when the speed change per second passes a limit.
        float gForce;
        try {
            ensureInitialized();
            int current = this.currentIndex;
            float speedNow = speeds[current];
            int previous = current - 1;
            if (previous < 0) {
                previous += bufferSize;
            }
            float speedDelta = speedNow - speeds[previous];
            long deliveryTime = deliveryTimes[current];
            long fixTime = fixTimes[current];
            long prevFixTime = fixTimes[previous];
            // The 1000 ms and 1 s defaults apply when the fix time did not advance. Since 1000 ms
            // lies inside the usable range, two fixes with equal fix times are still judged, with
            // the speed change taken over 1 s.
            long intervalMsec = 1000L;
            float intervalSec = 1.0F;
            float accuracyNow = accuracies[current];
            float worstAccuracy = Math.max(accuracyNow, accuracies[previous]);
            if (fixTime > prevFixTime) {
                intervalMsec = fixTime - prevFixTime;
                intervalSec = intervalMsec / 1000.0F;
            }
            float maxAccuracy = maxAccuracyMeters;
            int usable;
            // A pair is usable only if its interval is 500 to 3000 ms and neither fix's accuracy
            // exceeds maxAccuracyMeters.
            if (intervalMsec >= 500L && intervalMsec <= 3000L && !(worstAccuracy > maxAccuracy)) {
                usable = 1;
            } else {
                usable = 0;
                intervalSec = 1.0F;
            }
            gForce = 0.0F;
            float decelForce = 0.0F;
            float rate = 0.0F;
            if (usable == 1) {
                // Example: 30 to 22 over 1.6 s gives a rate of -5; with a deceleration limit of 5
                // the bound is -5, which is not strictly below, so no event. 30 to 21 gives
                // -5.625, which becomes about -0.2565 g.
                rate = speedDelta / intervalSec;
                float upperLimit = Math.abs(accelLimit);
                float lowerLimit = -1.0F * Math.abs(decelLimit);
                // mph per second to g
                if (rate > upperLimit) {
                    gForce = rate * 0.045607F;
                }
                if (rate < lowerLimit) {
                    decelForce = rate * 0.045607F;
                }
            }
            // An event increments its counter and stores the newest sample's times, rate, speed
            // and accuracy; a deceleration is returned as a negative g value.
            if (gForce > 0.0F) {
                accelEventCount += 1L;
                setAccelDeliveryTime(deliveryTime);
                setAccelFixTime(fixTime);
                setAccelRate(rate);
                setAccelSpeed(speedNow);
                setAccelAccuracy(accuracyNow);
            } else if (decelForce < 0.0F) {
                decelEventCount += 1L;
                setDecelDeliveryTime(deliveryTime);
                setDecelFixTime(fixTime);
                setDecelRate(rate);
                setDecelSpeed(speedNow);
                setDecelAccuracy(accuracyNow);
                gForce = decelForce;
            } else {
                gForce = 0.0F;
            }
        } catch (Exception e) {
            e.printStackTrace();
            gForce = 0.0F;
        }
        return gForce;
    }

    // returns the delivery time of the latest fix if its speed change rate lies in [minRate, maxRate], else 0
    long checkSpeedChange(float maxRate, float minRate, int requireMoving) {
        // Returns the newest delivery time when the newest pair is usable and its rate lies
        // between minRate and maxRate. Note the order: maxRate first. checkBrakeEvent passes (-8,
        // -30), which accepts drops of 8 to 30 per second. With requireMoving 1, a drop to exactly
        // 0 is ignored.
        long result;
        try {
            ensureInitialized();
            int current = this.currentIndex;
            float speedNow = speeds[current];
            int previous = current - 1;
            if (previous < 0) {
                previous += bufferSize;
            }
            float speedDelta = speedNow - speeds[previous];
            result = deliveryTimes[current];
            long fixTime = fixTimes[current];
            // Until a newer fix lands at currentIndex, the newest slot holds the first fix, so
            // there is no real pair to judge.
            if (fixTime == firstFixTime) {
                result = 0L;
            } else {
                long prevFixTime = fixTimes[previous];
                long intervalMsec = 1000L;
                float intervalSec = 1.0F;
                float worstAccuracy = Math.max(accuracies[current], accuracies[previous]);
                int usable = 1;
                if (fixTime > prevFixTime) {
                    intervalMsec = fixTime - prevFixTime;
                    intervalSec = intervalMsec / 1000.0F;
                }
                float maxAccuracy = maxAccuracyMeters;
                if (intervalMsec < 500L || intervalMsec > 3000L || worstAccuracy > maxAccuracy) {
                    usable = 0;
                    intervalSec = 1.0F;
                }
                if (usable == 1) {
                    float rate = speedDelta / intervalSec;
                    // Example: 40 to 28 over 1 s gives -12, inside [-30, -8], so the delivery time
                    // is returned.
                    if (rate >= minRate && rate <= maxRate && (requireMoving != 1 || speedNow > 0.0F)) {
                        return result;
                    }
                }
                result = 0L;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = 0L;
        }
        return result;
    }

    // searches back within the window for enough fixes whose speed change rate lies in [minRate, maxRate]
    long findMultiStepSpeedChange(float maxRate, float minRate, long windowMsec, int minCandidates) {
        // First requires the newest pair to pass checkSpeedChange, then walks back over
        // neighbouring pairs within windowMsec of the newest fix, counting pairs whose rate lies
        // in [minRate, maxRate]. Reaching minCandidates returns the newest delivery time; anything
        // that breaks the chain returns 0.
        long result;
        try {
            ensureInitialized();
            // The newest pair is checked against -30 rather than minRate, and without the moving
            // requirement.
            if (checkSpeedChange(maxRate, -30.0F, 0) > 0L) {
                int current = this.currentIndex;
                result = deliveryTimes[current];
                long fixTimeNow = fixTimes[current];
                int step = 0;
                int candidates = 0;
                // Step 0 is the newest pair again, so it can count as the first candidate; with
                // minCandidates 2, one more matching pair inside the window is enough.
                while (step < bufferSize) {
                    int index = current - step;
                    if (index < 0) {
                        index += bufferSize;
                    }
                    int previous = index - 1;
                    if (previous < 0) {
                        previous += bufferSize;
                    }
                    long fixTime = fixTimes[index];
                    long prevFixTime = fixTimes[previous];
                    // A predecessor that is not earlier than the newest fix means the walk has
                    // gone all the way round the ring.
                    if (fixTimeNow <= prevFixTime) {
                        return 0L;
                    }
                    // A gap of more than 3 s between neighbours ends the search with 0, so the
                    // candidate pairs must form one unbroken stretch.
                    if (fixTime > 3000L + prevFixTime) {
                        return 0L;
                    }
                    if (fixTimeNow - prevFixTime < 0L) {
                        return 0L;
                    }
                    // Reaching the first fix, or one of its copies, breaks the loop and returns 0.
                    if (fixTime != firstFixTime) {
                        // A sample windowMsec or more older than the newest fix ends the search;
                        // with 5000 ms only pairs from the last 5 s can count.
                        if (fixTimeNow - fixTime >= windowMsec) {
                            return 0L;
                        }
                        long intervalMsec = 1000L;
                        float intervalSec = 1.0F;
                        float worstAccuracy = Math.max(accuracies[index], accuracies[previous]);
                        if (fixTime > prevFixTime) {
                            intervalMsec = fixTime - prevFixTime;
                            intervalSec = intervalMsec / 1000.0F;
                        }
                        float maxAccuracy = maxAccuracyMeters;
                        if (intervalMsec >= 500L && intervalMsec <= 3000L && !(worstAccuracy > maxAccuracy)) {
                            float speed = speeds[index];
                            float prevSpeed = speeds[previous];
                            // A pair with a speed outside [0, 150], or with an unusable interval
                            // or accuracy, is skipped without ending the search.
                            if (!(speed < 0.0F) && !(speed > 150.0F) && !(prevSpeed < 0.0F) && !(prevSpeed > 150.0F)) {
                                float rate = (speed - prevSpeed) / intervalSec;
                                // Because of the && chain, candidates only grows when the rate is
                                // in range; with minCandidates 2, the first matching pair makes 1
                                // and the second returns.
                                if (rate >= minRate && rate <= maxRate && ++candidates >= minCandidates) {
                                    // Debug output is written only when the zone-adjusted newest
                                    // delivery time equals one fixed timestamp.
                                    if (debugFlag == 1) {
                                        int latest = this.currentIndex;
                                        if ((long) adjustToZone(deliveryTimes[latest]) == 1389554003215L) {
                                            logDebug("", "fSpeedMPHMinusI: [" + step + "] " + speed
                                                    + " DeltaSpeed_MPHperSec_BetweenCurPrev: " + rate
                                                    + " nnTDMinusIMsec: " + (long) adjustToZone(fixTime) + " nnTDMinusI: "
                                                    + fixTime + " nnDeltaTimeMsec: " + intervalMsec
                                                    + " nNumCandidatesDuringSearchBackWindow: " + candidates);
                                        }
                                    }
                                    return result;
                                }
                                if (debugFlag == 1) {
                                    int latest = this.currentIndex;
                                    if ((long) adjustToZone(deliveryTimes[latest]) == 1389554003215L) {
                                        logDebug("", "fSpeedMPHMinusI: [" + step + "] " + speed
                                                + " DeltaSpeed_MPHperSec_BetweenCurPrev: " + rate + " nnTDMinusIMsec: "
                                                + (long) adjustToZone(fixTime) + " nnTDMinusI: " + fixTime
                                                + " nnDeltaTimeMsec: " + intervalMsec
                                                + " nNumCandidatesDuringSearchBackWindow: " + candidates);
                                    }
                                }
                            }
                        }
                        step++;
                        continue;
                    }
                    break;
                }
                return 0L;
            }
            // Reached only when the newest pair failed the first check.
            if (debugFlag == 1) {
                int current = this.currentIndex;
                long zonedTime = (long) adjustToZone(deliveryTimes[current]);
                if (zonedTime == 1389554003215L) {
                    logDebug("", "===> Not checking specified TS for Multi since speed change at " + zonedTime
                            + " is not above " + maxRate);
                }
            }
            result = 0L;
        } catch (Exception e) {
            e.printStackTrace();
            result = 0L;
        }
        return result;
    }

    // walks back from startIndex until the travelled distance exceeds distanceMeters; returns that index or -1
    int findIndexBackByDistance(int startIndex, float distanceMeters, long minFixTime) {
        // Adds up path distance over neighbouring pairs going back from startIndex and returns the
        // older slot of the pair that pushes the sum past distanceMeters. It returns -1 on a ring
        // wrap, a gap over 3 s, an interval outside 500 to 3000 ms, a speed outside [0, 150], a
        // predecessor not later than minFixTime, or a sum above 500 m.
        try {
            long startFixTime = fixTimes[startIndex];
            float distance = 0.0F;
            for (int step = 0; step < bufferSize; step++) {
                int index = startIndex - step;
                if (index < 0) {
                    index += bufferSize;
                }
                int previous = index - 1;
                if (previous < 0) {
                    previous += bufferSize;
                }
                long fixTime = fixTimes[index];
                long prevFixTime = fixTimes[previous];
                // A predecessor that is not earlier than the start sample means the walk has
                // wrapped round the ring.
                if (startFixTime <= prevFixTime) {
                    return -1;
                }
                if (fixTime > 3000L + prevFixTime) {
                    return -1;
                }
                // detectTurn passes the last turn's middle fix time here, so a segment may only
                // use samples strictly after it.
                if (prevFixTime <= minFixTime) {
                    return -1;
                }
                long intervalEnd = fixTimes[index];
                long intervalStart = fixTimes[previous];
                long intervalMsec = 1000L;
                float intervalSec = 1.0F;
                if (intervalEnd > intervalStart) {
                    intervalMsec = intervalEnd - intervalStart;
                    intervalSec = intervalMsec / 1000.0F;
                }
                // When fix times are equal, intervalMsec keeps its 1000 ms default and passes this
                // check.
                if (intervalMsec < 500L || intervalMsec > 3000L) {
                    return -1;
                }
                float speed = speeds[index];
                if (speed < 0.0F || speed > 150.0F) {
                    return -1;
                }
                // mph to meters per second
                if (speed > turnMinSpeed) {
                    // Example: a speed of 30 over 1 s adds 1 × 30 × 0.447 = 13.41 m; with 50 m,
                    // four such pairs are needed (53.64 m), and the older sample of the fourth
                    // pair is returned.
                    distance += intervalSec * (speed * 0.447F);
                }
                // A sum above 500 m returns -1, so a distanceMeters of 500 or more can never be
                // reached.
                if (distance < 0.0F || distance > 500.0F) {
                    return -1;
                }
                if (previous < 0 || previous > bufferSize - 1) {
                    return -1;
                }
                if (distance > distanceMeters) {
                    return previous;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    // checks the angle between the last two path segments of the given length; returns the middle index or -1
    int detectTurn(float minAngleDeg, float distanceMeters, float minSpeed) {
        // Finds B about distanceMeters of path back from the newest sample C, then A the same
        // distance back from B. It measures the angle between the vectors A→B and B→C, using
        // latitude and longitude differences as plain coordinates.
        try {
            ensureInitialized();
            int current = this.currentIndex;
            long lastTurnFixTime = this.lastTurnFixTime;
            // Passing lastTurnFixTime keeps both segments after the previous turn's middle point,
            // so one bend is not reported again on the next fix.
            int middle = findIndexBackByDistance(current, distanceMeters, lastTurnFixTime);
            if (middle != -1) {
                int first = findIndexBackByDistance(middle, distanceMeters, lastTurnFixTime);
                if (first != -1) {
                    double latA = latitudes[first];
                    double lonA = longitudes[first];
                    double latB = latitudes[middle];
                    double lonB = longitudes[middle];
                    double latC = latitudes[current];
                    double lonC = longitudes[current];
                    double dLatAB = latB - latA;
                    double dLonAB = lonB - lonA;
                    double dLatBC = latC - latB;
                    double dLonBC = lonC - lonB;
                    double dot = dLatAB * dLatBC + dLonAB * dLonBC;
                    double lengthAB = Math.sqrt(dLatAB * dLatAB + dLonAB * dLonAB);
                    double lengthBC = Math.sqrt(dLatBC * dLatBC + dLonBC * dLonBC);
                    double angle = 0.0;
                    // A zero-length segment leaves the angle at 0, which counts as a turn only if
                    // minAngleDeg is 0 or less.
                    if (lengthAB != 0.0 && lengthBC != 0.0) {
                        // Rounding can push the cosine slightly outside [-1, 1], where Math.acos
                        // returns NaN, so it is clamped first.
                        double cos = dot / (lengthAB * lengthBC);
                        if (cos > 1.0) {
                            cos = 1.0;
                        }
                        // Example: A→B as (1, 0) and B→C as (0, 1) give a dot product of 0, a
                        // cosine of 0 and an acos of π/2, which times 180/π is 90°, above the
                        // default 60.
                        angle = Math.acos(cos < -1.0 ? -1.0 : cos) / (float) dCoreGpsConstPiPrecise * 180.0;
                    }
                    // Records the event from the middle point B, with end times from C. Moving
                    // lastTurnFixTime to B means the next turn must be built entirely from samples
                    // after B.
                    if (angle >= minAngleDeg) {
                        turnIndexA = first;
                        turnIndexB = middle;
                        turnIndexC = current;
                        lastTurnDeliveryTime = deliveryTimes[middle];
                        this.lastTurnFixTime = fixTimes[middle];
                        setTurnAngle((float) angle);
                        long turnDelivery = deliveryTimes[turnIndexB];
                        long endDelivery = deliveryTimes[turnIndexC];
                        long turnFix = fixTimes[turnIndexB];
                        long endFix = fixTimes[turnIndexC];
                        setTurnDeliveryTime(turnDelivery);
                        setTurnEndDeliveryTime(endDelivery);
                        setTurnFixTime(turnFix);
                        setTurnEndFixTime(endFix);
                        setTurnSpeed(speeds[turnIndexB]);
                        setTurnAccuracy(accuracies[turnIndexB]);
                        setTurnLatitude(latitudes[turnIndexB]);
                        setTurnLongitude(longitudes[turnIndexB]);
                        setTurnAltitude(altitudes[turnIndexB]);
                        setTurnBearing(bearings[turnIndexB]);
                        turnEventCount += 1L;
                        // Delivery times are stored for removeTurnsSince only while fewer than
                        // bufferSize have been kept.
                        if (turnHistoryCount < bufferSize) {
                            turnDeliveryTimes[turnHistoryCount] = turnDelivery;
                            turnHistoryCount++;
                        }
                        return middle;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    // offset 0 reads the latest sample, any other value the one before; the first flag set selects the value
    float getSampleValue(int offset, int wantSpeed, int wantAccuracy, int wantAccuracyChange, int wantFixTime,
            int wantFixInterval, int wantDeliveryTime) {
        // The flags are checked in this order: speed, accuracy, accuracy change, fix time, fix
        // interval, delivery time; if none is set, -999900 is returned. Times come back as float,
        // which holds integers exactly only up to 16,777,216, so larger millisecond values are
        // rounded.
        float value;
        try {
            int index;
            if (offset == 0) {
                index = this.currentIndex;
            } else {
                index = this.currentIndex - 1;
                if (index < 0) {
                    index += bufferSize;
                }
            }
            if (wantSpeed == 1) {
                value = speeds[index];
            } else if (wantAccuracy == 1) {
                value = accuracies[index];
            } else if (wantAccuracyChange == 1) {
                float accuracy = accuracies[index];
                // Steps one slot further back, so offset 0 gives the newest accuracy minus the one
                // before it.
                int previous = --index < 0 ? index + bufferSize : index;
                value = accuracy - accuracies[previous];
            } else if (wantFixTime == 1) {
                value = fixTimes[index];
            } else if (wantFixInterval == 1) {
                long fixTime = fixTimes[index];
                // The interval is the fix-time gap to the slot before the selected one, using the
                // same step back.
                int previous = --index < 0 ? index + bufferSize : index;
                value = fixTime - fixTimes[previous];
            } else {
                value = wantDeliveryTime == 1 ? deliveryTimes[index] : -999900.0F;
            }
        } catch (Exception e) {
            e.printStackTrace();
            value = -999900.0F;
        }
        return value;
    }

    public void setPaused(int paused) {
        this.paused = paused;
    }

    // lowers the turn count for every recorded turn at or after the given delivery time
    public void removeTurnsSince(long deliveryTime) {
        // Entries stay in turnDeliveryTimes, so a second call with the same time subtracts again;
        // the count never goes below 0.
        for (int i = 0; i < turnHistoryCount; i++) {
            if (turnDeliveryTimes[i] >= deliveryTime && turnEventCount > 0L) {
                turnEventCount -= 1L;
            }
        }
    }

    /**
     * Per-fix entry point. While paused nothing happens. Otherwise it clears all event fields,
     * stores the fix with recordSample, and runs detectAccelSpike and then detectTurn only if the
     * fix was valid, so the event getters afterwards describe only this fix. Exceptions are
     * printed and swallowed.
     */
    public void processFix(long fixTime, long deliveryTime, float speed, float bearing, float accuracy, double latitude,
            double longitude, float altitude) {
        try {
            if (paused != 1) {
                // Clearing happens before recordSample, so a rejected fix also leaves no event
                // fields from the fix before.
                setAccelDeliveryTime(0L);
                setAccelFixTime(0L);
                setAccelSpeed(0.0F);
                setAccelRate(0.0F);
                setAccelAccuracy(0.0F);
                setDecelDeliveryTime(0L);
                setDecelFixTime(0L);
                setDecelSpeed(0.0F);
                setDecelRate(0.0F);
                setDecelAccuracy(0.0F);
                setTurnDeliveryTime(0L);
                setTurnEndDeliveryTime(0L);
                setTurnFixTime(0L);
                setTurnEndFixTime(0L);
                setTurnSpeed(0.0F);
                setTurnAccuracy(0.0F);
                setTurnLatitude(0.0);
                setTurnLongitude(0.0);
                setTurnAltitude(0.0F);
                setTurnBearing(0.0F);
                setTurnAngle(0.0F);
                if (recordSample(fixTime, deliveryTime, speed, bearing, accuracy, latitude, longitude, altitude) == 1) {
                    // Uses the configured thresholds; the returned value matters only for the
                    // debug text, while the event itself is kept in the accel or decel fields and
                    // counters.
                    float gForce = detectAccelSpike(accelThreshold, decelThreshold);
                    if (gForce != 0.0F) {
                        if (debugFlag == 1) {
                            String gText = String.format("%.3f", gForce) + " g";
                            // Converts g back to mph per second: 9.81 m/s² per g times 2.237 mph
                            // per m/s.
                            String rateText = String.format("%.3f", 9.81F * gForce * 2.237F) + " Mphs";
                            float speedNow = getSampleValue(0, 1, 0, 0, 0, 0, 0);
                            float speedPrev = getSampleValue(-1, 1, 0, 0, 0, 0, 0);
                            String speedNowText = String.format("%.1f", speedNow);
                            String speedPrevText = String.format("%.1f", speedPrev);
                            float accuracyNow = getSampleValue(0, 0, 1, 0, 0, 0, 0);
                            float accuracyPrev = getSampleValue(-1, 0, 1, 0, 0, 0, 0);
                            String accuracyNowText = String.format("%.1f", accuracyNow);
                            String accuracyPrevText = String.format("%.1f", accuracyPrev);
                            String accuracyChangeText = String.format("%.1f", getSampleValue(0, 0, 0, 1, 0, 0, 0));
                            String intervalText = String.format("%.0f", getSampleValue(0, 0, 0, 0, 0, 1, 0));
                            long zonedDelivery = (long) adjustToZone(deliveryTime);
                            long zonedFix = (long) adjustToZone(fixTime);
                            String line = formatTime(fixTime) + " ( " + zonedFix + " ) " + formatTime(deliveryTime)
                                    + " ( " + zonedDelivery + " ) SpdChange: " + rateText + " " + gText
                                    + " SpdMph: " + speedPrevText + " -> " + speedNowText + " AccuracyChange: "
                                    + accuracyChangeText + " AccuracyM: " + accuracyPrevText + " -> " + accuracyNowText
                                    + " DeltaFixTime: " + intervalText + " msec";
                        }
                    }
                    // Uses the configured turn settings; a detected turn is already stored in the
                    // turn fields by detectTurn.
                    int turnIndex = detectTurn(turnAngleThreshold, turnDistanceMeters, turnMinSpeed);
                    if (turnIndex > 0 && debugFlag == 1) {
                        long turnDelivery = deliveryTimes[turnIndexB];
                        long endDelivery = deliveryTimes[turnIndexC];
                        long turnFix = fixTimes[turnIndexB];
                        long endFix = fixTimes[turnIndexC];
                        String deliveryText = formatTime(turnDelivery);
                        String fixText = formatTime(turnFix);
                        String speedText = String.format("%.1f", speeds[turnIndex]);
                        String accuracyText = String.format("%.1f", accuracies[turnIndex]);
                        long zonedDelivery = (long) adjustToZone(turnDelivery);
                        String line = fixText + " ( " + (long) adjustToZone(turnFix) + " ) " + deliveryText + " ( "
                                + zonedDelivery + " ) AngleDegChange: " + turnAngle + "  SpdMph: " + speedText
                                + " AccuracyM: " + accuracyText + " LatLon: " + latitudes[turnIndex] + ", "
                                + longitudes[turnIndex];
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // returns a new brake event time (delivery time + 5 s) or 0
    public long checkBrakeEvent() {
        // A single-step drop is tried first: a rate in [-30, -8] with a nonzero speed. Only if
        // that fails does the multi-step search look for two pairs with rates in [-30, -5] within
        // 5 s. Either way the event time is the newest delivery time plus 5000 ms, so 120000 gives
        // 125000.
        long strong = checkSpeedChange(-8.0F, -30.0F, 1);
        long eventTime;
        if (strong > 0L) {
            eventTime = strong + 5000L;
            strongBrakeTime = eventTime;
            if (debugFlag == 1) {
                long zonedTime = (long) adjustToZone(strong + 5000L);
                String s = zonedTime + ", Strong";
                logDebug("SaveRD", s + ", " + formatTimeAbs(zonedTime));
            }
            // The same event time returns 0 the second time, so calling again before a new fix
            // does not report one brake twice.
            if (lastBrakeTime == eventTime) {
                eventTime = 0L;
            } else {
                lastBrakeTime = eventTime;
            }
        } else {
            // Same de-duplication as the strong case, sharing lastBrakeTime, so a multi-step event
            // with the same time as a strong one is also suppressed.
            long multi = findMultiStepSpeedChange(-5.0F, -30.0F, 5000L, 2);
            if (multi > 0L) {
                eventTime = multi + 5000L;
                multiBrakeTime = eventTime;
                if (debugFlag == 1) {
                    long zonedTime = (long) adjustToZone(multi + 5000L);
                    String s = zonedTime + ", Multi";
                    logDebug("SaveRD", s + ", " + formatTimeAbs(zonedTime));
                }
                if (lastBrakeTime == eventTime) {
                    eventTime = 0L;
                } else {
                    lastBrakeTime = eventTime;
                }
            } else {
                eventTime = 0L;
            }
        }
        return eventTime;
    }

    // schedules a save of raw samples ending at saveEndTime; copies them once now reaches that time
    public long requestSave(long saveEndTime, long now) {
        // Return codes: -1 saving disabled, -2 non-positive end, -3 end more than saveLeadMsec
        // plus 1 s after now, -4 end above 30,000,000, -5 same end still pending, -6 inconsistent
        // pending state (now cleared), -7 exception, -8 still waiting. When the window is due, the
        // copy result is returned.
        long result;
        try {
            result = 0L;
            if (saveEnabled == 0) {
                result = -1L;
            } else if (saveEndTime <= 0L) {
                if (debugFlag == 1) {
                    logDebug("", "!!!Argument Problem (GpsSave)!!! TS_to_new <= 0 TS_to_new: " + saveEndTime);
                }
                result = -2L;
            } else if (saveEndTime > saveLeadMsec + now + 1000L) {
                if (debugFlag == 1) {
                    logDebug("", "!!!Argument Problem (GpsSave)!!! TS_to_new > TSD_now+" + (saveLeadMsec + 1000L) / 1000L
                            + "sec TS_to_new: " + saveEndTime + " TSD_now: " + now + " deltaSec: "
                            + (saveEndTime - now) / 1000L);
                }
                result = -3L;
            } else if (saveEndTime > 30000000L) {
                if (debugFlag == 1) {
                    logDebug("", "!!!Argument Problem (GpsSave)!!! TS_to_new > 10h TS_to_new: " + saveEndTime);
                }
                result = -4L;
            } else if (now < this.pendingSaveEndTime && saveEndTime == this.pendingSaveEndTime) {
                result = -5L;
            } else {
                // A first request opens a window of defaultSaveDuration ending at saveEndTime.
                if (this.pendingSaveDuration == 0L && this.pendingSaveEndTime == 0L) {
                    this.pendingSaveEndTime = saveEndTime;
                    this.pendingSaveDuration = defaultSaveDuration;
                } else {
                    if (this.pendingSaveDuration == 0L || this.pendingSaveEndTime == 0L) {
                        if (debugFlag == 1) {
                            logDebug("", "!!!Sync Problem (GpsSave)!!! nnDurationMSecOfGpsRawSaveBuffer: "
                                    + this.pendingSaveDuration + " TS_toMSecOfGpsRawSaveBuffer: " + this.pendingSaveEndTime
                                    + " TSD_now: " + now + " TS_to_new: " + saveEndTime);
                        }
                        this.pendingSaveDuration = 0L;
                        this.pendingSaveEndTime = 0L;
                        return -6L;
                    }
                    // A later request moves the end and extends the window by at most 10 s per
                    // call and 40 s in total. For example, a pending end of 50000 with 20000 ms
                    // and a new end of 56000 gives 26000 ms ending at 56000. An earlier new end
                    // still replaces the old one and adds nothing.
                    long extension = saveEndTime - this.pendingSaveEndTime;
                    if (extension <= 0L) {
                        extension = 0L;
                    }
                    long cappedExtension = extension >= 10000L ? 10000L : extension;
                    this.pendingSaveEndTime = saveEndTime;
                    this.pendingSaveDuration = cappedExtension + this.pendingSaveDuration;
                    if (this.pendingSaveDuration > 40000L) {
                        this.pendingSaveDuration = 40000L;
                    }
                }
                // The copy happens as soon as now reaches the pending end, even in the same call
                // that opened the window.
                if (now >= this.pendingSaveEndTime && this.pendingSaveEndTime > 0L) {
                    long duration = this.pendingSaveDuration;
                    // When the end time is smaller than the duration, the window is shortened so
                    // that it starts at 0.
                    if (this.pendingSaveEndTime < this.pendingSaveDuration) {
                        duration = this.pendingSaveEndTime;
                        if (duration > 40000L) {
                            duration = 40000L;
                        }
                    }
                    // copyToSaveBuffer may return a negative code; it is passed through and stored
                    // in lastSaveCopied.
                    result = copyToSaveBuffer(this.pendingSaveEndTime, duration);
                    lastSaveEnd = this.pendingSaveEndTime;
                    lastSaveDuration = duration;
                    lastSaveStart = lastSaveEnd - lastSaveDuration;
                    lastSaveCopied = result;
                    if (debugFlag == 1) {
                        saveCallCount++;
                        String s = "[" + saveCallCount + "] called SetCoreGpsSaveTS(TS_to_new: " + saveEndTime
                                + ",  Dur: " + this.pendingSaveDuration + ", ,  TSD_now: " + now + " NumCopiedSamples: "
                                + result + ")-->Saving!!!";
                    }
                    if (debugFlag == 1) {
                        long zonedEnd = (long) adjustToZone(saveEndTime);
                        long pendingDuration = this.pendingSaveDuration;
                        long zonedStart = zonedEnd - pendingDuration;
                        String s = zonedStart + ", " + zonedEnd + ", " + pendingDuration + ", " + result;
                        String s1 = s + ", " + formatTimeAbs(zonedStart);
                        logDebug("g_p_s_save_rd", s1 + ", " + formatTimeAbs(zonedEnd));
                    }
                    // Clearing both fields lets the next request open a fresh window.
                    this.pendingSaveDuration = 0L;
                    this.pendingSaveEndTime = 0L;
                }
                // While the window end is still in the future, -8 replaces any other result.
                if (now < this.pendingSaveEndTime) {
                    result = -8L;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = -7L;
        }
        return result;
    }

    // counts the latest samples that fit within maxDurationMsec, at most maxCount
    public long countSamplesInWindow(long endTime, long maxDurationMsec, long maxCount) {
        // Walks back from the newest sample, adding up delivery-time gaps. It stops at a zero
        // delivery time, at the first fix's delivery time, when the next gap would bring the sum
        // to maxDurationMsec, or when maxCount is reached. It returns 0 on a wrap or a backward
        // gap, and -200 on an exception.
        long count;
        try {
            ensureInitialized();
            int current = this.currentIndex;
            long latestDelivery = deliveryTimes[current];
            long totalMsec = 0L;
            count = 0L;
            for (int step = 0; step < bufferSize; step++) {
                int index = current - step;
                if (index < 0) {
                    index += bufferSize;
                }
                int previous = index - 1;
                if (previous < 0) {
                    previous += bufferSize;
                }
                long delivery = deliveryTimes[index];
                long prevDelivery = deliveryTimes[previous];
                // A predecessor that is not earlier than the newest delivery time means the walk
                // has wrapped round the ring.
                if (latestDelivery <= prevDelivery) {
                    return 0L;
                }
                if (delivery - prevDelivery < 0L) {
                    return 0L;
                }
                if (delivery == 0L || prevDelivery == 0L) {
                    return count;
                }
                if (delivery == firstDeliveryTime) {
                    return count;
                }
                // Three samples in a row with the same delivery time end the walk; a count above 2
                // is then reduced by 2.
                if (delivery == prevDelivery) {
                    if (--previous < 0) {
                        previous += bufferSize;
                    }
                    if (prevDelivery == deliveryTimes[previous]) {
                        if (count > 2L) {
                            count -= 2L;
                            if (count < 0L) {
                                count = 0L;
                            }
                        }
                        return count;
                    }
                }
                long interval = 0L;
                if (delivery > prevDelivery) {
                    interval = delivery - prevDelivery;
                }
                if (totalMsec + interval >= maxDurationMsec) {
                    return count;
                }
                // The count starts at 1 for the newest sample and adds one per accepted gap. With
                // 1000 ms gaps and a 5000 ms limit, four gaps are accepted (a sum of 4000), so the
                // result is 5.
                if (count == 0L) {
                    count = 1L;
                }
                totalMsec += interval;
                count += 1L;
                if (count >= maxCount) {
                    return count;
                }
            }
            return count;
        } catch (Exception e) {
            e.printStackTrace();
            count = -200L;
        }
        return count;
    }

    // copies the latest samples of the ring buffer into the save buffer
    public long copyToSaveBuffer(long endTime, long durationMsec) {
        // Appends the newest count samples, oldest first, at savedWriteIndex and returns the
        // number copied. Otherwise it returns 0 when they do not fit, -100 for no samples, -101
        // for a start slot out of range, -102 for a count that is too large, or -103 on an
        // exception.
        long count;
        try {
            ensureInitialized();
            long writeStart = savedWriteIndex;
            // The window is durationMsec, or endTime when that is smaller, capped at 40000, with
            // at most 50 samples; for example, an end of 30000 with a duration of 40000 uses
            // 30000.
            count = countSamplesInWindow(endTime,
                    endTime < durationMsec ? endTime > 40000L ? 40000L : endTime : durationMsec, 50L);
            if (count <= 0L) {
                count = -100L;
            } else {
                // Example: currentIndex 3 with count 5 gives -1, which wraps to 599, so slots 599,
                // 0, 1, 2 and 3 are copied.
                long startIndex = currentIndex - count + 1L;
                if (startIndex < 0L) {
                    startIndex += (long) bufferSize;
                }
                if (startIndex >= 0L && startIndex < bufferSize) {
                    if (count > 0L && count < bufferSize && count < saveCapacity) {
                        if (savedWriteIndex + count < saveCapacity) {
                            for (int i = 0; i < count; i++) {
                                // These early returns report how many samples were copied so far
                                // once the save buffer is nearly full.
                                if (savedSampleTotal + 1L >= saveCapacity) {
                                    return i;
                                }
                                int source = (int) startIndex + i;
                                if (source >= bufferSize) {
                                    source -= bufferSize;
                                }
                                int target = (int) writeStart + i;
                                if (target >= saveCapacity) {
                                    return i;
                                }
                                savedDeliveryTimes[target] = deliveryTimes[source];
                                savedFixTimes[target] = fixTimes[source];
                                savedSpeeds[target] = speeds[source];
                                savedAccuracies[target] = accuracies[source];
                                savedLatitudes[target] = latitudes[source];
                                savedLongitudes[target] = longitudes[source];
                                target++;
                                savedWriteIndex = target;
                                if (savedWriteIndex >= saveCapacity) {
                                    return i;
                                }
                                // Each copied sample adds its gap to its ring predecessor,
                                // including the first copied sample, whose predecessor is not
                                // copied.
                                int previous = source - 1;
                                if (previous < 0) {
                                    previous += bufferSize;
                                }
                                long delivery = deliveryTimes[source];
                                long prevDelivery = deliveryTimes[previous];
                                if (delivery > prevDelivery) {
                                    savedDuration = delivery - prevDelivery + savedDuration;
                                }
                                savedSampleTotal += 1L;
                            }
                            return count;
                        }
                        count = 0L;
                    } else {
                        count = -102L;
                    }
                } else {
                    count = -101L;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            count = -103L;
        }
        return count;
    }

    /**
     * Rounds half up to the given number of decimals, so 12.3456 with 2 gives 1234.56 → 1235 →
     * 12.35. A decimals value outside 1 to 10 returns the value unchanged.
     */
    public double roundToDecimals(float value, int decimals) {
        double result = value;
        if (decimals > 0 && decimals <= 10) {
            double exponent = decimals;
            try {
                double pow = Math.pow(10.0, exponent);
                result = Math.round(result * pow) / pow;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public long getSavedSampleTotal() {
        return savedSampleTotal;
    }

    public long getSavedDuration() {
        return savedDuration;
    }

    /**
     * An index outside the array returns 0; slots not yet written since initialization also read
     * as 0.
     */
    public long getSavedFixTime(int index) {
        return index >= 0 && index < saveCapacity ? savedFixTimes[index] : 0L;
    }

    /**
     * Index 0 has no predecessor and returns 0.
     */
    public long getSavedFixTimeDelta(int index) {
        return index >= 0 && index < saveCapacity && index != 0 ? savedFixTimes[index] - savedFixTimes[index - 1] : 0L;
    }

    public long getSavedDeliveryTime(int index) {
        return index >= 0 && index < saveCapacity ? savedDeliveryTimes[index] : 0L;
    }

    public long getSavedDeliveryTimeDelta(int index) {
        return index >= 0 && index < saveCapacity && index != 0
                ? savedDeliveryTimes[index] - savedDeliveryTimes[index - 1] : 0L;
    }

    public double getSavedSpeed(int index, int decimals) {
        return index >= 0 && index < saveCapacity ? roundToDecimals(savedSpeeds[index], decimals) : 0.0;
    }

    public int getSavedAccuracy(int index) {
        return index >= 0 && index < saveCapacity ? (int) savedAccuracies[index] : 0;
    }

    /**
     * The latitude is cast to float before rounding, and a float keeps only about seven
     * significant digits, so high decimals may not match the stored double.
     */
    public double getSavedLatitude(int index, int decimals) {
        return index >= 0 && index < saveCapacity ? roundToDecimals((float) savedLatitudes[index], decimals) : 0.0;
    }

    public double getSavedLongitude(int index, int decimals) {
        return index >= 0 && index < saveCapacity ? roundToDecimals((float) savedLongitudes[index], decimals) : 0.0;
    }

    void logDebug(String token, String message) {
        logger.log(token, message);
    }

    /**
     * Builds a description of the failing fields for the debug log: the formatted fix time, the
     * zone-adjusted fix time in parentheses, then each failing field with its value. It returns an
     * empty string when none of its checks fail.
     */
    String describeBadFix(long fixTime, long deliveryTime, float speed, float bearing, float accuracy, double latitude,
            double longitude, float altitude) {
        String retVal = "";
        boolean good = true;
        try {
            String exceptionStr = "";
            if (speed < 0)               { good = false; exceptionStr = " speed=" + speed; }
            if (accuracy < 0 || accuracy > maxAccuracyMeters) { good = false; exceptionStr += " accuracy=" + accuracy; }
            if (latitude == 0 || longitude == 0) { good = false; exceptionStr += " LatLon=" + latitude + " " + longitude; }
            if (fixTime < 0)              { good = false; exceptionStr += " fixTime=" + fixTime; }
            if (deliveryTime < 0)              { good = false; exceptionStr += " DeliveryTime=" + deliveryTime; }
            if (!good) {
                String datetimeStr = formatDateTime(fixTime);
                String tsStr = "" + (fixTime + (long)dCoreGpsZoneTimeOffsetMsec);
                retVal = datetimeStr + " (" + tsStr + ")" + exceptionStr;
            }
        }catch(Exception e){
            retVal = "Invalid = NA???";
        }
        return retVal;
    }

    /**
     * Formats the zone-adjusted time with the GMT+2 zone; a time of 0 or less gives an empty
     * string, and a formatting failure leaves the placeholder text.
     */
    public String formatDateTime(long timeMsec) {
        String dateString = "";
        if (timeMsec > 0) {
            dateString = "Inavlid";
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+2"));
                Date date = new Date((long)timeMsec + (long)dCoreGpsZoneTimeOffsetMsec);
                dateString = dateFormat.format(date);
            } catch (Exception e) {
                // SILENT CATCH
            }
        }
        return dateString;
    }

    /**
     * Same as formatDateTime, but only hours, minutes and seconds.
     */
    public String formatTime(long timeMsec) {
        String timeString = "";
        if (timeMsec > 0) {
            timeString = "Inavlid";
            try {
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
                timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+2"));
                Date date = new Date((long)timeMsec + (long)dCoreGpsZoneTimeOffsetMsec);
                timeString = timeFormat.format(date);
            } catch (Exception e) {
                // SILENT CATCH
            }
        }
        return timeString;
    }

    /**
     * Like formatTime but without adding the zone offset, for times that have already been passed
     * through adjustToZone.
     */
    public String formatTimeAbs(long absTimeMsec) {
        String timeString = "";
        if (absTimeMsec > 0) {
            timeString = "Inavlid";
            try {
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
                timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+2"));
                Date date = new Date((long)absTimeMsec);
                timeString = timeFormat.format(date);
            } catch (Exception e) {
                // SILENT CATCH
            }
        }
        return timeString;
    }
}
