/*
 * Parcelable.Creator that restores a SimpleStatusResponse from a Parcel via its Parcel constructor
 * and creates SimpleStatusResponse arrays of the requested length.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

final class SimpleStatusResponseCreator implements Parcelable.Creator<SimpleStatusResponse> {
    @Override
    public SimpleStatusResponse createFromParcel(Parcel in) {
        return new SimpleStatusResponse(in);
    }

    @Override
    public SimpleStatusResponse[] newArray(int size) {
        return new SimpleStatusResponse[size];
    }
}
