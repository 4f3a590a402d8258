/*
 * Parcelable.Creator that rebuilds a LegoLoginRequest through its Parcel constructor and allocates
 * typed arrays of the requested size when unparceling.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

final class LegoLoginRequestCreator implements Parcelable.Creator<LegoLoginRequest> {
    @Override
    public LegoLoginRequest createFromParcel(Parcel in) {
        return new LegoLoginRequest(in);
    }

    @Override
    public LegoLoginRequest[] newArray(int size) {
        return new LegoLoginRequest[size];
    }
}
