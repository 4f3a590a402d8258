package com.pririvia.co.trip;

import android.content.Context;

import com.pririvia.app.config.ScoringConfig;
import com.pririvia.co.act.ActivityTracker;
import com.pririvia.co.re.gps.TripScoreCalculator;
import com.pririvia.v3.model.BaseTripData;
import com.pririvia.v3.model.DrvLocation;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Summary of a finished trip, filled by the service from its buffers and read by the report
 * builder. Times are in seconds unless named otherwise; speeds in mph, accuracies in metres.
 */
public class TripSession {

    private GpsTrailRecorder gpsTrail;
    private TripDataSink btSink;
    private BaseTripData.UserRole userRole = BaseTripData.UserRole.driver;
    private HashMap transportFlags;
    private ScoringConfig scoringConfig;
    private ActivityTracker activityTracker;
    private DrvLocation location;
    private int status;

    private int movingSampleCount;
    private float medianSpeed;
    private float maxSpeed;
    private float avgSpeed;
    private int speed0to15;
    private int speed16to35;
    private int speed36to55;
    private int speed56to75;
    private int speed76to1000;
    private int accuracy0to15;
    private int accuracy16to30;
    private int accuracy31to50;
    private int accuracy51to65;
    private int accuracy66to100;
    private int accuracy101to1000;
    private double lastAltitude;
    private double lastLatitude;
    private double lastLongitude;
    private long endTime;
    private float avgAccuracy;
    private int distanceMeters;
    private float goodAccuracyPercent;
    private float poorAccuracyPercent;
    private int highSpeedCount;
    private int sampleCount;
    private int lowSpeedCount;
    private int accuracySampleCount;
    private int accelEventCount;
    private int brakeEventCount;
    private int cornerEventCount;
    private int stopCount;
    private ConcurrentHashMap<String, TripRecorderService.FoundDeviceData> foundDevices;
    private long accelEvents;
    private long brakeEvents;
    private long gyroEvents;
    private long confirmedAccelEvents;
    private long confirmedBrakeEvents;
    private float accuracy;

    public TripSession(Context context, GpsTrailRecorder gpsTrail, TripDataSink btSink) {
        this.gpsTrail = gpsTrail;
        this.btSink = btSink;
    }

    public void setUserRole(BaseTripData.UserRole userRole) {
        this.userRole = userRole;
    }

    public void setTransportFlags(HashMap transportFlags) {
        this.transportFlags = transportFlags;
    }

    public void setScoringConfig(ScoringConfig scoringConfig) {
        this.scoringConfig = scoringConfig;
    }

    public void setActivityTracker(ActivityTracker activityTracker) {
        this.activityTracker = activityTracker;
    }

    public void setLocation(DrvLocation location) {
        this.location = location;
    }

    // the stop reason: 0 forced, 1 by GPS, 2 walking, 3 no driving speed, 5 low battery
    public void setStatus(int status) {
        this.status = status;
    }

    public void setMovingSampleCount(int seconds) {
        movingSampleCount = seconds;
    }

    public void setMedianSpeed(float speed) {
        medianSpeed = speed;
    }

    public void setMaxSpeed(float speed) {
        maxSpeed = speed;
    }

    public void setAvgSpeed(float speed) {
        avgSpeed = speed;
    }

    public void setSpeed0to15(int count) {
        speed0to15 = count;
    }

    public void setSpeed16to35(int count) {
        speed16to35 = count;
    }

    public void setSpeed36to55(int count) {
        speed36to55 = count;
    }

    public void setSpeed56to75(int count) {
        speed56to75 = count;
    }

    public void setSpeed76to1000(int count) {
        speed76to1000 = count;
    }

    public void setAccuracy0to15(int count) {
        accuracy0to15 = count;
    }

    public void setAccuracy16to30(int count) {
        accuracy16to30 = count;
    }

    public void setAccuracy31to50(int count) {
        accuracy31to50 = count;
    }

    public void setAccuracy51to65(int count) {
        accuracy51to65 = count;
    }

    public void setAccuracy66to100(int count) {
        accuracy66to100 = count;
    }

    public void setAccuracy101to1000(int count) {
        accuracy101to1000 = count;
    }

    public void setLastAltitude(double altitude) {
        lastAltitude = altitude;
    }

    public void setLastLatitude(double latitude) {
        lastLatitude = latitude;
    }

    public void setLastLongitude(double longitude) {
        lastLongitude = longitude;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setAvgAccuracy(float accuracy) {
        avgAccuracy = accuracy;
    }

    public void setDistanceMeters(int meters) {
        distanceMeters = meters;
    }

    public void setGoodAccuracyPercent(float percent) {
        goodAccuracyPercent = percent;
    }

    public void setPoorAccuracyPercent(float percent) {
        poorAccuracyPercent = percent;
    }

    public void setHighSpeedCount(int count) {
        highSpeedCount = count;
    }

    public void setSampleCount(int count) {
        sampleCount = count;
    }

    public void setLowSpeedCount(int seconds) {
        lowSpeedCount = seconds;
    }

    public void setAccuracySampleCount(int count) {
        accuracySampleCount = count;
    }

    public void setAccelEventCount(int count) {
        accelEventCount = count;
    }

    public void setBrakeEventCount(int count) {
        brakeEventCount = count;
    }

    public void setCornerEventCount(int count) {
        cornerEventCount = count;
    }

    public void setStopCount(int count) {
        stopCount = count;
    }

    public void setFoundDevices(ConcurrentHashMap<String, TripRecorderService.FoundDeviceData> foundDevices) {
        this.foundDevices = foundDevices;
    }

    public void setAccelEvents(long count) {
        accelEvents = count;
    }

    public void setBrakeEvents(long count) {
        brakeEvents = count;
    }

    public void setGyroEvents(long count) {
        gyroEvents = count;
    }

    public void setConfirmedAccelEvents(long count) {
        confirmedAccelEvents = count;
    }

    public void setConfirmedBrakeEvents(long count) {
        confirmedBrakeEvents = count;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public GpsTrailRecorder getGpsTrail() {
        return gpsTrail;
    }

    public TripDataSink getBluetoothTracker() {
        return btSink;
    }

    public ActivityTracker getActivityTracker() {
        return activityTracker;
    }

    public Map<String, TripRecorderService.FoundDeviceData> getFoundDevices() {
        return foundDevices;
    }

    public DrvLocation getTripDetectionLocation() {
        return location;
    }

    public int getStatus() {
        return status;
    }

    public int getTransportationMode() {
        return BaseTripData.getTransportationModeId(userRole);
    }

    public HashMap getDetectedTransportationMode() {
        return transportFlags;
    }

    public long getEndTime() {
        return endTime;
    }

    // milliseconds from the trail's start to the end time
    public long getDuration() {
        return endTime - gpsTrail.startTime;
    }

    public int getDistanceMeters() {
        return distanceMeters;
    }

    public double getLastLatitude() {
        return lastLatitude;
    }

    public double getLastLongitude() {
        return lastLongitude;
    }

    public double getLastAltitude() {
        return lastAltitude;
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    public long getDrivingTime() {
        return movingSampleCount;
    }

    public long getLowSpeedTime() {
        return lowSpeedCount;
    }

    // gyro-confirmed acceleration, braking and cornering events
    public int getAccelEventCount() {
        return accelEventCount;
    }

    public int getBrakeEventCount() {
        return brakeEventCount;
    }

    public int getCornerEventCount() {
        return cornerEventCount;
    }

    /**
     * Runs of trail fixes above the speeding threshold of the scoring settings.
     */
    public int getSpeedingEventCount() {
        int limit = scoringConfig.getExSpeedGpsThreshold();
        int count = 0;
        boolean speeding = false;
        LinkedList<Double> speeds = gpsTrail.getSpeedsMph();
        for (Double speed : speeds) {
            if (speed > limit) {
                if (!speeding) {
                    count++;
                }
                speeding = true;
            } else {
                speeding = false;
            }
        }
        return count;
    }

    // share of the speed samples above the speeding threshold, in percent
    public float getSpeedingPercent() {
        return sampleCount > 0 ? highSpeedCount * 100.0f / sampleCount : 0.0f;
    }

    // share of the driving time below 15 mph, in percent
    public float getLowSpeedPercent() {
        return movingSampleCount > 0 ? Math.min(lowSpeedCount * 100.0f / movingSampleCount, 100.0f) : 0.0f;
    }

    public int getSpeed0to15Count() {
        return speed0to15;
    }

    public int getSpeed15to35Count() {
        return speed16to35;
    }

    public int getSpeed35to55Count() {
        return speed36to55;
    }

    public int getSpeed55to75Count() {
        return speed56to75;
    }

    public int getSpeed75PlusCount() {
        return speed76to1000;
    }

    public int getSpeedSampleCount() {
        return sampleCount;
    }

    public int getGpsAccuracy0to15Count() {
        return accuracy0to15;
    }

    public int getGpsAccuracy15to30Count() {
        return accuracy16to30;
    }

    public int getGpsAccuracy30to50Count() {
        return accuracy31to50;
    }

    public int getGpsAccuracy50to65Count() {
        return accuracy51to65;
    }

    public int getGpsAccuracy65to100Count() {
        return accuracy66to100;
    }

    public int getGpsAccuracy100PlusCount() {
        return accuracy101to1000;
    }

    public int getGpsSampleCount() {
        return accuracySampleCount;
    }

    public float getAvgGpsAccuracy() {
        return avgAccuracy;
    }

    // shares of the speed samples at 56 mph or more, from 16 to 55 mph, and up to 15 mph
    public float getFastTime() {
        return share(speed56to75 + speed76to1000);
    }

    public float getMediumTime() {
        return share(speed16to35 + speed36to55);
    }

    public float getSlowTime() {
        return share(speed0to15);
    }

    private float share(int count) {
        return sampleCount > 0 ? (float) count / sampleCount : 0.0f;
    }

    public TripScoreCalculator.Params getScoringParams() {
        return new TripScoreCalculator.Params(scoringConfig, getFastTime() >= 0.5f);
    }
}
