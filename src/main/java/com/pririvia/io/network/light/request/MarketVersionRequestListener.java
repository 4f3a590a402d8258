/*
 * Records the outcome of a MarketVersionRequest on its response field. A non-200 status or an
 * IOException while reading gives MarketVersionResponse(2). A 200 with a readable body gives
 * MarketVersionResponse(1), which is assigned before it parses the body.
 */
package com.pririvia.io.network.light.request;

import java.io.IOException;
import java.io.InputStream;

class MarketVersionRequestListener implements HttpUtils.HttpResponseListener {
    final MarketVersionRequest request;

    MarketVersionRequestListener(final MarketVersionRequest request) {
        this.request = request;
    }

    @Override
    public void onResponse(final int code, final InputStream stream) {
        if (code != 200) {
            request.response = new MarketVersionResponse(2);
        } else {
            try {
                String body = request.readResponse(stream);
                request.response = new MarketVersionResponse(1);
                request.response.handleBody(body);
            } catch (IOException e) {
                e.printStackTrace();
                request.response = new MarketVersionResponse(2);
            }
        }
    }
}
