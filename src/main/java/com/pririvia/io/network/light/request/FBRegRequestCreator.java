package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Raw Parcelable.Creator; both overrides hand off to the typed FBRegRequest methods.
 */
final class FBRegRequestCreator implements Parcelable.Creator {
    FBRegRequestCreator() {
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        return fromParcel(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return createArray(size);
    }

    public FBRegRequest fromParcel(Parcel parcel) {
        return new FBRegRequest(parcel);
    }

    /**
     * The new array starts with all entries null; a negative size throws.
     */
    public FBRegRequest[] createArray(int size) {
        return new FBRegRequest[size];
    }
}
