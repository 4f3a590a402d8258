package com.pririvia.io.network.light.request;

import java.io.IOException;
import java.io.InputStream;

/**
 * Every path replaces request.response with a new LegoLoginResponse.
 */
class LegoLoginCallback implements HttpUtils.HttpResponseListener {
    final LegoLoginRequest request;

    LegoLoginCallback(LegoLoginRequest legoLoginRequest) {
        this.request = legoLoginRequest;
    }

    @Override
    public void onResponse(int responseCode, InputStream inputStream) {
        // Only exactly 200 is parsed; any other code gives LegoLoginResponse(2) unread.
        if (responseCode == 200) {
            try {
                String response = this.request.readResponse(inputStream);
                // This is assigned before parse, so an unchecked exception from parse leaves this
                // unparsed -1 object in place.
                this.request.response = new LegoLoginResponse(-1);
                this.request.response.handleBody(response);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                this.request.response = new LegoLoginResponse(2);
                return;
            }
        }
        this.request.response = new LegoLoginResponse(2);
    }
}
