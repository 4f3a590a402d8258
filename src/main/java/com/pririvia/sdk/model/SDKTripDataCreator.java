/*
 * Lets Android rebuild SDKTripData from a Parcel: createFromParcel passes the Parcel to
 * createTripData, which runs the SDKTripData Parcel constructor, and newArray returns a typed
 * array of the given size.
 */
package com.pririvia.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

final class SDKTripDataCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
       return this.createTripData(parcel);
   }

   @Override
   public final Object[] newArray(int size) {
       return this.newTripDataArray(size);
   }

    public  SDKTripData createTripData(Parcel in) {
        return new SDKTripData(in);
    }

    public  SDKTripData[] newTripDataArray(int size) {
        return new SDKTripData[size];
    }
}
