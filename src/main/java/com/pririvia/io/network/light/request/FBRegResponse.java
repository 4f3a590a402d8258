package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class FBRegResponse extends BaseResponse {
    private String body;
    private String facebookId;
    private String userId;

    public static final Parcelable.Creator<FBRegResponse> CREATOR = new FBRegResponseCreator();

    public FBRegResponse(int status, String facebookId) {
        super(1, status);
        this.facebookId = facebookId;
    }

    public FBRegResponse(Parcel in) {
        super(in);
        facebookId = in.readString();
        userId = in.readString();
    }

    @Override
    public void handleBody(String body) {
        try {
            // Returns null for locally failed statuses (2, 4) or a null body, which leaves userId
            // unset.
            JSONObject jObject = super.parseJson(body);

            if (jObject != null) {
                // A reply without "id" throws here, so userId stays null even when the status was
                // already set to OK.
                userId = jObject.getString("id");
                this.body = body;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getUserId() {
        return userId;
    }

    public String getFacebookId() {
        return facebookId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Parcel order is base fields, then facebookId, then userId; the Parcel constructor reads
        // in the same order.
        dest.writeString(facebookId);
        dest.writeString(userId);
    }
}
