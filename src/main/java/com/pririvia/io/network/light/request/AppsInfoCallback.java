package com.pririvia.io.network.light.request;

import java.io.InputStream;

/**
 * Every path ends with a new SimpleStatusResponse tagged 5, replacing any earlier response.
 */
class AppsInfoCallback implements HttpUtils.HttpResponseListener {
    final AppsInfoRequest request;

    AppsInfoCallback(AppsInfoRequest appsInfoRequest) {
        this.request = appsInfoRequest;
    }

    @Override
    public void onResponse(int responseCode, InputStream inputStream) {
        if (responseCode == 200) {
            try {
                String response = this.request.readResponse(inputStream);
                this.request.response = new SimpleStatusResponse(5, -1);
                this.request.response.handleBody(response);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                this.request.response = new SimpleStatusResponse(5, 2);
                return;
            }
        }
        this.request.response = new SimpleStatusResponse(5, 2);
    }
}
