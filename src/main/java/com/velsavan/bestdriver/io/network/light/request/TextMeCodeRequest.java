/*
 * Sends a phone number as a one-field JSON body to a given URL and records the outcome as a
 * TextMeCodeResponse. Unlike the other requests here, it overrides upload to call
 * HttpUtils.postBody with the fixed arguments 2000 and 0. Its equality is the base check plus the
 * phone number. doRequest sets status 4 if the body cannot be built and 2 when upload throws.
 * Otherwise TextMeCodeRequestCallback supplies the response.
 */
package com.velsavan.bestdriver.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.pririvia.io.network.light.request.BaseRequest;
import com.pririvia.io.network.light.request.HttpUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class TextMeCodeRequest extends BaseRequest {
	private static final String TAG = TextMeCodeRequest.class.getCanonicalName();

	public static final Parcelable.Creator<TextMeCodeRequest> CREATOR = new TextMeCodeRequestCreator();

	private String phoneNumber;
	private String url;

	public TextMeCodeRequest(String phoneNumber, String url) {
		super(9, 0, false, true);
		// A null URL is rejected only here. The Parcel constructor restores whatever was written.
		if(url == null) throw new IllegalArgumentException("reg url can't be null"); 
		this.phoneNumber = phoneNumber;
		this.url = url;
	}

	public TextMeCodeRequest(Parcel in) {
		super(in);
		phoneNumber = in.readString();
		url = in.readString();
	}

	/**
	 * Returns null only if put throws. A null phone number yields an empty JSON object, since put
	 * with null stores no key.
	 */
	private String buildRequestBody() {
		JSONObject json = new JSONObject();
		try {
			json.put("phoneNumber", phoneNumber);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return json.toString();
	}

	@Override
	public void generateFailedResponse() {
		response = new TextMeCodeResponse(2);
	}

	@Override
	public void doRequest() {
		String bodyData = buildRequestBody();
		if(bodyData == null) {
			response = new TextMeCodeResponse(4);
		}
		else {
			try {
				upload(url, bodyData, new TextMeCodeRequestCallback(this));
			} catch (IOException e) {
				e.printStackTrace();
				response = new TextMeCodeResponse(2);
			}
		}
	}
	
	@Override
	protected void upload(String url, String body,
			HttpUtils.HttpResponseListener listener) throws IOException {
		HttpUtils.postBody(url, 2000, 0, body, listener);
	}
	
	@Override
	public boolean equals(Object o) {
		// The cast below assumes that super.equals returned true only for another
		// TextMeCodeRequest. Two null phone numbers count as equal, and otherwise the strings must
		// match.
		boolean eq = super.equals(o);
		if(!eq) return eq;
		TextMeCodeRequest request = (TextMeCodeRequest) o;
		return request.phoneNumber == null ? phoneNumber == null : request.phoneNumber.equals(phoneNumber);
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(phoneNumber);
		dest.writeString(url);
	}
	
}
