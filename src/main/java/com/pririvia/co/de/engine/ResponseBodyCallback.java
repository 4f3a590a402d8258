package com.pririvia.co.de.engine;

import com.pririvia.io.network.light.request.HttpUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Stores the body of a 200 response in the fetcher; any other code leaves it unchanged.
 */
class ResponseBodyCallback implements HttpUtils.HttpResponseListener {
    final DirectionsTask.DirectionsFetcher fetcher;

    ResponseBodyCallback(DirectionsTask.DirectionsFetcher directionsFetcher) {
        fetcher = directionsFetcher;
    }

    @Override
    public void onResponse(int code, InputStream bodyStream) {
        if (code == 200 && bodyStream != null) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(bodyStream, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                fetcher.responseBody = sb.toString();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
