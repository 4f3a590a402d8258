package com.pririvia.co.de.eng.periodic;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel creator for MonotonicPeriodicPolicy. Reading is left wholly to the Parcel constructor, so
 * the field order lives there.
 */
final class MonotonicPeriodicPolicyCreator implements Parcelable.Creator<MonotonicPeriodicPolicy> {
    @Override
    public MonotonicPeriodicPolicy createFromParcel(Parcel in) {
        return createPolicy(in);
    }

    @Override
    public MonotonicPeriodicPolicy[] newArray(int size) {
        return createArray(size);
    }

    public MonotonicPeriodicPolicy createPolicy(Parcel in) {
        return new MonotonicPeriodicPolicy(in);
    }

    public MonotonicPeriodicPolicy[] createArray(int size) {
        return new MonotonicPeriodicPolicy[size];
    }
}
