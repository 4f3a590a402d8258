package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Raw Parcelable.Creator whose Object-typed overrides only delegate to the typed methods below.
 */
final class GCMUploadRequestCreator implements Parcelable.Creator {
    GCMUploadRequestCreator() {
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        return fromParcel(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return createArray(size);
    }

    public GCMUploadRequest fromParcel(Parcel parcel) {
        return new GCMUploadRequest(parcel);
    }

    /**
     * The array holds size null slots; a negative size throws NegativeArraySizeException.
     */
    public GCMUploadRequest[] createArray(int size) {
        return new GCMUploadRequest[size];
    }
}
