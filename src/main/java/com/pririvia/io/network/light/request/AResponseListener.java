/*
 * Turns an HTTP result into an AResponse stored on the ARequest's response field. A non-200 code
 * or a failed body read yields AResponse(705, 2), while a 200 with a readable body yields
 * AResponse(705, -1), which then parses the body itself.
 */
package com.pririvia.io.network.light.request;

import java.io.IOException;
import java.io.InputStream;

class AResponseListener implements HttpUtils.HttpResponseListener {
    final ARequest request;

    AResponseListener(final ARequest r) {
        request = r;
    }

    @Override
    public void onResponse(final int code, final InputStream stream) {
        if (code != 200) {
            request.response = new AResponse(705,
                    2);
        } else {
            try {
                String body = request.readResponse(stream);
                request.response = new AResponse(705, -1);
                request.response.handleBody(body);
            } catch (IOException e) {
                e.printStackTrace();
                request.response = new AResponse(705,
                        2);
            }
        }
    }
}
