package com.pririvia.io.network.light.request;

import java.io.IOException;
import java.io.InputStream;

/**
 * Every path replaces request.response with a new SimpleStatusResponse tagged 4.
 */
class GeolocationCallback implements HttpUtils.HttpResponseListener {
    final GeolocationRequest request;

    GeolocationCallback(GeolocationRequest geolocationRequest) {
        this.request = geolocationRequest;
    }

    @Override
    public void onResponse(int responseCode, InputStream inputStream) {
        // Only exactly 200 is parsed, so 201 or 204 also end up as status 2.
        if (responseCode == 200) {
            try {
                String response = this.request.readResponse(inputStream);
                // This is assigned before parse, so an unchecked exception from parse leaves this
                // unparsed -1 object in place.
                this.request.response = new SimpleStatusResponse(4, -1);
                this.request.response.handleBody(response);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                this.request.response = new SimpleStatusResponse(4, 2);
                return;
            }
        }
        this.request.response = new SimpleStatusResponse(4, 2);
    }
}
