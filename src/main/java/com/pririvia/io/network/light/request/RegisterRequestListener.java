/*
 * Fills in a RegisterRequest's response. A non-200 status or an IOException while reading yields
 * RegisterResponse(2). A 200 with a readable body yields RegisterResponse(-1), which parses the
 * body into registration fields.
 */
package com.pririvia.io.network.light.request;

import java.io.IOException;
import java.io.InputStream;

class RegisterRequestListener implements HttpUtils.HttpResponseListener {
    final RegisterRequest request;

    RegisterRequestListener(final RegisterRequest r) {
        request = r;
    }

    @Override
    public void onResponse(final int code, final InputStream stream) {
        if (code != 200) {
            request.response = new RegisterResponse(2);
        } else {
            try {
                String body = request.readResponse(stream);
                request.response = new RegisterResponse(-1);
                request.response.handleBody(body);
            } catch (IOException e) {
                e.printStackTrace();
                request.response = new RegisterResponse(2);
            }
        }
    }
}
