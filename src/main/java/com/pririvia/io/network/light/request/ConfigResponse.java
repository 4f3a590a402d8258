package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigResponse extends BaseResponse {

    private String body;
    private String message;

    public static final Parcelable.Creator<ConfigResponse> CREATOR = new ConfigResponseCreator();

    public ConfigResponse(int status) {
        super(2, status);
    }

    public ConfigResponse(Parcel in) {
        super(in);
    }

    @Override
    public void handleBody(String body) {
        try {
            // Called only to set the status. The returned object is discarded and the body is
            // parsed again below.
            super.parseJson(body);
            JSONObject jObject = new JSONObject(body);
            // A reply without "message" throws here, leaving message and body null while the
            // status stays as set above.
            message = jObject.getString("message");
            if (message == null) {
                message = "absent message";
            }
            this.body = body;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getBody() {
        return body;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }
}
