package com.pririvia.co.de.eng.periodic;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel creator for SporadicPeriodicPolicy. That constructor reads nothing, matching the empty
 * writeToParcel.
 */
final class SporadicPeriodicPolicyCreator implements Parcelable.Creator<SporadicPeriodicPolicy> {
    @Override
    public SporadicPeriodicPolicy createFromParcel(Parcel in) {
        return createPolicy(in);
    }

    @Override
    public SporadicPeriodicPolicy[] newArray(int size) {
        return createArray(size);
    }

    public SporadicPeriodicPolicy createPolicy(Parcel in) {
        return new SporadicPeriodicPolicy(in);
    }

    public SporadicPeriodicPolicy[] createArray(int size) {
        return new SporadicPeriodicPolicy[size];
    }
}
