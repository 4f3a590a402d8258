/*
 * Parcelable.Creator used as TextMeCodeResponse.CREATOR. createFromParcel defers to the Parcel
 * constructor through readTextMeCodeResponse, and newArray returns an empty typed array of the
 * given size.
 */
package com.velsavan.bestdriver.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

final class TextMeCodeResponseCreator implements Parcelable.Creator<TextMeCodeResponse> {

	@Override
	public TextMeCodeResponse createFromParcel(Parcel in) {
		return readTextMeCodeResponse(in);
	}

	@Override
	public TextMeCodeResponse[] newArray(int size) {
		return createTextMeCodeResponseArray(size);
	}

	public TextMeCodeResponse readTextMeCodeResponse(Parcel in) {
		return new TextMeCodeResponse(in);
	}

	public TextMeCodeResponse[] createTextMeCodeResponseArray(int size) {
		return new TextMeCodeResponse[size];
	}

}
