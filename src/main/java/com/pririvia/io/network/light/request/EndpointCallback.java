package com.pririvia.io.network.light.request;

import java.io.IOException;
import java.io.InputStream;

class EndpointCallback implements HttpUtils.HttpResponseListener {
    final EndpointRequest request;

    EndpointCallback(EndpointRequest endpointRequest) {
        this.request = endpointRequest;
    }

    @Override
    public void onResponse(int responseCode, InputStream inputStream) {
        // Any code other than exactly 200 yields EndpointResponse(2) without reading the stream.
        if (responseCode == 200) {
            try {
                String response = this.request.readResponse(inputStream);
                // This starts at 1, not the -1 the sibling callbacks use before parsing; an
                // unchecked exception from parse leaves this value.
                this.request.response = new EndpointResponse(1);
                this.request.response.handleBody(response);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                this.request.response = new EndpointResponse(2);
                return;
            }
        }
        this.request.response = new EndpointResponse(2);
    }
}
