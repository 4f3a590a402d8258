/*
 * Parcelable copy of a TripEvent's type, severity, duration, timestamp and magnitude, plus an
 * SDKLocation built from the event's coordinates and speed. The Parcel constructor reads fields in
 * the order writeToParcel writes them, so the two must change together.
 */
package com.pririvia.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pririvia.v3.model.TripEvent;

public class SDKTripEvent implements Parcelable {

    public static final Parcelable.Creator<SDKTripEvent> CREATOR = new SDKTripEventCreator();

    private int type;

    private int severity;

    private int duration;

    private long timestamp;

    private double magnitude;

    private SDKLocation location;

    /**
     * The event's location array must be non-null with entries at index 0 and 1, as fillWithEvents
     * sets them; otherwise this constructor throws.
     */
    public SDKTripEvent(TripEvent event) {

        type = event.getType();
        timestamp = event.getTimestamp();
        severity = event.getSeverity();
        duration = event.getDuration();
        magnitude = event.getMagnitude();
        location = new SDKLocation(event.getLocation()[0], event.getLocation()[1], event.getSpeed());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public SDKTripEvent(Parcel in) {
        type = in.readInt();
        severity = in.readInt();
        duration = in.readInt();
        timestamp = in.readLong();
        magnitude = in.readDouble();
        location = in.readParcelable(SDKLocation.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(type);
        out.writeInt(severity);
        out.writeInt(duration);
        out.writeLong(timestamp);
        out.writeDouble(magnitude);
        out.writeParcelable(location, flags);
    }
}
