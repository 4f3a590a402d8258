/*
 * Parcelable.Creator that rebuilds a MarketVersionRequest through its Parcel constructor and
 * allocates MarketVersionRequest arrays of the requested size for unparceling.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

final class MarketVersionRequestCreator implements Parcelable.Creator<MarketVersionRequest> {
    @Override
    public MarketVersionRequest createFromParcel(Parcel in) {
        return new MarketVersionRequest(in);
    }

    @Override
    public MarketVersionRequest[] newArray(int size) {
        return new MarketVersionRequest[size];
    }
}
