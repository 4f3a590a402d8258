/*
 * Response for the text-me request. It is built with a status and filled from the reply body,
 * keeps one extra field (the server's message), and parcels that field after the base fields.
 */
package com.velsavan.bestdriver.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.pririvia.io.network.light.request.BaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class TextMeCodeResponse extends BaseResponse {
	public static final Parcelable.Creator<TextMeCodeResponse> CREATOR = new TextMeCodeResponseCreator();

	private String message;

	public TextMeCodeResponse(int status) {
		super(9, status);
	}

	public TextMeCodeResponse(Parcel in) {
		super(in);
		message = in.readString();
	}

	@Override
	public void handleBody(String body) {
		try {
			JSONObject json = super.parseJson(body);
			if(json != null && (status == 3 || status == 1)) {
				message = json.getString("message");
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getMessage() { return message; }
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(message);
	}

}
