/*
 * Creator used through SDKTripEvent.CREATOR: createFromParcel hands the Parcel to createTripEvent,
 * which calls the SDKTripEvent Parcel constructor, and newArray returns an SDKTripEvent array of
 * the requested size.
 */
package com.pririvia.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

final class SDKTripEventCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        return this.createTripEvent(parcel);
    }

    @Override
    public final Object[] newArray(int size) {
        return this.newTripEventArray(size);
    }

    public SDKTripEvent createTripEvent(Parcel parcel) {
        return new SDKTripEvent(parcel);
    }

    public SDKTripEvent[] newTripEventArray(int size) {
        return new SDKTripEvent[size];
    }
}
