/*
 * Collects one driving trip into an ordered report map, turns it into a trip object at the end,
 * then posts and saves it. startTrip clears the counters and lists and seeds the report with the
 * notifier's name and count, device parameters, driver data and a fake-trip flag, then sets the
 * static tripActive flag. While a trip is active, addEvent and addExSpeedEvent append JSON arrays
 * to events and addLocationSample appends coordinates. endTrip drops events at or after the
 * session end and repeated events, builds a score calculator from the session's scoring
 * parameters, and builds the trip object and summary. It then posts both, serializes the report
 * and stores it under logFileName. reset clears the active state and sends a local broadcast.
 */
package com.pririvia.co.trip;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;

import com.pririvia.app.AppController;
import com.pririvia.app.DeviceUtils;
import com.pririvia.co.de.engine.DirectionsTask.DirectionsResult;
import com.pririvia.v3.model.BaseTripData;
import com.pririvia.v3.model.DrvLocation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lib.json.util.JsonUtil;

public class TripReportBuilder {

    public static final String CLASS_NAME = TripReportBuilder.class.getCanonicalName();
    /**
     * Static, so every instance shares it. startTrip seeds a new report only while it is false,
     * and endTrip returns 0 while it is false. addLocationSample and fillSummary do nothing unless
     * it is true. endTrip, its catch block and reset set it back to false.
     */
    static boolean tripActive = false;

    private Context context;

    /**
     * Pattern for event timestamps: seconds resolution, default locale and time zone.
     * removeEventsSince parses these strings back with the same pattern, and removeDuplicateEvents
     * compares them as text.
     */
    private SimpleDateFormat timestampFormat = new SimpleDateFormat("MM-dd-yyyy,HH:mm:ss");

    private Object lock = new Object();

    /**
     * Set by startTrip and read by buildTripData through getTime, so it must be non-null before
     * endTrip builds the trip.
     */
    Date tripStartTime = null;
    /**
     * Set at the top of endTrip from the session end time, before buildTripData dereferences it.
     */
    Date tripEndTime = null;
    /**
     * Overwritten by fillSummary with the trip object's distance, and then used for the summary's
     * "miles" entry.
     */
    public float distance = 0;
    float avgSpeed = 0f;
    String tripDateString = "";
    /**
     * Null until startTrip runs with a client id set. endTrip passes it to postTrip and uses it as
     * the storage key for the serialized report.
     */
    String logFileName = "";

    boolean enabled = true;

    /**
     * Used by buildTripData to turn session metres into miles: 10000 m becomes 10 km, times .621,
     * giving 6.21 miles.
     */
    float milesPerKilometer = .621f;
    float milesConversion = milesPerKilometer;
    float feetPerMeter = 3.28f;


    /**
     * startTrip zeroes these counters except lowSpeedCount. decrementEventCount lowers the harsh,
     * accel, brake and corner counts but never below zero.
     */
    int harshEventCount = 0;
    int brakeCount = 0;
    int cornerCount = 0;
    int accelCount = 0;
    int exSpeedCount = 0;
    int lowSpeedCount = 0;

    long lastSampleTime = 0;
    float lastSpeed = 0f;

    long lastEventTime = 0;

    int maxEvents = 200;
    int eventIndex = 0;

    /**
     * Insertion-ordered map that becomes the JSON session report. buildTripData declares a local
     * of the same name, so inside it the report is reached through this.tripData.
     */
    Map<String, Object> tripData = new LinkedHashMap<>();
    /**
     * Each entry is a JSONArray with the type name at index 0, the timestamp string at 1 and the
     * severity int at 2. removeEventsSince and removeDuplicateEvents read exactly those positions.
     */
    LinkedList<JSONArray> events = new LinkedList<>();


    LinkedList<String> eventNames = new LinkedList<>();

    /**
     * Flat list holding three strings per fix in lon, lat, alt order. This differs from
     * toLocationList, which uses lat, lon, alt.
     */
    LinkedList<String> speedSamples = new LinkedList<String>(); //long,lat,alt
    LinkedList<Long> timestamps = new LinkedList<Long>();

    /**
     * Cleared by startTrip, filled by fillSummary, and stored in the report under "Debug".
     */
    Map debugData = new LinkedHashMap(); //Debug info stored in session report

    private boolean started = false;

    public boolean recording = false;

    /**
     * The context is kept for the local broadcast sent by reset.
     */
    public TripReportBuilder(Context context) {
        this.context = context;
        logFileName = null;
    }

    public String getLogFileName() {
        return logFileName;
    }

    public void resetLogFileName() {
        logFileName = null;
    }

    /**
     * A new log file name is made from the current time whenever a client id is set, even if a
     * trip is already active. A second call during a trip therefore changes the file name but
     * keeps the collected data.
     */
    public void startTrip(long startTimestamp, boolean isFakeTrip) {
        if (DeviceUtils.isClientIdSet()) {
            logFileName = "session_" + System.currentTimeMillis() + ".txt";
        }

        // Only a start from the inactive state clears the previous trip's events, samples and
        // report entries and writes the new header fields.
        if (!tripActive) {

            harshEventCount = 0;
            brakeCount = 0;
            cornerCount = 0;
            accelCount = 0;
            exSpeedCount = 0;

            tripData.clear();
            events.clear();
            eventNames.clear();

            speedSamples.clear();

            debugData.clear();
            timestamps.clear();

            String formatVersion = AppController.getInstance().getStore().getNotifier().getName();
            int testing = AppController.getInstance().getStore().getNotifier().getCount();
            tripData.put("format_ver", formatVersion);
            tripData.put("testing", testing);

            Map params = DeviceUtils.getCommonParams();
            tripData.put("phoneData", params);
            // The driverData key is left out entirely when the notifier returns null.
            JSONObject driverData = AppController.getInstance().getStore().getNotifier().getTripJson();
            if (driverData != null) {
                tripData.put("driverData", driverData);
            }

            // The fake flag goes into the report as the integer 1 or 0, not a boolean.
            int fakeTrip;
            if (isFakeTrip)
                fakeTrip = 1;
            else
                fakeTrip = 0;

            tripData.put("fake_trip", fakeTrip);

            tripActive = true;

            tripStartTime = new Date(startTimestamp);

            tripDateString = DateFormat.format("MM-dd-yyyy,kk:mm", tripStartTime).toString();
        }
    }

    /**
     * Fixes with a latitude or longitude of exactly zero are dropped, as are all fixes while no
     * trip is active. Any exception is printed and swallowed, so a failed sample is simply
     * skipped.
     */
    void addLocationSample(double lat, double lon, double alt) {

        try {
            if (lat == 0 || lon == 0 || !tripActive) {
                return;
            }
            // Values are rounded to six decimals as doubles and then narrowed to float before
            // being turned into strings.
            float latitude = (float)com.pririvia.co.DeviceUtils.roundToSixDecimals(lat);
            float longitude = (float)com.pririvia.co.DeviceUtils.roundToSixDecimals(lon);
            float altitude = (float)com.pririvia.co.DeviceUtils.roundToSixDecimals(alt);
            // format for gps is lon,lat,alt
            speedSamples.add(String.valueOf(longitude));
            speedSamples.add(String.valueOf(latitude));
            speedSamples.add(String.valueOf(altitude));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the trip object from the session and the computed scores. It filters the GPS trail
     * into kept points and speeds, packs six scores by ScoreIndices ordinal, and has the notifier
     * create the trip. It then writes timing, location, mode and compensation fields into the
     * report. It needs tripStartTime and tripEndTime to be set.
     */
    private BaseTripData buildTripData(DirectionsResult compensationData, TripSession session, com.pririvia.co.re.gps.TripScoreCalculator tripRecord,
                                       boolean requestSent) {
        float distanceMiles = session.getDistanceMeters() / 1000.0f * milesPerKilometer;

        int exSpeedCount = this.exSpeedCount;

        double[] speedArray;

        LinkedList<LinkedList<Double>> array = session.getGpsTrail().getLatLongs();

        // The initial capacity is only a size hint; the lists grow as filterLocations adds points.
        ArrayList<DrvLocation> locations = new ArrayList<DrvLocation>(array.size() / 2);
        ArrayList<Double> speeds = new ArrayList<Double>(array.size() / 2);
        filterLocations(session.getGpsTrail(), locations, speeds);

        // Unboxed in the same order, so speedArray[k] belongs to locations.get(k).
        speedArray = new double[speeds.size()];
        int i = 0;
        for (Double speed:speeds) {
            speedArray[i] = speed.doubleValue();
            i++;
        }

        // One slot per score index filled below; the composite score is passed separately to
        // setScores.
        int[] eventScores = new int[6];
        eventScores[BaseTripData.ScoreIndices.speeding.ordinal()] = (int) tripRecord.getSpeedingScore();
        eventScores[BaseTripData.ScoreIndices.cornering.ordinal()] = tripRecord.getCornerScore();
        eventScores[BaseTripData.ScoreIndices.braking.ordinal()] = tripRecord.getBrakeScore();
        eventScores[BaseTripData.ScoreIndices.acceleration.ordinal()] = tripRecord.getAccelScore();
        eventScores[BaseTripData.ScoreIndices.gas.ordinal()] = tripRecord.getGasScore();
        eventScores[BaseTripData.ScoreIndices.lowspeed.ordinal()] = tripRecord.getLowSpeedScore();
        int composite = tripRecord.getCompositeScore();
        DrvLocation tripDetectionLocation = session.getTripDetectionLocation();
        BaseTripData tripData = AppController.getInstance().getStore().getNotifier().createTrip(tripStartTime.getTime(), tripEndTime.getTime(), distanceMiles, tripDetectionLocation, session.getStatus());
        // The fetched flag is set when a result exists or a request was sent. Values are copied
        // only when the distance is under 7000: a 6500 result sets points, distance and duration,
        // while a 7200 result sets only the flag.
        if (compensationData != null) {
            tripData.setCompensationFetched(true);
            if (compensationData.getDistance() < 7000) { //If compensation data is valid: Fetched and less than max compensable
                tripData.setCompensation(compensationData.getPoints());
                tripData.setCompensationDistance(compensationData.getDistance());
                tripData.setCompensationDuration(compensationData.getDuration());
            }
        } else if (requestSent) {
            tripData.setCompensationFetched(true);
        }

        tripData.setScores(composite, eventScores);
        tripData.fillWithEvents(events);

        // When filtering kept no points, the locations, speeds and detection location stay as
        // createTrip set them.
        if (locations.size() > 0) {
            tripData.setLocations(locations);
            tripData.setSpeeds(speedArray);
            // filterLocations always keeps the trail's first point, so the detection location
            // becomes the first recorded trail point.
            tripData.setTripDetectionLocation(locations.get(0));
        }

        SimpleDateFormat dt = new SimpleDateFormat("MM-dd-yyyy,HH:mm:ss");

        this.tripData.put("transportationMode", session.getTransportationMode());
        this.tripData.put("detectedTransportationMode", session.getDetectedTransportationMode());
        this.tripData.put("walkingData", session.getActivityTracker().walkingsToJson());
        this.tripData.put("activityStats", session.getActivityTracker().countsToJson());
        this.tripData.put("startDT", dt.format(new Date(tripData.getStartTime())));
        this.tripData.put("startDT_TS", tripData.getStartTime());
        this.tripData.put("endDT", dt.format(new Date(tripData.getEndTime())));
        this.tripData.put("endDT_TS", tripData.getEndTime());
        this.tripData.put("detectionDT", dt.format(new Date(tripData.getTripDetectionTime())));
        this.tripData.put("detectionDT_TS", tripData.getTripDetectionTime());

        // With a request sent, the start is the detection location; otherwise it is the previous
        // trip's end location. toLocationList dereferences its argument, so a null location throws
        // and is caught in endTrip.
        if (requestSent) {
            this.tripData.put("startLoc", toLocationList(tripData.getTripDetectionLocation()));
        } else {
            this.tripData.put("startLoc", toLocationList(tripData.getPrevTripEndLocation()));
        }

        this.tripData.put("algoParamVersion", AppController.getInstance().getStore().getConfig().getAlgoId());
        this.tripData.put("detectionLoc", toLocationList(tripData.getTripDetectionLocation()));
        this.tripData.put("endLoc", toLocationList((tripData.getEndLocation())));
        // Same condition as the compensation copy above. Miles are metres divided by 1609.34,
        // formatted with two decimals in US locale, so 5000 m gives "3.11". Otherwise all three
        // keys get the integer 0.
        if (compensationData != null && compensationData.getDistance() < 7000) {
            this.tripData.put("compensationDistance", compensationData.getDistance());
            this.tripData.put("compensationDuration", compensationData.getDuration());
            this.tripData.put("compensationDistanceMiles", String.format(Locale.US, "%.2f", (compensationData.getDistance() / 1609.34f)));
        } else {
            this.tripData.put("compensationDistance", 0);
            this.tripData.put("compensationDuration", 0);
            this.tripData.put("compensationDistanceMiles", 0);
        }

        return tripData;
    }

    /**
     * Copies the session's event counts, times, ratios and every scale, offset, cap, weight and
     * threshold into a new calculator. It then computes each risk, normalizes each risk, and calls
     * the score getters. The compute calls come before the normalize calls. The getter results are
     * discarded here; buildTripData calls the same getters again.
     */
    private com.pririvia.co.re.gps.TripScoreCalculator buildTripRecord(TripSession session) {
        com.pririvia.co.re.gps.TripScoreCalculator record = new com.pririvia.co.re.gps.TripScoreCalculator();
        record.reset();
        record.setDrivingTime(session.getDrivingTime());
        record.setDuration((long) session.getDuration());
        record.setMaxSpeed(session.getMaxSpeed());
        record.setAccelEventCount((long) session.getAccelEventCount());
        record.setBrakeEventCount((long) session.getBrakeEventCount());
        record.setCornerEventCount((long) session.getCornerEventCount());
        record.setSpeedingEventCount((long) session.getSpeedingEventCount());
        record.setLowSpeedTime(session.getLowSpeedTime());
        // Percentages become ratios, so 12.5 becomes 0.125.
        record.setSpeedingRatio(session.getSpeedingPercent() / 100f);
        record.setLowSpeedRatio(session.getLowSpeedPercent() / 100f);
        record.setAccelScale(session.getScoringParams().getAccelScale());
        record.setBrakeScale(session.getScoringParams().getBrakeScale());
        record.setCornerScale(session.getScoringParams().getCornerScale());
        record.setSpeedingScale(session.getScoringParams().getSpeedingScale());
        record.setLowSpeedScale(session.getScoringParams().getLowSpeedScale());
        record.setAccelOffset(session.getScoringParams().getAccelOffset());
        record.setBrakeOffset(session.getScoringParams().getBrakeOffset());
        record.setCornerOffset(session.getScoringParams().getCornerOffset());
        record.setSpeedingOffset(session.getScoringParams().getSpeedingOffset());
        record.setLowSpeedOffset(session.getScoringParams().getLowSpeedOffset());
        record.setAccelCap(session.getScoringParams().getAccelCap());
        record.setBrakeCap(session.getScoringParams().getBrakeCap());
        record.setCornerCap(session.getScoringParams().getCornerCap());
        record.setSpeedingCap(session.getScoringParams().getSpeedingCap());
        record.setLowSpeedCap(session.getScoringParams().getLowSpeedCap());

        float[] accelWeights = session.getScoringParams().getAccelWeights();
        // Copied index by index. The length comes from the parameter array, so the calculator must
        // accept every index the parameters supply.
        for (int j = 0, len = accelWeights.length; j < len; j++) {
            record.setAccelWeight(j, accelWeights[j]);
        }

        float[] accelThresholds = session.getScoringParams().getAccelThresholds();
        for (int j = 0, len = accelThresholds.length; j < len; j++) {
            record.setAccelThreshold(j, accelThresholds[j]);
        }

        float[] brakeWeights = session.getScoringParams().getBrakeWeights();
        for (int j = 0, len = brakeWeights.length; j < len; j++) {
            record.setBrakeWeight(j, brakeWeights[j]);
        }

        float[] brakeThresholds = session.getScoringParams().getBrakeThresholds();
        for (int j = 0, len = brakeThresholds.length; j < len; j++) {
            record.setBrakeThreshold(j, brakeThresholds[j]);
        }

        float[] cornerWeights = session.getScoringParams().getCornerWeights();
        for (int j = 0, len = cornerWeights.length; j < len; j++) {
            record.setCornerWeight(j, cornerWeights[j]);
        }

        float[] cornerThresholds = session.getScoringParams().getCornerThresholds();
        for (int j = 0, len = cornerThresholds.length; j < len; j++) {
            record.setCornerThreshold(j, cornerThresholds[j]);
        }

        float[] speedingWeights = session.getScoringParams().getSpeedingWeights();
        for (int j = 0, len = speedingWeights.length; j < len; j++) {
            record.setSpeedingWeight(j, speedingWeights[j]);
        }

        float[] speedingThresholds = session.getScoringParams().getSpeedingThresholds();
        for (int j = 0, len = speedingThresholds.length; j < len; j++) {
            record.setSpeedingThreshold(j, speedingThresholds[j]);
        }

        float[] lowSpeedWeights = session.getScoringParams().getLowSpeedWeights();
        for (int j = 0, len = lowSpeedWeights.length; j < len; j++) {
            record.setLowSpeedWeight(j, lowSpeedWeights[j]);
        }

        float[] lowSpeedThresholds = session.getScoringParams().getLowSpeedThresholds();
        for (int j = 0, len = lowSpeedThresholds.length; j < len; j++) {
            record.setLowSpeedThreshold(j, lowSpeedThresholds[j]);
        }


        record.computeAccelRisk();
        record.computeBrakeRisk();
        record.computeCornerRisk();
        record.computeSpeedingRisk();
        record.computeLowSpeedRisk();

        record.normalizeAccelRisk();
        record.normalizeBrakeRisk();
        record.normalizeCornerRisk();
        record.normalizeSpeedingRisk();
        record.normalizeLowSpeedRisk();

        record.getAccelScore();
        record.getBrakeScore();
        record.getCornerScore();
        record.getSpeedingScore();
        record.getLowSpeedScore();
        record.getCompositeScore();
        record.getGasScore();

        return record;
    }

    /**
     * Returns lat, lon, alt, each rounded to six decimals, for the report's location keys.
     */
    private LinkedList<Double> toLocationList(DrvLocation tripDetectionLocation) {
        LinkedList<Double> loc = new LinkedList<Double>();
        loc.add(com.pririvia.co.DeviceUtils.roundToSixDecimals(tripDetectionLocation.getLatitude()));
        loc.add(com.pririvia.co.DeviceUtils.roundToSixDecimals(tripDetectionLocation.getLongitude()));
        loc.add(com.pririvia.co.DeviceUtils.roundToSixDecimals(tripDetectionLocation.getAltitude()));
        return loc;
    }

    /**
     * Thins the trail into kept points and their speeds. A point is kept when it is the first,
     * when the speed crosses the upper limit in either direction, when the heading turns more than
     * 15 degrees, or when more than 10 s have passed since the last kept point. The speeds,
     * timestamps and bearings lists must be at least as long as the trail; missing altitudes
     * default to 0.
     */
    private void filterLocations(GpsTrailRecorder recorder, ArrayList<DrvLocation> locations, ArrayList<Double> speeds) {
        LinkedList<LinkedList<Double>> trail = recorder.getLatLongs();
        LinkedList<Integer> altitudes = recorder.getAltitudes();
        List<Long> timestamps = recorder.getTimestamps();
        List<Double> bearings = recorder.getBearings();
        // Despite the variable name, these are per-point speeds in mph, compared below against the
        // configured filter limits.
        LinkedList<Double> accelerations = recorder.getSpeedsMph();
        // Generate gps filter data
        double prevSpeed = 0;
        DrvLocation prevLocation = null;
        int gpsFilterSpeedUpperLimit = AppController.getInstance().getStore().getConfig().getAlgoParams().getGpsFilterSpeedUpperLimit();
        int gpsFilterSpeedLowerLimit = AppController.getInstance().getStore().getConfig().getAlgoParams().getGpsFilterSpeedLowerLimit();
        // time of the last point that was kept
        long lastTimeOut = System.currentTimeMillis();
        // With curHeading starting at 0, the first prevHeading is 0, but the heading delta is only
        // computed from the second point on.
        double curHeading = 0.0;
        double prevHeading = 0.0;
        for (int i = 0; i < trail.size(); i++) {
            double alt = 0;
            if (altitudes.size() > i) {
                alt = altitudes.get(i);
            }
            DrvLocation curLoc = new DrvLocation(trail.get(i).get(0), trail.get(i).get(1), alt);
            double curSpeed = accelerations.get(i);
            long curTimeOut = timestamps.get(i);
            prevHeading = curHeading;
            curHeading = bearings.get(i);
            //Add features for gps speed filter
            boolean speedLimitCross = false;
            // Forcing a crossing on the first point keeps it and skips the lower-limit check for
            // it.
            if (i == 0 || ((prevSpeed >= gpsFilterSpeedUpperLimit) && (curSpeed < gpsFilterSpeedUpperLimit) ||
                    ((prevSpeed < gpsFilterSpeedUpperLimit) && (curSpeed >= gpsFilterSpeedUpperLimit)))) {
                speedLimitCross = true;

            }
            if (!speedLimitCross) {
                // A lower-limit crossing also adds the previous raw point, so both sides of the
                // change are present. Example with a lower limit of 5: prev 3 mph and cur 8 mph
                // adds the previous point (3) and then the current one (8).
                if ((prevSpeed >= gpsFilterSpeedLowerLimit) && (curSpeed < gpsFilterSpeedLowerLimit) ||
                        ((prevSpeed < gpsFilterSpeedLowerLimit) && (curSpeed >= gpsFilterSpeedLowerLimit))) {
                    speedLimitCross = true;
                    if (prevLocation != null) {

                        locations.add(prevLocation);
                        speeds.add(prevSpeed);
                    }
                }
            }

            // The delta wraps around north. For prev 350 and cur 10, max is 350 and min is 10; the
            // gap of 340 exceeds 180, so min becomes 370 and the delta is 20, which keeps the
            // point.
            double headingDelta = 0.0;
            if (i != 0) {
                double max = Math.max(curHeading, prevHeading);
                double min = Math.min(curHeading, prevHeading);
                if (max - min > 180.0) {
                    min += 360.0;
                }
                headingDelta = Math.abs(max - min);
            }
            if (i == 0 || speedLimitCross || headingDelta > 15 ||
                    curTimeOut - lastTimeOut > 10000) {
                locations.add(curLoc);
                speeds.add(curSpeed);
            } else {
                // A dropped point carries the last kept time forward, so the 10 s gap is measured
                // from the last kept point. With steady 2 s fixes after a point kept at 0, the
                // next time-based keep is at 12 s, because 10 s is not greater than 10000 ms.
                curTimeOut = lastTimeOut;
            }
            // prevSpeed and prevLocation track the previous raw point, not the previous kept
            // point.
            prevSpeed = curSpeed;
            prevLocation = curLoc;
            lastTimeOut = curTimeOut;
        }
    }

    /**
     * Runs only while a trip is active, which is why endTrip calls it before clearing tripActive.
     * endTrip passes the five speed-band fractions as conDriving through parkedTime. It writes a
     * Summary map (miles, seconds, speed info, band seconds, scores) and a Debug map into the
     * report. Any exception is printed and leaves the report without the entries not yet written.
     */
    void fillSummary(float fastTime,
                           float medTime,
                           float slowTime,
                           float conDriving,
                           float normalDriving,
                           float casualDriving,
                           float calmDriving,
                           float parkedTime, BaseTripData tripData, TripSession session) {
        if (tripActive) {
            try {
                long duration = 0;

                if (tripEndTime != null && tripStartTime != null) {
                    duration = (tripEndTime.getTime() - tripStartTime.getTime()) / 1000;
                }

                // A missing or non-positive span becomes 1 second.
                if (duration <= 0) {
                    duration = 1;
                }

                // Example: 3725 s gives a seconds part of 5, 62 minutes with a minutes part of 2,
                // and 1 hour, producing "1hour2min".
                long durationSecondsPart = duration % 60;
                long minutes = (long) ((float) duration / 60);
                long durationMinutesPart = minutes % 60;
                long hours = (long) ((float) minutes / 60);
                long durationHoursPart = hours % 60;

                String drivingStatus = "";
                if (durationHoursPart > 0) {
                    drivingStatus += durationHoursPart + "hour";
                }
                if (durationHoursPart > 1) {
                    drivingStatus += "s";
                }
                if (durationMinutesPart > 0) {
                    drivingStatus += durationMinutesPart + "min";
                }

                if (drivingStatus.length() <= 0) {
                }

                int tripDuration = (int) duration;
                if (tripStartTime != null) {
                    String date = DateFormat.format("yyyy-MM-dd", tripStartTime).toString();
                    String startTime = DateFormat.format("hh:mm:ss", tripStartTime).toString();
                }
                if (tripEndTime != null) {
                    String endTime = DateFormat.format("hh:mm:ss", tripEndTime).toString();
                }
                // The reported seconds come from the trip object's millisecond duration, not from
                // the span computed above.
                tripDuration = tripData.getDuration() / 1000;
                this.distance = (float) tripData.getDistance();
                int tripScore = tripData.getDuration();

                Map summary = new LinkedHashMap();
                // Truncates to two decimals: 6.218 becomes 621, which becomes 6.21.
                summary.put("miles", ((long) (100.0 * distance) / 100.0));
                summary.put("seconds", String.valueOf(tripDuration));
                LinkedList speedInfo = new LinkedList();
                speedInfo.add(com.pririvia.co.DeviceUtils.roundToTwoDecimals(fastTime));
                speedInfo.add(com.pririvia.co.DeviceUtils.roundToTwoDecimals(medTime));
                speedInfo.add(com.pririvia.co.DeviceUtils.roundToTwoDecimals(slowTime));
                summary.put("speedInfo", speedInfo);
                Map speedTimes = new LinkedHashMap();
                // Band seconds are duration times fraction, truncated: 600 s with 0.25 gives
                // "150". The keys match the five speed counts used in endTrip.
                speedTimes.put("0-15", String.valueOf((int) (tripDuration * conDriving)));
                speedTimes.put("15-35", String.valueOf((int) (tripDuration * normalDriving)));
                speedTimes.put("35-55", String.valueOf((int) (tripDuration * casualDriving)));
                speedTimes.put("55-75", String.valueOf((int) (tripDuration * calmDriving)));
                speedTimes.put("75+", String.valueOf((int) (tripDuration * parkedTime)));
                summary.put("speedTimes", speedTimes);

                // The trip object adds its own entries to the same summary map.
                tripData.fillSummaryWithSpecificData(summary);

                int exSpeed = tripData.getScores()[BaseTripData.ScoreIndices.speeding.ordinal()];
                int corner = tripData.getScores()[BaseTripData.ScoreIndices.cornering.ordinal()];
                int brake = tripData.getScores()[BaseTripData.ScoreIndices.braking.ordinal()];
                int accel = tripData.getScores()[BaseTripData.ScoreIndices.acceleration.ordinal()];
                int gas = tripData.getScores()[BaseTripData.ScoreIndices.gas.ordinal()];
                int lowSpeed = tripData.getScores()[BaseTripData.ScoreIndices.lowspeed.ordinal()];
                int mainScore = tripData.getMainScore();
                // 30 percent of the main score, truncated: 87 gives 26.
                int insuranceSavings = scaleScore(mainScore);
                int gasSavings = calcGasSavings(gas);

                String compositeScoreStr = Integer.toString(mainScore);
                String exSpeedScoreStr = Integer.toString(exSpeed);
                String cornerScoreStr = Integer.toString(corner);
                String brakeScoreStr = Integer.toString(brake);
                String accelStr = Integer.toString(accel);
                String lowSpeedStr = Integer.toString(lowSpeed);
                String gasSavingssStr = Integer.toString(gasSavings);
                String insuranceSavingsStr = Integer.toString(insuranceSavings);


                Map scores = new LinkedHashMap();
                scores.put("DrivingScore", compositeScoreStr);
                scores.put("GasSavings", gasSavingssStr);
                scores.put("InsuranceSavings", insuranceSavingsStr);
                scores.put("Accel", accelStr);
                scores.put("Brake", brakeScoreStr);
                scores.put("Corner", cornerScoreStr);
                scores.put("ExSpeed", exSpeedScoreStr);
                scores.put("LowSpeed", lowSpeedStr);

                summary.put("scores", scores);
                this.tripData.put("Summary", summary);

                //fill debug data
                long totalGpsSamples = session.getGpsSampleCount();
                // Keeps the percentage divisions below from dividing by zero.
                if (totalGpsSamples <= 0) {
                    totalGpsSamples = 1; //prevent divide by 0
                }
                // Percent of samples per accuracy band, truncated: 45 of 120 is 37.5, stored as
                // "37".
                float gps0to15 = 100.0f * session.getGpsAccuracy0to15Count() / totalGpsSamples;
                float gps15to30 = 100.0f * session.getGpsAccuracy15to30Count() / totalGpsSamples;
                float gps30to50 = 100.0f * session.getGpsAccuracy30to50Count() / totalGpsSamples;
                float gps50to65 = 100.0f * session.getGpsAccuracy50to65Count() / totalGpsSamples;
                float gps65to100 = 100.0f * session.getGpsAccuracy65to100Count() / totalGpsSamples;
                float gps100plus = 100.0f * session.getGpsAccuracy100PlusCount() / totalGpsSamples;
                float avgAccuracy = session.getAvgGpsAccuracy();

                // Average accuracy is multiplied by 3.28 and shown with one decimal, so 10 becomes
                // "32.8".
                debugData.put("AvgGpsAccuracy", String.format(Locale.US, "%.1f", avgAccuracy * 3.28f));
                Map gpsData = new LinkedHashMap();
                gpsData.put("0-15", String.valueOf((int) gps0to15));
                gpsData.put("15-30", String.valueOf((int) gps15to30));
                gpsData.put("30-50", String.valueOf((int) gps30to50));
                gpsData.put("50-65", String.valueOf((int) gps50to65));
                gpsData.put("65-100", String.valueOf((int) gps65to100));
                gpsData.put("100+", String.valueOf((int) gps100plus));

                debugData.put("GpsAccuracies", gpsData);

                // Maps each found device name to its timestamps. A value that is not
                // FoundDeviceData throws ClassCastException, which is caught below.
                Map btData = new HashMap(session.getFoundDevices().size());
                for (String deviceName : session.getFoundDevices().keySet()) {
                    TripRecorderService.FoundDeviceData devData = (TripRecorderService.FoundDeviceData) session.getFoundDevices().get(deviceName);
                    btData.put(deviceName, devData.getTimestamps());
                }
                debugData.put("btScanData", btData);

                this.tripData.put("Debug", debugData);


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scales a gas score to 0..30 savings: 80 gives 24, 150 is capped at 30, and -10 gives -3,
     * which is raised to 0.
     */
    private int calcGasSavings(int gasScore) {
        int savings = Math.min((int) (((float) gasScore / 100.0f) * 30), 30);
        savings = Math.max(savings, 0);
        return savings;
    }

    /**
     * Returns 0 when no trip is active, otherwise the trip start in milliseconds. On an exception
     * it still returns the start captured from tripStartTime and clears tripActive. The steps run
     * in order: set the end time, prune events, store events, build the trip, fill the summary,
     * clear the flag, post, then save.
     */
    public long endTrip(DirectionsResult compensationData, TripSession session, boolean requestSent) {
        if (!tripActive)
            return 0;

        long startTimestamp = tripStartTime.getTime();

        try {

            tripEndTime = new Date(session.getEndTime());

            // The session's last fix is added to the samples, unless its latitude or longitude is
            // zero.
            addLocationSample(session.getLastLatitude(), session.getLastLongitude(), session.getLastAltitude());

            // Events after the end are removed first, so the duplicate pass only scans what
            // remains.
            removeEventsSince(session.getEndTime()); //remove any events that occurred after session end time
            removeDuplicateEvents();

            if (session.getDuration() <= 0) {
            }

            this.avgSpeed = session.getDistanceMeters();


            // Fraction of speed samples in each band. Float division means a zero sample count
            // yields NaN or Infinity instead of throwing.
            float int1 = (float) session.getSpeed0to15Count() / (float) session.getSpeedSampleCount();
            float int2 = (float) session.getSpeed15to35Count() / (float) session.getSpeedSampleCount();
            float int3 = (float) session.getSpeed35to55Count() / (float) session.getSpeedSampleCount();
            float int4 = (float) session.getSpeed55to75Count() / (float) session.getSpeedSampleCount();
            float int5 = (float) session.getSpeed75PlusCount() / (float) session.getSpeedSampleCount();

            float fastTime = session.getFastTime();
            float medTime = session.getMediumTime();
            float slowTime = session.getSlowTime();

            // The events list itself is stored in the report, after both pruning passes.
            tripData.put("events", events);

            if (session.getBluetoothTracker().hasEvents()) {
                tripData.put("bluetooth_events", session.getBluetoothTracker().getEvents());
            }

            // This local shadows the report field. buildTripRecord runs first, as an argument.
            BaseTripData tripData = buildTripData(compensationData, session, buildTripRecord(session),
                    requestSent);

            startTimestamp = tripData.getStartTime();

            fillSummary(fastTime, medTime, slowTime, int1, int2, int3, int4, int5, tripData, session);

            if (session.getGpsSampleCount() <= 0) {
            }

            // Cleared after fillSummary, which needs the flag, and before posting. A failure below
            // this point still leaves the trip inactive.
            tripActive = false;
            int speed0to15Count = session.getSpeed0to15Count();
            int speed75PlusCount = session.getSpeed75PlusCount();
            AppController.getInstance().getStore().getNotifier().postTrip(this.tripData, tripData, context, speed75PlusCount, speed0to15Count,
                    logFileName);
            // The whole report, including the Summary and Debug entries, is serialized after
            // postTrip and saved under logFileName.
            String json = JsonUtil.toJsonString(this.tripData);

            AppController.getInstance().getStore().getStorage().saveSecureString(logFileName, json, false);
            AppController.getInstance().getStore().getStorage().setLastTripDetectionTime(tripData.getTripDetectionTime());
            startTimestamp = tripData.getStartTime();


        } catch (Exception e) {
            e.printStackTrace();
            tripActive = false;
        }
        return startTimestamp;
    }

    /**
     * Clears the active flag, start time, date string and log name. The collections keep their
     * contents until the next startTrip clears them.
     */
    public void reset() {
        TripReportBuilder.tripActive = false;
        tripStartTime = null;
        tripDateString = null;
        logFileName = null;
        sendTripInvalidatedBroadcast();
    }

    private void sendTripInvalidatedBroadcast() {
        // LocalBroadcastManager delivers this intent only to receivers registered in the same app
        // process.
        Intent broadcastIntent = new Intent("com.pririvia.sdk.TRIP_INVALIDATED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    /**
     * Only Accel, Brake and Corner (case-insensitive) change counters. Each lowers the harsh count
     * and its own count, with neither going below zero. Other names such as Turn or ExSpeed leave
     * every counter unchanged.
     */
    public void decrementEventCount(String type, int severity) {
        if (type.equalsIgnoreCase("Accel")) {
            if (harshEventCount > 0) {
                harshEventCount--;
            }

            if (accelCount > 0) {
                accelCount--;
            }
        }

        if (type.equalsIgnoreCase("Brake")) {
            if (harshEventCount > 0) {
                harshEventCount--;
            }

            if (brakeCount > 0) {
                brakeCount--;
            }
        }

        if (type.equalsIgnoreCase("Corner")) {
            if (harshEventCount > 0) {
                harshEventCount--;
            }

            if (cornerCount > 0) {
                cornerCount--;
            }
        }
    }

    /**
     * Walks backwards so removing an entry does not shift the indices still to be visited. Events
     * whose parsed time is at or after ts are removed. An unparseable time gives null and the
     * event stays. Because timestamps have seconds resolution, an event at 12:00:00.900 parses as
     * 12:00:00.000 and survives a ts of 12:00:00.500.
     */
    public void removeEventsSince(long ts) {
        try {
            for (int i = events.size() - 1; i >= 0; i--) {
                JSONArray eventData = events.get(i);
                String type = (String) eventData.get(0);
                String dt = (String) eventData.get(1);
                int severity = (int) eventData.getInt(2);

                Date d = parseDate(dt, "MM-dd-yyyy,HH:mm:ss");
                if (d != null && d.getTime() >= ts) {
                    events.remove(i);
                    decrementEventCount(type, severity);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new formatter on each call and returns null after printing the trace when parsing
     * fails.
     */
    public static Date parseDate(String date, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date d = null;
        try {
            d = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return d;
    }

    /**
     * Keeps the first occurrence of each type and timestamp pair, compared case-insensitively, and
     * removes later copies by scanning from the end down to i+1. Example: Brake t1, Accel t1,
     * Brake t1 loses only the third entry. Each pass reads the current size and stops once i
     * reaches the last entry.
     */
    public void removeDuplicateEvents() {
        try {
            int i = 0;

            int sz = events.size();
            for (i = 0; i < sz; i++) {
                int len = events.size();
                if (i >= len - 1) {
                    return;
                }
                JSONArray eventData = events.get(i);
                String type = (String) eventData.get(0);
                String dt = (String) eventData.get(1);

                for (int j = len - 1; j > i; j--) {
                    JSONArray innereventData = events.get(j);
                    String innerType = (String) innereventData.get(0);
                    String innerdt = (String) innereventData.get(1);
                    int innerSeverity = (int) innereventData.getInt(2);

                    if (dt.equalsIgnoreCase(innerdt) && type.equalsIgnoreCase(innerType)) {
                        events.remove(j);
                        decrementEventCount(innerType, innerSeverity);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Layout: type, time, severity, event speed and limit as truncated ints (64.9 becomes 64),
     * episode id, lat, lon, and the mph speed and limit at six decimals. No counter is changed.
     */
    public void addExSpeedEvent(long timeStamp, float speedValueInt, float speedLimitInt, int severity, long episodeId, double latitude, double longitude, double eventSpeedMph, double speedLimitMph) {
        try {
            JSONArray eventData = new JSONArray();
            eventData.put("ExSpeed");
            eventData.put(timestampFormat.format(new Date(timeStamp)));
            eventData.put(severity);
            eventData.put((int) speedValueInt); // event Speed
            eventData.put((int) speedLimitInt); // speed limit
            eventData.put(episodeId);
            eventData.put(com.pririvia.co.DeviceUtils.roundToSixDecimals(latitude));
            eventData.put(com.pririvia.co.DeviceUtils.roundToSixDecimals(longitude));
            eventData.put(com.pririvia.co.DeviceUtils.roundToSixDecimals(eventSpeedMph));
            eventData.put(com.pririvia.co.DeviceUtils.roundToSixDecimals(speedLimitMph));
            events.add(eventData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Codes 1, 2, 3 and 5 map to Accel, Brake, Corner and Turn; any other code, including 4, is
     * recorded as InvalidPeriod. After severity, the layout is score, truncated speed, altitude,
     * lat, lon and duration.
     */
    public void addEvent(int type, long timeStamp, float speed, float altitude, double latitude, double longitude, double durationMilliseconds, int severity, float score) {

        try {
            JSONArray eventData = new JSONArray();
            String eventName = "InvalidPeriod";

            switch (type) {
                case 1:
                    eventName = "Accel";
                    break;
                case 2:
                    eventName = "Brake";
                    break;
                case 3:
                    eventName = "Corner";
                    break;
                case 5:
                    eventName = "Turn";
                    break;
            }

            eventData.put(eventName);

            eventData.put(timestampFormat.format(new Date(timeStamp)));

            eventData.put(severity);
            eventData.put(com.pririvia.co.DeviceUtils.roundToTwoDecimals(score));
            eventData.put((int) speed);
            eventData.put(altitude);
            eventData.put(com.pririvia.co.DeviceUtils.roundToSixDecimals(latitude));
            eventData.put(com.pririvia.co.DeviceUtils.roundToSixDecimals(longitude));
            eventData.put(com.pririvia.co.DeviceUtils.roundToSixDecimals(durationMilliseconds));
            events.add(eventData);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Truncates 30 percent of the score: 87 gives 26, and 100 gives 30.
     */
    int scaleScore(int compositeScore) {
        float factor = .3f; //scale factor to determine maximum insurance savings
        return (int) (compositeScore * factor);
    }

    /**
     * Returns -1 when no trip has started or after reset.
     */
    public long getTripStartTime() {
        return tripStartTime != null ? tripStartTime.getTime() : -1;
    }
}
