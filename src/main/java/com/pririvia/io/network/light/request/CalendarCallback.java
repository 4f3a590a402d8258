package com.pririvia.io.network.light.request;

import java.io.IOException;
import java.io.InputStream;

/**
 * Every path replaces request.response with a new CalendarResponse, so callers never see a stale
 * one.
 */
class CalendarCallback implements HttpUtils.HttpResponseListener {
    final CalendarRequest request;

    CalendarCallback(CalendarRequest calendarRequest) {
        this.request = calendarRequest;
    }

    @Override
    public void onResponse(int responseCode, InputStream inputStream) {
        if (responseCode == 200) {
            try {
                String response = this.request.readResponse(inputStream);
                // This is assigned before parsing, so an unchecked exception from parse leaves
                // this -1 object, not status 2.
                this.request.response = new CalendarResponse(-1);
                this.request.response.handleBody(response);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                this.request.response = new CalendarResponse(2);
                return;
            }
        }
        this.request.response = new CalendarResponse(2);
    }
}
