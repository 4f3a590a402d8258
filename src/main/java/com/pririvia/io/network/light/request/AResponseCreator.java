package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Raw Parcelable.Creator; both overrides hand off to the typed AResponse methods.
 */
final class AResponseCreator implements Parcelable.Creator {
    AResponseCreator() {
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        return fromParcel(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return createArray(size);
    }

    public AResponse fromParcel(Parcel parcel) {
        return new AResponse(parcel);
    }

    /**
     * The new array starts with all entries null; a negative size throws.
     */
    public AResponse[] createArray(int size) {
        return new AResponse[size];
    }
}
