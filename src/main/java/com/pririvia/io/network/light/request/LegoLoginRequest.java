package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a phone number and code to a URL given by the caller. Type 8 is the same code
 * LegoLoginResponse uses.
 */
public class LegoLoginRequest extends BaseRequest {
    private static final String TAG = LegoLoginRequest.class.getCanonicalName();
    private String phoneNumber;
    private String code;
    private String regUrl;

    public static final Parcelable.Creator<LegoLoginRequest> CREATOR = new LegoLoginRequestCreator();

    public LegoLoginRequest(String phoneNumber, String code, String regUrl) {
        super(8, 0, false, true);
        // The URL is the only upload target and has no fallback, so it is required here. The
        // Parcel constructor does not check it again.
        if (regUrl == null) {
            throw new IllegalArgumentException("reg url can't be null");
        }
        this.phoneNumber = phoneNumber;
        this.code = code;
        this.regUrl = regUrl;
    }

    public LegoLoginRequest(Parcel in) {
        super(in);
        phoneNumber = in.readString();
        code = in.readString();
        regUrl = in.readString();
    }

    private String buildPayload() {
        // JSONObject.put with a null value removes the key, so a null phone number or code is
        // simply left out of the payload.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phoneNumber", phoneNumber);
            jsonObject.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return jsonObject.toString();
    }

    @Override
    public void generateFailedResponse() {
        response = new LegoLoginResponse(2);
    }

    @Override
    public void doRequest() {
        String payload = buildPayload();
        if (payload == null) {
            response = new LegoLoginResponse(4);
        } else {
            try {
                upload(regUrl, payload, new LegoLoginCallback(this));
            } catch (IOException e) {
                e.printStackTrace();
                response = new LegoLoginResponse(2);
            }
        }
    }

    @Override
    protected void upload(String endpointUrl, String payload, HttpUtils.HttpResponseListener listener) throws IOException {
        // Posts the raw payload, passing 2000 and 0 as the HttpUtils timing arguments.
        HttpUtils.postBody(endpointUrl, 2000, 0, payload, listener);
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares phone numbers only, so a different code still matches.
        return super.equals(o) ? TextUtils.equals(((LegoLoginRequest) o).phoneNumber, phoneNumber) : false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The order phoneNumber, code, regUrl must match the Parcel constructor.
        dest.writeString(phoneNumber);
        dest.writeString(code);
        dest.writeString(regUrl);
    }
}
