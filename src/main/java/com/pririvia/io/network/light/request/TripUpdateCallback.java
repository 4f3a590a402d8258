package com.pririvia.io.network.light.request;

import java.io.IOException;
import java.io.InputStream;

/**
 * Every path replaces request.response with a new SimpleStatusResponse tagged 7; there is no path
 * that keeps an earlier value.
 */
class TripUpdateCallback implements HttpUtils.HttpResponseListener {
    final TripUpdateRequest request;

    TripUpdateCallback(TripUpdateRequest tripUpdateRequest) {
        this.request = tripUpdateRequest;
    }

    @Override
    public void onResponse(int responseCode, InputStream inputStream) {
        // Only exactly 200 is parsed, so 201 or 204 also end up as status 2.
        if (responseCode == 200) {
            try {
                String response = this.request.readResponse(inputStream);
                // This is assigned before parse runs, so an unchecked exception from parse leaves
                // this unparsed -1 object in place.
                this.request.response = new SimpleStatusResponse(7, -1);
                this.request.response.handleBody(response);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                this.request.response = new SimpleStatusResponse(7, 2);
                return;
            }
        }
        this.request.response = new SimpleStatusResponse(7, 2);
    }
}
