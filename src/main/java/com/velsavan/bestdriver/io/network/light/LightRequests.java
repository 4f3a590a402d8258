/*
 * Static entry points that each build one request object from the caller's arguments and pass it,
 * with the Context and callback, to the NetworkManager singleton. sendTextMeCode and sendContactMe
 * read their target URL from string resources through the Context. The feedback, car info and tips
 * requests look up their URLs themselves when they run. No state is kept here, and every call
 * creates a fresh request.
 */
package com.velsavan.bestdriver.io.network.light;

import android.content.Context;

import com.pririvia.io.network.RequestSender;
import com.pririvia.io.network.light.NetworkManager;
import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.io.network.light.request.CarInfoRequest;
import com.velsavan.bestdriver.io.network.light.request.ContactMeRequest;
import com.velsavan.bestdriver.io.network.light.request.FeedbackRequest;
import com.velsavan.bestdriver.io.network.light.request.TextMeCodeRequest;
import com.velsavan.bestdriver.io.network.light.request.TipsRequest;
import com.velsavan.bestdriver.v3.model.CarInfo;

public final class LightRequests extends RequestSender {

	/**
	 * The resource URL must not be null, because the TextMeCodeRequest constructor throws
	 * IllegalArgumentException before send is reached.
	 */
	public static void sendTextMeCode(String phoneNumber, Context context, NetworkManager.ResponseCallback responseCallback) {
		String url = context.getString(R.string.url_lego_textme);
		TextMeCodeRequest req = new TextMeCodeRequest(phoneNumber, url);
		NetworkManager.getInstance().send(req, context, responseCallback);
	}
	
	/**
	 * A null description or URL does not fail here. The request later sets status 4 in doRequest
	 * instead of uploading.
	 */
	public static void sendContactMe(
			String phoneNumber,
			String name,
			String insuranceCompany,
			String description,
			Context context,
			NetworkManager.ResponseCallback responseCallback) {
		String url = context.getString(R.string.url_lego_contactme);
		ContactMeRequest req = new ContactMeRequest(
				phoneNumber, name, insuranceCompany, description, url);
		NetworkManager.getInstance().send(req, context, responseCallback);
	}
	
	/**
	 * The rating is passed through with no range check on this path.
	 */
	public static void sendFeedback(String subject, String message,
			int rating, Context context,
			NetworkManager.ResponseCallback responseCallback) {
		FeedbackRequest req = new FeedbackRequest(subject, message, rating);
		NetworkManager.getInstance().send(req, context, responseCallback);
	}
	
	public static void sendCarInfo(CarInfo carInfo, Context context,
			NetworkManager.ResponseCallback responseCallback) {
		CarInfoRequest req = new CarInfoRequest(carInfo);
		NetworkManager.getInstance().send(req, context, responseCallback);
	}
	
	public static void sendTips(int tipsVersion, Context context,
			NetworkManager.ResponseCallback responseCallback) {
		TipsRequest req = new TipsRequest(tipsVersion);
		NetworkManager.getInstance().send(req, context, responseCallback);
	}
	
}
