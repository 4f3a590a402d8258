/*
 * Parcelable.Creator that restores a MarketVersionResponse from a Parcel through its Parcel
 * constructor and creates MarketVersionResponse arrays of the requested length.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

final class MarketVersionResponseCreator implements Parcelable.Creator<MarketVersionResponse> {
    @Override
    public MarketVersionResponse createFromParcel(Parcel in) {
        return new MarketVersionResponse(in);
    }

    @Override
    public MarketVersionResponse[] newArray(int size) {
        return new MarketVersionResponse[size];
    }
}
