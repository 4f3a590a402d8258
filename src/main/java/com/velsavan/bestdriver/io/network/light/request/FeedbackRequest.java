/*
 * Builds and posts a feedback message to the feedback URL read from the app store config at run
 * time. The message holds a subject, message text and rating, plus device parameters, optional
 * trip data from the notifier, format_ver and a timestamp. firstName, lastName and email are
 * always sent. In this class they are set only by the Parcel constructor, so otherwise they stay
 * empty. doRequest sets status 4 when message is null and status 2 when upload throws. Otherwise
 * FeedbackRequestCallback fills in response.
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FeedbackRequest extends BaseRequest {
	private static final String TAG = FeedbackRequest.class.getCanonicalName();

	public static final Parcelable.Creator<FeedbackRequest> CREATOR = new FeedbackRequestCreator();

	private String subject;
	private String firstName = "";
	private String lastName = "";
	private String email = "";
	private String message;
	private int rating;

	/**
	 * Read order is subject, message, rating, then the name and email fields, not declaration
	 * order, so it must stay in step with writeToParcel.
	 */
	public FeedbackRequest(Parcel in) {
		super(in);
		subject = in.readString();
		message = in.readString();
		rating = in.readInt();
		firstName = in.readString();
		lastName = in.readString();
		email = in.readString();
	}

	public FeedbackRequest(String subject, String message, int rating) {
		super(5, 2, true, false);
		this.subject = subject;
		this.message = message;
		this.rating = rating;
	}

	private String buildRequestBody() {
		// Only message is required. A null subject is put into the map as it is.
		if(message == null) return null;
		Map<String, Object> json = new HashMap<String, Object>();
		json.put("phoneData", DeviceUtils.getCommonParams());
		JSONObject driverData = AppController.getInstance().getStore().getNotifier().getTripJson();
		// driverData is added only when the notifier returns trip JSON.
		if(driverData != null) json.put("driverData", driverData);
		json.put("format_ver", AppController.getInstance().getStore().getNotifier().getName());
		// Month-day-year, a comma, then 24-hour time, formatted in the device's default time zone
		// and locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy,HH:mm:ss");
		String date = dateFormat.format(new Date());
		json.put("date", date);
		json.put("subject", subject);
		json.put("message", message);
		// The rating is sent as given, with no range check.
		json.put("rating", rating);
		json.put("first_name", firstName);
		json.put("last_name", lastName);
		json.put("email", email);
		return JsonUtil.toJsonString(json);
	}

	@Override
	public void generateFailedResponse() {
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
				// On a normal return, FeedbackRequestCallback assigns response once the server
				// answers.
				upload(AppController.getInstance().getStore().getConfig().getFeedbackUrl(),
						bodyData, new FeedbackRequestCallback(this));
			} catch (IOException e) {
				e.printStackTrace();
				response = new SimpleStatusResponse(5, 2);
			}
		}
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(subject);
		dest.writeString(message);
		dest.writeInt(rating);
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeString(email);
	}
	
}
