package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Raw Parcelable.Creator whose Object-typed overrides only delegate to the typed methods below.
 */
final class TripUpdateRequestCreator implements Parcelable.Creator {
    TripUpdateRequestCreator() {
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        return fromParcel(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return createArray(size);
    }

    public TripUpdateRequest fromParcel(Parcel parcel) {
        return new TripUpdateRequest(parcel);
    }

    /**
     * The array holds size null slots; a negative size throws NegativeArraySizeException.
     */
    public TripUpdateRequest[] createArray(int size) {
        return new TripUpdateRequest[size];
    }
}
