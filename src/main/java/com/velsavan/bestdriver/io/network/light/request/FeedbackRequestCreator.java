/*
 * Parcelable.Creator used as FeedbackRequest.CREATOR. createFromParcel defers to the Parcel
 * constructor through readFeedbackRequest, and newArray returns an empty typed array of the given
 * size.
 */
package com.velsavan.bestdriver.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

final class FeedbackRequestCreator implements Parcelable.Creator<FeedbackRequest> {

	@Override
	public FeedbackRequest createFromParcel(Parcel in) {
		return readFeedbackRequest(in);
	}

	@Override
	public FeedbackRequest[] newArray(int size) {
		return createFeedbackRequestArray(size);
	}

	public FeedbackRequest readFeedbackRequest(Parcel in) {
		return new FeedbackRequest(in);
	}

	public FeedbackRequest[] createFeedbackRequestArray(int size) {
		return new FeedbackRequest[size];
	}

}
