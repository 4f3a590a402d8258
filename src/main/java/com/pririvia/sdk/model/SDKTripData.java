/*
 * Carries one trip's times, distance, scores, events and route points across a Parcel, in the form
 * produced by BaseTripData.toSDKObject. writeToParcel and the Parcel constructor must handle the
 * fields in exactly the same order and with the same types, because a Parcel holds no field names.
 * Adding or moving a field in one without the other shifts every later read. Nested events and
 * locations are written as Parcelables and read back with the SDKTripEvent and SDKLocation class
 * loaders.
 */
package com.pririvia.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class SDKTripData implements Parcelable {
    
    /**
     * toSDKObject fills both this field and detectionTimestamp from the same trip detection time.
     */
    public long tripDetectionTime;

    public int duration;

    public long startTime;

    public long endTime;

    public long detectionTimestamp;

    public double distance;
    
    public int mainScore; 

    /**
     * Holds one score per BaseTripData.ScoreIndices ordinal, copied from the trip's array in
     * toSDKObject.
     */
    public int[] scores;

    /**
     * Set by BaseTripData.getTransportationModeId, so the value is 0 to 7 or 15.
     */
    public int transportationModeId;
    
    public ArrayList<SDKTripEvent> events;

    public ArrayList<SDKLocation> locations;
    
    /**
     * Compensation points carry only coordinates; toSDKObject passes 0 as the third SDKLocation
     * argument for each.
     */
    public ArrayList<SDKLocation> compensation;

    public SDKLocation prevTripEndLocation;

    public SDKLocation endLocation;
    
    public SDKLocation tripDetectionLocation;
    
    public int compensationDuration;  // seconds
    
    public float compensationDistance;  // meters
    
    public int speedingThreshold;

    /**
     * Raw-typed creator that delegates to the Parcel constructor below.
     */
    public static final Parcelable.Creator<SDKTripData> CREATOR = new SDKTripDataCreator();

    public SDKTripData() {
    }

    public SDKTripData(Parcel in) {
        tripDetectionTime = in.readLong();
        duration = in.readInt();
        startTime = in.readLong();
        endTime = in.readLong();
        detectionTimestamp = in.readLong();
        distance = in.readDouble();
        mainScore = in.readInt();
        // createIntArray sizes the array from the written length, so the scores read back as
        // written, whatever their count, and a null array reads back as null.
        scores = in.createIntArray();
        transportationModeId = in.readInt();
        // Each list is created first because readList appends the parceled items into the list it
        // is given.
        events = new ArrayList<SDKTripEvent>();
        in.readList(events, SDKTripEvent.class.getClassLoader());
        locations = new ArrayList<SDKLocation>();
        in.readList(locations, SDKLocation.class.getClassLoader());
        compensation = new ArrayList<SDKLocation>();
        in.readList(compensation, SDKLocation.class.getClassLoader());
        prevTripEndLocation = in.readParcelable(SDKLocation.class.getClassLoader());
        endLocation = in.readParcelable(SDKLocation.class.getClassLoader());
        tripDetectionLocation = in.readParcelable(SDKLocation.class.getClassLoader());
        compensationDuration = in.readInt();
        compensationDistance = in.readFloat();
        speedingThreshold = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(tripDetectionTime);
        out.writeInt(duration);
        out.writeLong(startTime);
        out.writeLong(endTime);
        out.writeLong(detectionTimestamp);
        out.writeDouble(distance);
        out.writeInt(mainScore);
        out.writeIntArray(scores);
        out.writeInt(transportationModeId);
        out.writeList(events);
        out.writeList(locations);
        out.writeList(compensation);
        out.writeParcelable(prevTripEndLocation, flags);
        out.writeParcelable(endLocation, flags);
        out.writeParcelable(tripDetectionLocation, flags);
        out.writeInt(compensationDuration);
        out.writeFloat(compensationDistance);
        out.writeInt(speedingThreshold);
    }


}
