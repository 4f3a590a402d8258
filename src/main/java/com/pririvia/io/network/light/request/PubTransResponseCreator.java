/*
 * Parcelable.Creator that rebuilds a PubTransResponse through its Parcel constructor and allocates
 * typed arrays of the requested size when unparceling.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

final class PubTransResponseCreator implements Parcelable.Creator<PubTransResponse> {
    @Override
    public PubTransResponse createFromParcel(Parcel in) {
        return new PubTransResponse(in);
    }

    @Override
    public PubTransResponse[] newArray(int size) {
        return new PubTransResponse[size];
    }
}
