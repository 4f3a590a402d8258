package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.pririvia.app.AppController;
import com.pririvia.app.DeviceUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import lib.json.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers a Facebook profile. Failure responses carry the Facebook id only if it was already
 * read from the profile JSON.
 */
public class FBRegRequest extends BaseRequest {
    private static final String TAG = FBRegRequest.class.getCanonicalName();
    private String facebookJson;
    /**
     * Not parcelled. It is set only while the payload is built, so it stays null until doRequest
     * runs.
     */
    String facebookId;

    public static final Parcelable.Creator<FBRegRequest> CREATOR = new FBRegRequestCreator();

    public FBRegRequest(String facebookJson) {
        super(1, 2, false, true);
        this.facebookJson = facebookJson;
    }

    public FBRegRequest(Parcel in) {
        super(in);
        facebookJson = in.readString();
    }

    private String buildPayload() {
        String payload = null;
        if (facebookJson != null) {
            JSONObject jObject;
            Map<String, Object> items = new HashMap<String, Object>();
            try {
                // Invalid profile JSON, or JSON without "id", returns null, and the request then
                // fails as wrong data (4).
                jObject = new JSONObject(facebookJson);
                items.put("phoneData", DeviceUtils.getCommonParams());
                items.put("format_ver", AppController.getInstance().getStore().getNotifier().getName());
                items.put("facebook_info", jObject);
                // Read after the map is filled, so a missing "id" still discards the whole
                // payload.
                facebookId = jObject.getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
                return payload;
            }
            payload = JsonUtil.toJson(items);
        }

        return payload;
    }

    @Override
    public void generateFailedResponse() {
        response = new FBRegResponse(2, facebookId);
    }

    @Override
    public void doRequest() {
        String payload = buildPayload();
        if (payload == null) {
            response = new FBRegResponse(4, facebookId);
        } else {
            try {
                String fbreg = AppController.getInstance().getStore().getConfig().getFacebookUrl();
                upload(fbreg, payload, new FBRegCallback(this));
            } catch (IOException e) {
                e.printStackTrace();
                response = new FBRegResponse(2, facebookId);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares the raw profile JSON strings.
        return super.equals(o) ? ((FBRegRequest) o).facebookJson.equals(facebookJson) : false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(facebookJson);
    }
}
