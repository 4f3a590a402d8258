package com.pririvia.io.network.light.request;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Only exactly 200 is parsed; any other code, or an IOException while reading or parsing, leaves
 * ConfigResponse(2).
 */
class ConfigCallback implements HttpUtils.HttpResponseListener {
    final ConfigRequest request;

    ConfigCallback(ConfigRequest configRequest) {
        this.request = configRequest;
    }

    @Override
    public void onResponse(int responseCode, InputStream inputStream) {
        if (responseCode == 200) {
            try {
                String response = this.request.readResponse(inputStream);
                if (!TextUtils.isEmpty(response)) {
                }
                // This is built whether or not the body is empty, so an empty body still reaches
                // parse.
                this.request.response = new ConfigResponse(-1);
                this.request.response.handleBody(response);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                this.request.response = new ConfigResponse(2);
                return;
            }
        }
        this.request.response = new ConfigResponse(2);
    }
}
