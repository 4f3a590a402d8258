package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarResponse extends BaseResponse {

    private String body;
    public static final Parcelable.Creator<CalendarResponse> CREATOR = new CalendarResponseCreator();

    public CalendarResponse(int status) {
        super(6, status);
    }

    public CalendarResponse(Parcel in) {
        super(in);
    }

    @Override
    public void handleBody(String body) {
        parseJson(body);
        this.body = body;

    }

    // only checks the body and sets the status; no parsed object is returned
    @Override
    protected JSONObject parseJson(String body) {
        if (status != 2 && status != 4 && body != null) {
            // An empty JSON array means there is no calendar data and is treated as rejected (3).
            if ("[]".equals(body)) {
                this.body = null;
                status = 3;
            } else {
                try {
                    // Parsed only to check that the body is a JSON object; the parsed result is
                    // discarded.
                    new JSONObject(body);
                    this.body = body;
                } catch (JSONException e) {
                    status = 3;
                    this.body = null;
                }
                status = 1;
            }
        }
        return null;
    }

    public String getBody() {
        return body;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only type and status go into the parcel, so body is null on the receiving side.
        super.writeToParcel(dest, flags);
    }
}
