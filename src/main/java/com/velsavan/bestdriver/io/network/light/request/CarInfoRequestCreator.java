/*
 * Parcelable.Creator used as CarInfoRequest.CREATOR. createFromParcel defers to the Parcel
 * constructor through readCarInfoRequest, and newArray returns an empty typed array of the given
 * size.
 */
package com.velsavan.bestdriver.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

final class CarInfoRequestCreator implements Parcelable.Creator<CarInfoRequest> {

	@Override
	public CarInfoRequest createFromParcel(Parcel in) {
		return readCarInfoRequest(in);
	}

	@Override
	public CarInfoRequest[] newArray(int size) {
		return createCarInfoRequestArray(size);
	}

	public CarInfoRequest readCarInfoRequest(Parcel in) {
		return new CarInfoRequest(in);
	}

	public CarInfoRequest[] createCarInfoRequestArray(int size) {
		return new CarInfoRequest[size];
	}

}
