/*
 * Holds the registration id and config id parsed from the server reply, plus the raw body text. It
 * writes them to a Parcel in the same order the Parcel constructor reads them back.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterResponse extends BaseResponse {
    private String registrationId;
    private int configId;
    private String responseBody = "";

    public RegisterResponse(int requestId) {
        super(3, requestId);
    }

    public RegisterResponse(Parcel in) {
        super(in);
        registrationId = in.readString();
        configId = in.readInt();
        responseBody = in.readString();
    }

    @Override
    public void handleBody(String body) {
        try {
            JSONObject result = super.parseJson(body);
            // A null result from parseJson leaves all fields unchanged. "id" is read before
            // "configID", so a missing "configID" leaves registrationId set while configId stays 0
            // and responseBody stays empty.
            if (result != null) {
                registrationId = result.getString("id");
                configId = result.getInt("configID");
                responseBody = body;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public int getConfigId() {
        return configId;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(registrationId);
        out.writeInt(configId);
        out.writeString(responseBody);
    }

    public static final Parcelable.Creator<RegisterResponse> CREATOR = new RegisterResponseCreator();
}
