package com.pririvia.io.network.light.request;

import java.io.IOException;
import java.io.InputStream;

/**
 * This callback fills request.response with an AResponse tagged 706 on every path.
 */
class BRequestCallback implements HttpUtils.HttpResponseListener {
    final BRequest request;

    BRequestCallback(BRequest bRequest) {
        this.request = bRequest;
    }

    @Override
    public void onResponse(int responseCode, InputStream inputStream) {
        // Any code other than exactly 200, or an IOException while reading or parsing, gives
        // AResponse(706, 2).
        if (responseCode == 200) {
            try {
                String response = this.request.readResponse(inputStream);
                this.request.response = new AResponse(706, -1);
                this.request.response.handleBody(response);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                this.request.response = new AResponse(706, 2);
                return;
            }
        }
        this.request.response = new AResponse(706, 2);
    }
}
