package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Raw Parcelable.Creator whose Object-typed overrides only delegate to the typed methods below.
 */
final class CalendarRequestCreator implements Parcelable.Creator {
    CalendarRequestCreator() {
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        return fromParcel(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return createArray(size);
    }

    public CalendarRequest fromParcel(Parcel parcel) {
        return new CalendarRequest(parcel);
    }

    /**
     * The array holds size null slots; a negative size throws NegativeArraySizeException.
     */
    public CalendarRequest[] createArray(int size) {
        return new CalendarRequest[size];
    }
}
