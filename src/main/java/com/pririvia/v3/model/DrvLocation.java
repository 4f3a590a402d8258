package com.pririvia.v3.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

/**
 * Location stored by Gson under lat, lon and alt. The parcel layout is latitude, longitude,
 * altitude, shared by the Parcel constructor and writeToParcel.
 */
public class DrvLocation implements SafeParcelable {
    public static final Parcelable.Creator<DrvLocation> CREATOR = new DrvLocationCreator();

    @SerializedName("alt")
    private double altitude = 0.0;

    @SerializedName("lat")
    private double latitude;

    @SerializedName("lon")
    private double longitude;

    public DrvLocation(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    /**
     * Read order must match writeToParcel.
     */
    public DrvLocation(Parcel in) {
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.altitude = in.readDouble();
    }

    /**
     * LatLng has no altitude, so altitude is 0.
     */
    public DrvLocation(LatLng gLatLng) {
        this.latitude = gLatLng.latitude;
        this.longitude = gLatLng.longitude;
        this.altitude = 0;
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable's marshaled representation
     *
     * @return a bitmask indicating the set of special object types marshalled by the Parcelable.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * True only when all three values are exactly 0. For example, latitude 0 and longitude 0 with
     * altitude 12 is not zero.
     */
    public boolean isZero() {
        return (this.latitude == 0 && this.longitude == 0 && this.altitude == 0);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written. May be 0 or {@link #PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeDouble(this.altitude);
    }

    /**
     * Altitude is dropped.
     */
    public LatLng toLatLng() {
        return new LatLng(this.latitude, this.longitude);
    }
}
