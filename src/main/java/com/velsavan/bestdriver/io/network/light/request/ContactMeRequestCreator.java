/*
 * Parcelable.Creator used as ContactMeRequest.CREATOR. createFromParcel defers to the Parcel
 * constructor through readContactMeRequest, and newArray returns an empty typed array of the given
 * size.
 */
package com.velsavan.bestdriver.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

final class ContactMeRequestCreator implements Parcelable.Creator<ContactMeRequest> {

	@Override
	public ContactMeRequest createFromParcel(Parcel in) {
		return readContactMeRequest(in);
	}

	@Override
	public ContactMeRequest[] newArray(int size) {
		return createContactMeRequestArray(size);
	}

	public ContactMeRequest readContactMeRequest(Parcel in) {
		return new ContactMeRequest(in);
	}

	public ContactMeRequest[] createContactMeRequestArray(int size) {
		return new ContactMeRequest[size];
	}

}
