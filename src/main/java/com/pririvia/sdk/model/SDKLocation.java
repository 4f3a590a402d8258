package com.pririvia.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Location handed to SDK callers. The parcel layout is latitude, longitude, speed, shared by the
 * Parcel constructor and writeToParcel.
 */
public class SDKLocation implements Parcelable {
    public static final Parcelable.Creator<SDKLocation> CREATOR = new SDKLocationCreator();

    public double latitude;

    public double longitude;

    public double speed;

    public SDKLocation(double latitude, double longitude, double speed) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
    }

    public SDKLocation(Parcel in) {
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.speed = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeDouble(speed);
    }
}
