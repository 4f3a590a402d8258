package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.pririvia.app.AppController;

import java.io.IOException;

/**
 * Fetches calendar data. Type 6 is the same code CalendarResponse uses.
 */
public class CalendarRequest extends BaseRequest {
    public static final String TAG = CalendarRequest.class.getCanonicalName();
    private String calendarId;

    public static final Parcelable.Creator<CalendarRequest> CREATOR = new CalendarRequestCreator();

    public CalendarRequest(String calendarId) {
        super(6, 1, false, true);
        this.calendarId = calendarId;
    }

    public CalendarRequest(Parcel in) {
        super(in);
        calendarId = in.readString();
    }

    @Override
    public void doRequest() {
        // A null or empty id fails as wrong data (4) without any network call.
        if (calendarId == null || calendarId.length() == 0) {
            response = new CalendarResponse(4);
        } else {
            try {
                // The calendar id is not part of this URL; it is used only by equals.
                String event = AppController.getInstance().getStore().getConfig().getCalendarUrl();
                HttpUtils.get(event, 2000, 2000, new CalendarCallback(this));
            } catch (IOException e) {
                e.printStackTrace();
                response = new CalendarResponse(2);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Two requests match only when the base comparison holds and the ids are equal.
        return super.equals(o) ? ((CalendarRequest) o).calendarId.equals(calendarId) : false;
    }

    @Override
    public void generateFailedResponse() {
        response = new CalendarResponse(2);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the base fields, in the order the Parcel constructor reads it.
        dest.writeString(calendarId);
    }
}
