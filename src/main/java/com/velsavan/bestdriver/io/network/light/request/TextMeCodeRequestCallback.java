/*
 * Turns the HTTP reply of a TextMeCodeRequest into a TextMeCodeResponse on that request. A 200
 * reply is read and passed to handleBody, starting from status -1. Any other code, or an
 * IOException while reading, leaves status 2.
 */
package com.velsavan.bestdriver.io.network.light.request;

import com.pririvia.io.network.light.request.HttpUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpStatus;

class TextMeCodeRequestCallback implements HttpUtils.HttpResponseListener {

	final TextMeCodeRequest request;

	TextMeCodeRequestCallback(TextMeCodeRequest request) {
		this.request = request;
	}

	@Override
	public void onResponse(int statusCode, InputStream content) {
		if(statusCode == HttpStatus.SC_OK) {
			try {
				String stringBody = request.readResponse(content);
				request.response = new TextMeCodeResponse(-1);
				request.response.handleBody(stringBody);
			} catch (IOException e) {
				e.printStackTrace();
				request.response = new TextMeCodeResponse(2);
			}
		}
		else {
			request.response = new TextMeCodeResponse(2);
		}
	}

}
