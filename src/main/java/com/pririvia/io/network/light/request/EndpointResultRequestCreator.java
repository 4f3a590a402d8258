package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Raw Parcelable.Creator whose Object-typed overrides only delegate to the typed
 * EndpointResultRequest methods below.
 */
final class EndpointResultRequestCreator implements Parcelable.Creator {
    EndpointResultRequestCreator() {
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        return fromParcel(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return createArray(size);
    }

    public EndpointResultRequest fromParcel(Parcel parcel) {
        return new EndpointResultRequest(parcel);
    }

    /**
     * The array holds size null slots; a negative size throws NegativeArraySizeException.
     */
    public EndpointResultRequest[] createArray(int size) {
        return new EndpointResultRequest[size];
    }
}
