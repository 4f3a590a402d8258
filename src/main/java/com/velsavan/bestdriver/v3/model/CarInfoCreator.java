/*
 * Parcelable creator that rebuilds a CarInfo through its Parcel constructor and allocates CarInfo
 * arrays of the requested size when the platform unparcels them.
 */
package com.velsavan.bestdriver.v3.model;

import android.os.Parcel;
import android.os.Parcelable;

final class CarInfoCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel in) {
        return newCarInfo(in);
    }

    public CarInfo newCarInfo(Parcel in) {
        return new CarInfo(in);
    }

    public CarInfo[] newCarInfoArray(int size) {
        return new CarInfo[size];
    }

    @Override
    public Object[] newArray(int size) {
        return newCarInfoArray(size);
    }
}
