/*
 * Wraps a CarInfo in a parcelable request that, when run, serializes it with device parameters
 * into a JSON body and posts it to the car info URL from the shared config wrapper. doRequest sets
 * response to status 4 when there is no CarInfo and to status 2 when upload throws. Otherwise
 * CarInfoRequestCallback fills in response from the HTTP reply. The Parcel constructor must read
 * fields in the same order writeToParcel writes them, after the base fields.
 */
package com.velsavan.bestdriver.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.pririvia.app.AppController;
import com.pririvia.app.DeviceUtils;
import com.pririvia.io.network.light.request.BaseRequest;
import com.pririvia.io.network.light.request.SimpleStatusResponse;
import com.velsavan.bestdriver.app.SharedComponents;
import com.velsavan.bestdriver.v3.model.CarInfo;

import lib.json.util.JsonUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CarInfoRequest extends BaseRequest {
	private static final String TAG = CarInfoRequest.class.getCanonicalName();

	public static final Parcelable.Creator<CarInfoRequest> CREATOR = new CarInfoRequestCreator();

	/**
	 * May be null, in which case buildRequestBody returns null and no upload happens.
	 */
	private CarInfo carInfo;

	public CarInfoRequest(CarInfo carInfo) {
		super(5, 2, true, false);
		this.carInfo = carInfo;
	}

	public CarInfoRequest(Parcel in) {
		super(in);
		carInfo = in.readParcelable(CarInfo.class.getClassLoader());
	}

	/**
	 * Returns null only when carInfo is null. Otherwise phoneData, format_ver and car_info go into
	 * one map that JsonUtil serializes.
	 */
	private String buildRequestBody() {
		if(carInfo == null) return null;
		Map<String, Object> json = new HashMap<String, Object>();
		json.put("phoneData", DeviceUtils.getCommonParams());
		json.put("format_ver", AppController.getInstance().getStore().getNotifier().getName());
		json.put("car_info", carInfo.toJson());
		return JsonUtil.toJsonString(json);
	}

	@Override
	public void generateFailedResponse() {
		// Same status pair as the IOException branch below and the non-200 path of the callback.
		response = new SimpleStatusResponse(5, 2);
	}

	@Override
	public void doRequest() {
		String bodyData = buildRequestBody();
		if(bodyData == null) {
			response = new SimpleStatusResponse(5, 4);
		}
		else {
			try {
				// On a normal return, response is set later by the callback, not here.
				upload(SharedComponents.getConfigWrapper().getCarInfoUrl(),
						bodyData, new CarInfoRequestCallback(this));
			} catch (IOException e) {
				e.printStackTrace();
				response = new SimpleStatusResponse(5, 2);
			}
		}
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(carInfo, flags);
	}
	
}
