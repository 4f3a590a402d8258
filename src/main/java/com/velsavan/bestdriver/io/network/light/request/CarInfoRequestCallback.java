/*
 * Turns the HTTP reply of a CarInfoRequest into that request's response by writing directly to its
 * response field. A 200 reply is read and handed to SimpleStatusResponse.handleBody, starting from
 * status -1. Any other code, or an IOException while reading, leaves a status 2 response.
 */
package com.velsavan.bestdriver.io.network.light.request;

import com.pririvia.io.network.light.request.HttpUtils;
import com.pririvia.io.network.light.request.SimpleStatusResponse;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpStatus;

class CarInfoRequestCallback implements HttpUtils.HttpResponseListener {

	final CarInfoRequest request;

	CarInfoRequestCallback(CarInfoRequest request) {
		this.request = request;
	}

	@Override
	public void onResponse(int statusCode, InputStream content) {
		if(statusCode == HttpStatus.SC_OK) {
			try {
				String stringBody = request.readResponse(content);
				request.response = new SimpleStatusResponse(5, -1);
				request.response.handleBody(stringBody);
			} catch (IOException e) {
				e.printStackTrace();
				request.response = new SimpleStatusResponse(5, 2);
			}
		}
		else {
			request.response = new SimpleStatusResponse(5, 2);
		}
	}

}
