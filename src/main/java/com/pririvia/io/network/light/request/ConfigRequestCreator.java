package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Raw Parcelable.Creator whose Object-typed overrides only delegate to the typed methods below.
 */
final class ConfigRequestCreator implements Parcelable.Creator {
    ConfigRequestCreator() {
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        return fromParcel(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return createArray(size);
    }

    public ConfigRequest fromParcel(Parcel parcel) {
        return new ConfigRequest(parcel);
    }

    /**
     * The array holds size null slots; a negative size throws NegativeArraySizeException.
     */
    public ConfigRequest[] createArray(int size) {
        return new ConfigRequest[size];
    }
}
