/*
 * Parcelable.Creator that rebuilds a RegisterResponse through its Parcel constructor and allocates
 * typed arrays of the requested size when unparceling.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

final class RegisterResponseCreator implements Parcelable.Creator<RegisterResponse> {
    @Override
    public RegisterResponse createFromParcel(Parcel in) {
        return new RegisterResponse(in);
    }

    @Override
    public RegisterResponse[] newArray(int size) {
        return new RegisterResponse[size];
    }
}
