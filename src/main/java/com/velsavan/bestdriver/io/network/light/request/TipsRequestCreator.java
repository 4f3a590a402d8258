/*
 * Parcelable.Creator used as TipsRequest.CREATOR. createFromParcel defers to the Parcel
 * constructor through readTipsRequest, and newArray returns an empty typed array of the given
 * size.
 */
package com.velsavan.bestdriver.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

final class TipsRequestCreator implements Parcelable.Creator<TipsRequest> {

    @Override
    public TipsRequest createFromParcel(Parcel in) {
        return readTipsRequest(in);
    }

    @Override
    public TipsRequest[] newArray(int size) {
        return createTipsRequestArray(size);
    }

    public TipsRequest readTipsRequest(Parcel in) {
        return new TipsRequest(in);
    }

    public TipsRequest[] createTipsRequestArray(int size) {
        return new TipsRequest[size];
    }

}
