/*
 * Parcelable.Creator used as TipsResponse.CREATOR. createFromParcel defers to the Parcel
 * constructor through readTipsResponse, and newArray returns an empty typed array of the given
 * size.
 */
package com.velsavan.bestdriver.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

final class TipsResponseCreator implements Parcelable.Creator<TipsResponse> {

	@Override
	public TipsResponse createFromParcel(Parcel in) {
		return readTipsResponse(in);
	}

	@Override
	public TipsResponse[] newArray(int size) {
		return createTipsResponseArray(size);
	}

	public TipsResponse readTipsResponse(Parcel in) {
		return new TipsResponse(in);
	}

	public TipsResponse[] createTipsResponseArray(int size) {
		return new TipsResponse[size];
	}

}
