/*
 * Stores the result of a PubTransRequest in its response field. A non-200 status gives
 * PubTransResponse(2), while a 200 body is read and parsed by a fresh PubTransResponse(-1). If
 * reading fails, the error is printed and logged through EventLogger as a debug event, and
 * PubTransResponse(2) becomes the response.
 */
package com.pririvia.io.network.light.request;

import java.io.IOException;
import java.io.InputStream;

import com.pririvia.co.de.engine.EventLogger;

class PubTransRequestListener implements HttpUtils.HttpResponseListener {
    final PubTransRequest request;

    PubTransRequestListener(final PubTransRequest r) {
        request = r;
    }

    @Override
    public void onResponse(final int code, final InputStream stream) {
        if (code != 200) {
            request.response = new PubTransResponse(2);
        } else {
            try {
                String body = request.readResponse(stream);
                request.response = new PubTransResponse(-1);
                request.response.handleBody(body);
            } catch (IOException e) {
                e.printStackTrace();
                EventLogger.getInstance().logEvent(EventLogger.EventType.debug,
                        "trip types: failed; error:" + e.getMessage());
                request.response = new PubTransResponse(2);
            }
        }
    }
}
