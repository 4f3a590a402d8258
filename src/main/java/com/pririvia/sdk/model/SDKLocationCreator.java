/*
 * Rebuilds SDKLocation objects from a Parcel by delegating createFromParcel to createLocation,
 * which calls the SDKLocation Parcel constructor, and builds typed SDKLocation arrays of the
 * requested size for newArray.
 */
package com.pririvia.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

final class SDKLocationCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        return this.createLocation(parcel);
    }

    @Override
    public final Object[] newArray(int size) {
        return this.newLocationArray(size);
    }

    public SDKLocation createLocation(Parcel parcel) {
        return new SDKLocation(parcel);
    }

    public SDKLocation[] newLocationArray(int size) {
        return new SDKLocation[size];
    }
}
