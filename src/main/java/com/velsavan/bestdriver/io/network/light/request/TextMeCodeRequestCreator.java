/*
 * Parcelable.Creator used as TextMeCodeRequest.CREATOR. createFromParcel defers to the Parcel
 * constructor through readTextMeCodeRequest, and newArray returns an empty typed array of the
 * given size.
 */
package com.velsavan.bestdriver.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

final class TextMeCodeRequestCreator implements Parcelable.Creator<TextMeCodeRequest> {

	@Override
	public TextMeCodeRequest createFromParcel(Parcel in) {
		return readTextMeCodeRequest(in);
	}

	@Override
	public TextMeCodeRequest[] newArray(int size) {
		return createTextMeCodeRequestArray(size);
	}

	public TextMeCodeRequest readTextMeCodeRequest(Parcel in) {
		return new TextMeCodeRequest(in);
	}

	public TextMeCodeRequest[] createTextMeCodeRequestArray(int size) {
		return new TextMeCodeRequest[size];
	}

}
