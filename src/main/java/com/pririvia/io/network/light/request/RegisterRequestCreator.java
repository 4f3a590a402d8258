/*
 * Parcelable.Creator that restores a RegisterRequest from a Parcel via its Parcel constructor and
 * creates RegisterRequest arrays of the requested length.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

final class RegisterRequestCreator implements Parcelable.Creator<RegisterRequest> {
    @Override
    public RegisterRequest createFromParcel(Parcel in) {
        return new RegisterRequest(in);
    }

    @Override
    public RegisterRequest[] newArray(int size) {
        return new RegisterRequest[size];
    }
}
