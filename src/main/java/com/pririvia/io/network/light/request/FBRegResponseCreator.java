package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Raw Parcelable.Creator whose Object-typed overrides only delegate to the typed methods below.
 */
final class FBRegResponseCreator implements Parcelable.Creator {
    FBRegResponseCreator() {
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        return fromParcel(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return createArray(size);
    }

    public FBRegResponse fromParcel(Parcel parcel) {
        return new FBRegResponse(parcel);
    }

    /**
     * The array holds size null slots; a negative size throws NegativeArraySizeException.
     */
    public FBRegResponse[] createArray(int size) {
        return new FBRegResponse[size];
    }
}
