/*
 * Carries a contact form (phone number, name, insurance company, description) plus a target URL,
 * and when run posts them as JSON to that URL. The body nests the four form fields under message,
 * next to device parameters and format_ver. doRequest sets status 4 when description or url is
 * null and status 2 when upload throws. Otherwise ContactMeRequestCallback sets response. Fields
 * are parcelled in a fixed order that the Parcel constructor mirrors.
 */
package com.velsavan.bestdriver.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.pririvia.app.AppController;
import com.pririvia.app.DeviceUtils;
import com.pririvia.io.network.light.request.BaseRequest;
import com.pririvia.io.network.light.request.SimpleStatusResponse;

import lib.json.util.JsonUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactMeRequest extends BaseRequest {
	private static final String TAG = ContactMeRequest.class.getCanonicalName();

	public static final Parcelable.Creator<ContactMeRequest> CREATOR = new ContactMeRequestCreator();

	private String description;
	/**
	 * These empty defaults only survive until the main constructor runs, which overwrites them
	 * with whatever is passed, including null.
	 */
	private String name = "";
	private String insuranceCompany = "";
	private String phoneNumber = "";
	private String url;

	/**
	 * Base fields come first via super, then the five strings in the exact order writeToParcel
	 * writes them.
	 */
	public ContactMeRequest(Parcel in) {
		super(in);
		description = in.readString();
		name = in.readString();
		insuranceCompany = in.readString();
		phoneNumber = in.readString();
		url = in.readString();
	}

	public ContactMeRequest(
			String phoneNumber,
			String name,
			String insuranceCompany,
			String description,
			String url
	) {
		super(10, 2, true, false);
		this.description = description;
		this.phoneNumber = phoneNumber;
		this.insuranceCompany = insuranceCompany;
		this.name = name;
		this.url = url;
	}

	private String buildRequestBody() {
		// Only description and url are required. A null name, company or phone number is left out
		// of message, because JSONObject.put with a null value stores no key.
		if(description == null || url == null) return null;
		Map<String, Object> json = new HashMap<String, Object>();
		json.put("phoneData", DeviceUtils.getCommonParams());
		json.put("format_ver", AppController.getInstance().getStore().getNotifier().getName());
		JSONObject message = new JSONObject();
		try {
			message.put("name", name);
			message.put("insuranceCompany", insuranceCompany);
			message.put("phoneNumber", phoneNumber);
			message.put("description", description);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		json.put("message", message);
		return JsonUtil.toJsonString(json);
	}

	@Override
	public void generateFailedResponse() {
		response = new SimpleStatusResponse(10, 2);
	}

	@Override
	public void doRequest() {
		String bodyData = buildRequestBody();
		if(bodyData == null) {
			response = new SimpleStatusResponse(10, 4);
		}
		else {
			try {
				// On a normal return, ContactMeRequestCallback assigns response once the server
				// answers.
				upload(url, bodyData, new ContactMeRequestCallback(this));
			} catch (IOException e) {
				e.printStackTrace();
				response = new SimpleStatusResponse(10, 2);
			}
		}
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(description);
		dest.writeString(name);
		dest.writeString(insuranceCompany);
		dest.writeString(phoneNumber);
		dest.writeString(url);
	}
	
}
