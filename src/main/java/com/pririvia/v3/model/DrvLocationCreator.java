/*
 * Parcelable creator that rebuilds DrvLocation objects from a Parcel through its Parcel
 * constructor and allocates DrvLocation arrays; the raw Object methods forward to the typed
 * helpers.
 */
package com.pririvia.v3.model;

import android.os.Parcel;
import android.os.Parcelable;

final class DrvLocationCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel parcel) {
        return readLocation(parcel);
    }

    @Override
    public Object[] newArray(int i) {
        return newLocationArray(i);
    }

    public DrvLocation readLocation(Parcel parcel) {
        return new DrvLocation(parcel);
    }

    public DrvLocation[] newLocationArray(int i) {
        return new DrvLocation[i];
    }

}
