/*
 * Represents one detected driving event, with Gson field names matching the Java names. Instances
 * come either from the full constructor or from the type-only constructor followed by setters, as
 * BaseTripData.fillWithEvents builds them.
 */
package com.pririvia.v3.model;

import com.google.gson.annotations.SerializedName;

public class TripEvent {

    /**
     * fillWithEvents produces only types 1 to 4.
     */
    public static final int EVENT_TYPE_ACCELERATION = 1;

    public static final int EVENT_TYPE_BRAKING = 2;

    public static final int EVENT_TYPE_CORNERING = 3;

    public static final int EVENT_TYPE_HIGH_SPEED = 4;

    public static final int EVENT_TYPE_TURN = 5;

    /**
     * Lower numbers mean higher severity: 1 is high and 3 is low.
     */
    public static final int EVENT_SEVERITY_HIGH = 1;

    public static final int EVENT_SEVERITY_MEDIUM = 2;

    public static final int EVENT_SEVERITY_LOW = 3;


	@SerializedName
	("type")
	private int type;

	@SerializedName
	("timestamp")
	private long timestamp;

	/**
	 * Latitude sits at index 0 and longitude at index 1, as fillWithEvents stores them;
	 * SDKTripEvent reads both indices, so a null or shorter array breaks that conversion.
	 */
	@SerializedName
	("location")
	private double[] location;

	@SerializedName
	("severity")
	private int severity;

	@SerializedName
	("duration")
	private int duration;

	@SerializedName
	("magnitude")
	private double magnitude;

    /**
     * Holds a whole number; fillWithEvents reads it with JSONArray.getInt.
     */
    @SerializedName
    ("speed")
    private int speed;

    /**
     * Leaves location null and all numbers 0 until the setters run.
     */
    public TripEvent(int type) {
        this.type = type;
    }

	public TripEvent(int type, long timestamp, double[] location, int severity, int duration, double magnitude) {
		this.type = type;
		this.timestamp = timestamp;
		this.location = location;
		this.severity = severity;
		this.duration = duration;
		this.magnitude = magnitude;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public double[] getLocation() {
		return location;
	}

	public void setLocation(double[] location) {
		this.location = location;
	}

	public int getSeverity() {
		return severity;
	}

	public void setSeverity(int severity) {
		this.severity = severity;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public double getMagnitude() {
		return magnitude;
	}

	public void setMagnitude(double magnitude) {
		this.magnitude = magnitude;
	}

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }
}
