package com.velsavan.bestdriver.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator for TipsRequest; the TipsRequest(Parcel) constructor must read fields in the
 * order they were written.
 */
final class TipsRequestCreator implements Parcelable.Creator<TipsRequest> {
	@Override
	public TipsRequest createFromParcel(Parcel parcel) {
		return readTipsRequest(parcel);
	}

	@Override
	public TipsRequest[] newArray(int size) {
		return createTipsRequestArray(size);
	}

	public TipsRequest readTipsRequest(Parcel parcel) {
		return new TipsRequest(parcel);
	}

	public TipsRequest[] createTipsRequestArray(int size) {
		return new TipsRequest[size];
	}
}
