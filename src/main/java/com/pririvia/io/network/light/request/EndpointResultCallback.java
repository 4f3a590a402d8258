package com.pririvia.io.network.light.request;

import java.io.IOException;
import java.io.InputStream;

/**
 * This reports only the transport outcome: status 1 for a readable 200 body, and status 2 for any
 * other code or an IOException while reading.
 */
class EndpointResultCallback implements HttpUtils.HttpResponseListener {
    final EndpointResultRequest request;

    EndpointResultCallback(EndpointResultRequest endpointResultRequest) {
        this.request = endpointResultRequest;
    }

    @Override
    public void onResponse(int responseCode, InputStream inputStream) {
        if (responseCode == 200) {
            try {
                // The body is consumed but not parsed; a 200 alone counts as success.
                this.request.readResponse(inputStream);
                this.request.response = new SimpleStatusResponse(14, 1);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                this.request.response = new SimpleStatusResponse(14, 2);
                return;
            }
        }
        this.request.response = new SimpleStatusResponse(14, 2);
    }
}
