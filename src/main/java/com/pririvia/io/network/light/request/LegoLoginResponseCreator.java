/*
 * Parcelable.Creator that restores a LegoLoginResponse from a Parcel via its Parcel constructor
 * and creates LegoLoginResponse arrays of the requested length.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

final class LegoLoginResponseCreator implements Parcelable.Creator<LegoLoginResponse> {
    @Override
    public LegoLoginResponse createFromParcel(Parcel in) {
        return new LegoLoginResponse(in);
    }

    @Override
    public LegoLoginResponse[] newArray(int size) {
        return new LegoLoginResponse[size];
    }
}
