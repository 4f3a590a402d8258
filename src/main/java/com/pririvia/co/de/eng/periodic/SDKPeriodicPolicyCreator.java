package com.pririvia.co.de.eng.periodic;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel creator for SDKPeriodicPolicy. All reading is left to its Parcel constructor, which holds
 * the field order.
 */
final class SDKPeriodicPolicyCreator implements Parcelable.Creator<SDKPeriodicPolicy> {
    @Override
    public SDKPeriodicPolicy createFromParcel(Parcel in) {
        return createPolicy(in);
    }

    @Override
    public SDKPeriodicPolicy[] newArray(int size) {
        return createArray(size);
    }

    public SDKPeriodicPolicy createPolicy(Parcel in) {
        return new SDKPeriodicPolicy(in);
    }

    public SDKPeriodicPolicy[] createArray(int size) {
        return new SDKPeriodicPolicy[size];
    }
}
