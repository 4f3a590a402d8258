/*
 * Parcelable.Creator that rebuilds a PubTransRequest through its Parcel constructor and allocates
 * typed arrays of the requested size when unparceling.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

final class PubTransRequestCreator implements Parcelable.Creator<PubTransRequest> {
    @Override
    public PubTransRequest createFromParcel(Parcel in) {
        return new PubTransRequest(in);
    }

    @Override
    public PubTransRequest[] newArray(int size) {
        return new PubTransRequest[size];
    }
}
