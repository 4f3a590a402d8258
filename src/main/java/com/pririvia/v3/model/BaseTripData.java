/*
 * Models one recorded trip: its timing, distance, route points, events grouped by type, scores and
 * transport role, with short Gson names on its fields. The public constructors fix duration from
 * start and end, create an empty events map and derive the date strings. fillWithEvents,
 * setScores, setLocations and the compensation setters then fill the trip in. The compensation
 * setters extend duration and distance and move startTime back, so the formatted strings and
 * buildHistoryData follow the adjusted start. toSDKObject copies everything into a Parcelable
 * SDKTripData and needs scores, locations, speeds and the three location getters to be non-null.
 */
package com.pririvia.v3.model;

import com.pririvia.co.DeviceUtils;
import com.pririvia.sdk.model.SDKLocation;
import com.pririvia.sdk.model.SDKTripData;
import com.pririvia.sdk.model.SDKTripEvent;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class BaseTripData {

    /**
     * Equals the number of ScoreIndices values, which is six; setScores requires exactly this many
     * scores.
     */
    public final static int INDICES_SIZE = ScoreIndices.values().length;

    /**
     * isCompensationFetched also reports true whenever a compensation list is set, even if this
     * flag is false.
     */
    @SerializedName
            ("cof")
    protected boolean compensationFetched = false;

    /**
     * Why the trip ended, one of the END_REASON_ constants.
     */
    @SerializedName
            ("eres")
    private int endReason;

    /**
     * Whether the user flagged this trip.
     */
    @SerializedName
            ("flu")
    private boolean flaggedByUser;

    public enum UserRole {
        driver, bus, train, taxi, airplain, other_vehicle, bicycle, boat, passenger
    }

    /**
     * date and formattedStartTime are derived from startTime by generateFormattedTimesAndDate and
     * are refreshed when compensation moves the start.
     */
    @SerializedName
            ("da")
    protected String date;

    @SerializedName
            ("fda")
    protected String formattedStartTime;

    /**
     * Uses the same unit as startTime and endTime, which is milliseconds because
     * generateFormattedTimesAndDate treats startTime as epoch milliseconds; the public
     * constructors set it to at least 1.
     */
    @SerializedName
            ("dur")
    protected int duration;

    @SerializedName
            ("stt")
    protected long startTime;

    @SerializedName
            ("et")
    protected long endTime;

    @SerializedName
            ("di")
    protected double distance;

    @SerializedName
            ("lc")
    protected ArrayList<DrvLocation> locations;


    @SerializedName
            ("ms")
    protected int mainScore;

    @SerializedName
            ("ss")
    protected int[] scores;

    @SerializedName
            ("ro")
    protected UserRole role;

    @SerializedName
            ("tdl")
    protected DrvLocation tripDetectionLocation;

    @SerializedName
            ("pte")
    protected DrvLocation prevTripEndLocation;

    @SerializedName
            ("enl")
    protected DrvLocation endLocation;

    @SerializedName
            ("tdt")
    protected long tripDetectionTime;

    @SerializedName
            ("cdu")
    protected long compensationDuration;  // seconds

    @SerializedName
            ("cdi")
    protected float compensationDistance;  // meters

    @SerializedName
            ("isr")
    protected boolean isRead;

    /**
     * Keyed by TripEvent type, with each list holding that type's events in insertion order.
     */
    @SerializedName
            ("evs")
    protected HashMap<Integer, ArrayList<TripEvent>> events;

    @SerializedName
            ("co")
    protected ArrayList<LatLng> compensation;

    /**
     * Runs parallel to locations: toSDKObject reads speeds[i] for locations.get(i).
     */
    @SerializedName
            ("sps")
    protected double[] speeds;

    @SerializedName
            ("sptr")
    protected int speedingThreshold;


    /**
     * Sets only the role and leaves events, locations and scores null, so fillWithEvents and
     * toSDKObject need those set first.
     */
    private BaseTripData() {
        this.role = UserRole.driver;
    }

    /**
     * Example: start 1,000,000 and end 1,600,000 give duration 600,000, while equal times or an
     * end before the start give 1. tripDetectionTime starts equal to startTime and is not moved by
     * compensation.
     */
    public BaseTripData(long startTime, long endTime, double distanceBytes, DrvLocation prevTripLastLocation, int speedingThreshold) {
        this.duration = (int) (endTime - startTime);
        this.duration = Math.max(1, this.duration); //Make sure we dont get 0 (this.duration > 0)
        this.startTime = startTime;
        this.tripDetectionTime = startTime;
        this.endTime = endTime;
        this.distance = distanceBytes;
        this.prevTripEndLocation = prevTripLastLocation;
        generateFormattedTimesAndDate();
        this.isRead = false;
        this.events = new HashMap<>();
        this.speedingThreshold = speedingThreshold;
        this.role = UserRole.driver;
    }

    /**
     * Runs the five-argument constructor first, then records endReason.
     */
    public BaseTripData(long startTime, long endTime, double distanceMeters, DrvLocation prevTripLastLocation, int speedingThreshold, int endReason) {
        this(startTime, endTime, distanceMeters, prevTripLastLocation, speedingThreshold);
        this.endReason = endReason;
    }

    /**
     * Scores are indexed by ScoreIndices ordinal.
     */
    public void setScores(int mainScore, int[] scores) {
        // A null array throws NullPointerException here rather than IllegalArgumentException. The
        // array is kept by reference, so later changes made by the caller show through.
        if (scores.length != INDICES_SIZE) {
            throw new java.lang.IllegalArgumentException("given score count is " + scores.length
                    + ", while required " + INDICES_SIZE);
        }
        for (int i = 0; i < scores.length; i++) {
        }
        this.mainScore = mainScore;
        this.scores = scores;
    }

    /**
     * Turns raw event rows into TripEvents grouped by type in this.events, which must be non-null.
     * Timestamps are parsed in the default time zone. A row whose timestamp does not parse keeps
     * timestamp 0 and is still added. A JSONException, such as a missing index or a non-numeric
     * value, ends the whole loop but keeps the events already added.
     */
    public void fillWithEvents(LinkedList<JSONArray> events) {
        try {
            TripEvent event;

            // smt like: 06-29-2014,11:10:42
            SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy,HH:mm:ss");

            // event structure: type, ts, severity, magnitude, speed, duration, lat, lon

            for (JSONArray possibleEvent : events) {
                String type = possibleEvent.getString(0);

                // create TripEvent of corresponding type
                if (type.equals("Accel")) {
                    event = new TripEvent(1);
                } else if (type.equals("Corner")) {
                    event = new TripEvent(3);
                } else if (type.equals("ExSpeed")) {
                    event = new TripEvent(4);
                } else if (type.equals("Brake")) {
                    event = new TripEvent(2);
                } else {
                    continue;
                }

                try {
                    event.setTimestamp(df.parse(possibleEvent.getString(1)).getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                event.setSeverity(possibleEvent.getInt(2));
                event.setSpeed(possibleEvent.getInt(4));
                event.setLocation(new double[]{possibleEvent.getDouble(6), possibleEvent.getDouble(7)});

                // High-speed events keep magnitude 0; every other type takes its magnitude from
                // index 3.
                if(event.getType() != TripEvent.EVENT_TYPE_HIGH_SPEED) {
                    event.setMagnitude(possibleEvent.getDouble(3));
                }

                // The list for a type is created on that type's first event, so each list created
                // here holds at least one event.
                ArrayList<TripEvent> v2Events = this.events.get(event.getType());

                if(v2Events == null) {
                    v2Events = new ArrayList<>();
                    this.events.put(event.getType(), v2Events);
                }

                v2Events.add(event);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public DrvLocation getEndLocation() {
        // Falls back lazily to the last route point and caches it in endLocation; with no
        // locations and no end set, it returns null.
        if (endLocation == null && locations != null && locations.size() > 0) {
            endLocation = locations.get(locations.size() - 1);
        }
        return endLocation;
    }

    public DrvLocation getTripDetectionLocation() {
        // Follows the same lazy rule as getEndLocation, but uses the first route point.
        if (tripDetectionLocation == null && locations != null && locations.size() > 0) {
            tripDetectionLocation = locations.get(0);
        }
        return tripDetectionLocation;
    }

    public long getTripDetectionTime() {
        return tripDetectionTime;
    }

    /**
     * Adds the compensation seconds as milliseconds and moves startTime back by the new duration.
     * Example: duration 600,000 and endTime 1,600,000 with 120 seconds give duration 720,000 and
     * startTime 880,000. Each call adds again, so calling twice counts the compensation twice.
     */
    public void setCompensationDuration(long duration) {
        this.compensationDuration = duration;
        this.duration += ((long) 1000) * compensationDuration;
        this.startTime = this.endTime - this.duration;
        generateFormattedTimesAndDate();
    }

    public void setCompensationDistance(float distance) {
        this.compensationDistance = distance;
        // Divides the compensation meters by 1609.34, the meters in a mile, before adding, so
        // 3218.68 meters adds 2.0; each call adds again.
        this.distance += (double) (distance / 1609.34F);
    }

    public DrvLocation getPrevTripEndLocation() {
        // Returns the stored tripDetectionLocation field, not the lazy first-point value from
        // getTripDetectionLocation, so the result can still be null.
        if (prevTripEndLocation == null) {
            return tripDetectionLocation;
        }
        return prevTripEndLocation;
    }

    public List<LatLng> getCompensation() {
        return compensation;
    }

    public void setCompensation(ArrayList<LatLng> compensation) {
        this.compensation = compensation;
    }

    public int getDuration() {
        return duration;
    }

    public String getDate() {
        return this.date;
    }

    public String getFormattedStartTime() {
        return formattedStartTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public double getDistance() {
        return distance;
    }

    public int getMainScore() {
        return mainScore;
    }

    public int[] getScores() {
        return scores;
    }

    /* if the trip was read by the user */
    public boolean isRead() {
        return isRead;
    }

    /* is the trip read by the user */
    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public HashMap<Integer, ArrayList<TripEvent>> getEvents() {
        return events;
    }

    public void setLocations(ArrayList<DrvLocation> locations) {
        // Unlike getEndLocation, this replaces any end location already set with the last point; a
        // null or empty list leaves it unchanged.
        this.locations = locations;
        if (locations != null && locations.size() > 0) {
            endLocation = locations.get(locations.size() - 1);
        }
    }

    public void setSpeeds(double[] speeds) {
        this.speeds = speeds;
    }

    public void setTripDetectionLocation(DrvLocation tripDetectionLocation) {
        this.tripDetectionLocation = tripDetectionLocation;
    }

    public void setEvents(HashMap<Integer, ArrayList<TripEvent>> events) {
        this.events = events;
    }

    public ArrayList<DrvLocation> getLocations() {
        return locations;
    }

    /**
     * Uses the current startTime, duration and distance, so any compensation set earlier is
     * included.
     */
    public DetectionEvent buildHistoryData() {
        return new DetectionEvent(mainScore, tripDetectionTime, startTime, duration, distance);
    }

    public enum ScoreIndices {
        acceleration,
        braking,
        cornering,
        speeding,
        gas,
        lowspeed,
    }


    public void fillSummaryWithSpecificData(Map summaryData) {
    }

    /**
     * Formats in Locale.US and the default time zone, with the date as MM-dd-yyyy and the start
     * time in 12-hour form, such as 02:05 PM.
     */
    protected void generateFormattedTimesAndDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
        Date startTimeDate = new Date(this.startTime);
        this.date = dateFormat.format(startTimeDate);
        dateFormat = new SimpleDateFormat("hh:mm a", Locale.US);
        this.formattedStartTime = dateFormat.format(startTimeDate);
    }

    public int getEndReason() {
        return endReason;
    }

    public boolean isCompensationFetched() {
        return compensationFetched || compensation != null;
    }

    public void setCompensationFetched(boolean compensationFetched) {
        this.compensationFetched = compensationFetched;
    }

    public double[] getSpeeds() {
        return speeds;
    }

    public long getCompensationDuration() {
        return compensationDuration;
    }

    public float getCompensationDistance() {
        return compensationDistance;
    }

    public int getSpeedingThreshold() {
        return speedingThreshold;
    }

    /**
     * Requires non-null scores and locations, a speeds array at least as long as locations, and
     * non-null results from the three location getters; otherwise it throws. Events are flattened
     * in the events map's key iteration order.
     */
    public SDKTripData toSDKObject() {
        SDKTripData data = new SDKTripData();
        data.tripDetectionTime = tripDetectionTime;
        data.speedingThreshold = speedingThreshold;
        data.transportationModeId = BaseTripData.getTransportationModeId(this.role);
        data.startTime = getStartTime();
        data.endTime = getEndTime();
        data.detectionTimestamp = getTripDetectionTime();
        // Needs prevTripEndLocation or tripDetectionLocation set before this call, because the
        // lazy first-point fallback in getTripDetectionLocation has not yet run at this step.
        data.prevTripEndLocation = new SDKLocation(getPrevTripEndLocation().getLatitude(), getPrevTripEndLocation().getLongitude(), 0);
        data.tripDetectionLocation = new SDKLocation(getTripDetectionLocation().getLatitude(), getTripDetectionLocation().getLongitude(), 0);
        data.endLocation = new SDKLocation(getEndLocation().getLatitude(), getEndLocation().getLongitude(), 0);
        data.compensationDistance = getCompensationDistance();
        data.compensationDuration = (int) getCompensationDuration();
        data.duration = getDuration();
        // Distance passes through DeviceUtils.roundToTwoDecimals and is cast back to double.
        data.distance = (double) DeviceUtils.roundToTwoDecimals(getDistance());
        data.mainScore = getMainScore();
        List<LatLng> compensation = getCompensation();
        data.compensation = new ArrayList<>();
        if (compensation != null) {
            for (LatLng gLatLng : compensation) {
                data.compensation.add(new SDKLocation(gLatLng.latitude, gLatLng.longitude, 0));
            }
        }

        data.events = new ArrayList<>();
        if (getEvents() != null && !getEvents().isEmpty()) {
            for (int eventType : getEvents().keySet()) {
                List<TripEvent> events = getEvents().get(eventType);
                if (events != null) {
                    for (TripEvent e : events) {
                        data.events.add(new SDKTripEvent(e));
                    }
                }
            }
        }

        // Copied so that later changes to this trip's scores array do not reach the SDK object.
        data.scores = new int[getScores().length];
        System.arraycopy(getScores(), 0, data.scores, 0, getScores().length);

        int locationsSize = getLocations().size();
        data.locations = new ArrayList<SDKLocation>(locationsSize);

        for (int i = 0; i < locationsSize; i++) {
            DrvLocation location = locations.get(i);
            // The third SDKLocation argument takes speeds[i] here, while the other locations built
            // above pass 0.
            data.locations.add(new SDKLocation(location.getLatitude(), location.getLongitude(), this.speeds[i]));
        }

        return data;
    }

    /**
     * Inverse of getTransportationModeId for ids 0 to 7 and 15; any other id, such as 9, maps to
     * driver.
     */
    public static UserRole getRoleByTransportationModeId(int transportationModeId) {
        switch (transportationModeId) {
            case 0:
                return UserRole.driver;

            case 1:
                return UserRole.bus;

            case 2:
                return UserRole.train;

            case 3:
                return UserRole.taxi;

            case 4:
                return UserRole.airplain;

            case 5:
                return UserRole.boat;

            case 6:
                return UserRole.bicycle;

            case 7:
                return UserRole.passenger;

            case 15:
                return UserRole.other_vehicle;

            default:
                return UserRole.driver;
        }
    }

    /**
     * A null role throws NullPointerException at the switch.
     */
    public static int getTransportationModeId(UserRole role) {

        switch (role) {
            case driver:
                return 0;

            case bus:
                return 1;

            case train:
                return 2;

            case taxi:
                return 3;

            case airplain:
                return 4;

            case boat:
                return 5;

            case bicycle:
                return 6;

            case passenger:
                return 7;

            case other_vehicle:
                return 15;

            default:
                return 0;
        }
    }

    /**
     * Uses the same id mapping as getRoleByTransportationModeId, but an unknown id such as 9
     * leaves the current role unchanged instead of setting driver.
     */
    public void setRole(int transportationModeId) {
        switch (transportationModeId) {
            case 0:
                this.role = UserRole.driver;
                break;

            case 1:
                this.role = UserRole.bus;
                break;

            case 2:
                this.role = UserRole.train;
                break;

            case 3:
                this.role = UserRole.taxi;
                break;

            case 4:
                this.role = UserRole.airplain;
                break;

            case 5:
                this.role = UserRole.boat;
                break;

            case 6:
                this.role = UserRole.bicycle;
                break;

            case 7:
                this.role = UserRole.passenger;
                break;

            case 15:
                this.role = UserRole.other_vehicle;
                break;
        }
    }

    public boolean isFlaggedByUser() {
        return flaggedByUser;
    }

    public void setFlaggedByUser(boolean flaggedByUser) {
        this.flaggedByUser = flaggedByUser;
    }

    public void setRole(UserRole role) {
        this.role = role;
    }

    public UserRole getRole() {
        // A role set to null through setRole(UserRole) reads back as driver.
        return this.role == null ? UserRole.driver : this.role;
    }


    /**
     * Stored through the six-argument constructor and returned by getEndReason.
     */
    public static final int END_REASON_UNDEFINED = 0;
    public static final int END_REASON_GPS = 1;
    public static final int END_REASON_WALKING = 2;
    public static final int END_REASON_NO_SPEED = 3;
    public static final int END_REASON_LOW_BATTERY = 5;
}
