package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Raw Parcelable.Creator; both overrides hand off to the typed ARequest methods.
 */
final class ARequestCreator implements Parcelable.Creator {
    ARequestCreator() {
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        return fromParcel(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return createArray(size);
    }

    public ARequest fromParcel(Parcel parcel) {
        return new ARequest(parcel);
    }

    /**
     * The new array starts with all entries null; a negative size throws.
     */
    public ARequest[] createArray(int size) {
        return new ARequest[size];
    }
}
