package com.velsavan.bestdriver.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator for TextMeCodeResponse; all reading goes through its Parcel constructor,
 * which must read fields in write order.
 */
final class TextMeCodeResponseCreator implements Parcelable.Creator<TextMeCodeResponse> {
	@Override
	public TextMeCodeResponse createFromParcel(Parcel parcel) {
		return readTextMeCodeResponse(parcel);
	}

	@Override
	public TextMeCodeResponse[] newArray(int size) {
		return createTextMeCodeResponseArray(size);
	}

	public TextMeCodeResponse readTextMeCodeResponse(Parcel parcel) {
		return new TextMeCodeResponse(parcel);
	}

	public TextMeCodeResponse[] createTextMeCodeResponseArray(int size) {
		return new TextMeCodeResponse[size];
	}
}
