package com.pririvia.io.network.light.request;

import java.io.IOException;
import java.io.InputStream;

class FBRegCallback implements HttpUtils.HttpResponseListener {
    final FBRegRequest request;

    FBRegCallback(FBRegRequest fBRegRequest) {
        this.request = fBRegRequest;
    }

    @Override
    public void onResponse(int responseCode, InputStream inputStream) {
        // Only exactly 200 is parsed; other codes skip the stream entirely.
        if (responseCode == 200) {
            try {
                String response = this.request.readResponse(inputStream);
                // Every response, success or failure, carries the request's facebookId, so the
                // caller gets it back even when the call fails.
                this.request.response = new FBRegResponse(-1, this.request.facebookId);
                this.request.response.handleBody(response);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                this.request.response = new FBRegResponse(2, this.request.facebookId);
                return;
            }
        }
        this.request.response = new FBRegResponse(2, this.request.facebookId);
    }
}
