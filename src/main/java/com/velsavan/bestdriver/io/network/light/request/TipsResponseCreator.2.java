package com.velsavan.bestdriver.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator for TipsResponse; the TipsResponse(Parcel) constructor must read fields in
 * the order they were written.
 */
final class TipsResponseCreator implements Parcelable.Creator<TipsResponse> {

	@Override
	public TipsResponse createFromParcel(Parcel parcel) {
		return readTipsResponse(parcel);
	}

	@Override
	public TipsResponse[] newArray(int size) {
		return createTipsResponseArray(size);
	}

	public TipsResponse readTipsResponse(Parcel parcel) {
		return new TipsResponse(parcel);
	}

	public TipsResponse[] createTipsResponseArray(int size) {
		return new TipsResponse[size];
	}
}
