package com.pririvia.location.geo;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

/**
 * Geofence definition that Gson fills by the SerializedName keys and that is also passed as a
 * Parcelable. toGeofence turns it into a Play services Geofence.
 */
public class GWrapper implements Parcelable {

    public final static Creator<GWrapper> CREATOR = new GeofenceCreator();

    @SerializedName("id")
    private String id;
    @SerializedName("longitude")
    private double longitude;
    @SerializedName("latitude")
    private double latitude;
    @SerializedName("radius")
    private float radius;
    @SerializedName("expiration")
    private long expiration;
    @SerializedName("transition")
    private int transition;

    /**
     * Gson skips transient fields by default. This field is not parceled either, and getPoint
     * rebuilds it from latitude and longitude.
     */
    @SerializedName("point")
    private transient LatLng point;

    /**
     * No-argument constructor that Gson can use when building instances from JSON.
     */
    private GWrapper() {

    }

    /**
     * Longitude comes before latitude in this parameter list.
     */
    public GWrapper(String id, double longitude, double latitude,
                    float radius, long expiration, int transition) {
        this.id = id;
        this.longitude = longitude;
        this.latitude = latitude;
        this.radius = radius;
        this.expiration = expiration;
        this.transition = transition;
    }

    /**
     * The read order is id, latitude, longitude, radius, expiration, transition. It must match
     * writeToParcel exactly, and latitude precedes longitude here, unlike the constructor.
     */
    public GWrapper(Parcel source) {
        this.id = source.readString();
        this.latitude = source.readDouble();
        this.longitude = source.readDouble();
        this.radius = source.readFloat();
        this.expiration = source.readLong();
        this.transition = source.readInt();
    }

    /**
     * Built once and cached. There are no setters, so the coordinates cannot drift from the cached
     * point.
     */
    public LatLng getPoint() {
        if (point == null) {
            point = new LatLng(latitude, longitude);
        }
        return point;
    }

    public String getId() {
        return id;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public float getRadius() {
        return radius;
    }

    public long getExpiration() {
        return expiration;
    }

    public int getTransition() {
        return transition;
    }

    /**
     * Expiration is given as a duration, radius is in meters, and transition is used as the
     * transition-type mask.
     */
    public Geofence toGeofence() {
        return new Geofence.Builder()
                .setTransitionTypes(getTransition())
                .setCircularRegion(
                        latitude,
                        longitude,
                        radius
                )
                .setExpirationDuration(expiration)
                .setRequestId(id)
                .build();
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public boolean equals(Object geo) {
        if (geo instanceof GWrapper) {
            if (((GWrapper) geo).getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeFloat(this.radius);
        dest.writeLong(this.expiration);
        dest.writeInt(this.transition);
    }
}
