package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Raw Parcelable.Creator; both overrides hand off to the typed BRequest methods.
 */
final class BRequestCreator implements Parcelable.Creator {
    BRequestCreator() {
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        return fromParcel(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return createArray(size);
    }

    public BRequest fromParcel(Parcel parcel) {
        return new BRequest(parcel);
    }

    /**
     * The new array starts with all entries null; a negative size throws.
     */
    public BRequest[] createArray(int size) {
        return new BRequest[size];
    }
}
