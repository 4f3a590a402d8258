package com.pririvia.location.geo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel creator for GWrapper. Its Parcel constructor holds the read order that mirrors
 * writeToParcel.
 */
final class GeofenceCreator implements Parcelable.Creator<GWrapper> {
    @Override
    public GWrapper createFromParcel(Parcel in) {
        return createWrapper(in);
    }

    @Override
    public GWrapper[] newArray(int size) {
        return createArray(size);
    }

    public GWrapper createWrapper(Parcel source) {
        return new GWrapper(source);
    }

    public GWrapper[] createArray(int size) {
        return new GWrapper[size];
    }
}
