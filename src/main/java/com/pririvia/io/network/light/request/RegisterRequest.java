/*
 * Sends a registration payload to a given URL. doRequest turns the stored JSON text into the final
 * body via buildPayload and uploads it with RegisterRequestListener, which fills in the response.
 * If the body cannot be built, the response is RegisterResponse(4). An IOException during upload,
 * or a call to generateFailedResponse, gives RegisterResponse(2). The payload and URL are written
 * to a Parcel in that order.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import com.pririvia.app.AppController;
import com.pririvia.app.DeviceUtils;

public class RegisterRequest extends BaseRequest {
    @SuppressWarnings("unused")
    private static final String TAG = RegisterRequest.class.getCanonicalName();

    private String payload;

    private String url;

    public RegisterRequest(String pubTransJson, String regUrl) {
        super(3, 0, false, true);
        // Only the URL is checked here. A null payload is accepted and later makes doRequest
        // record RegisterResponse(4).
        if (regUrl == null) throw new IllegalArgumentException("reg url can't be null");
        payload = pubTransJson;
        url = regUrl;
    }

    public RegisterRequest(Parcel in) {
        super(in);
        payload = in.readString();
        url = in.readString();
    }

    @Override
    public void generateFailedResponse() {
        response = new RegisterResponse(2);
    }

    @Override
    public void doRequest() {
        String payloadS = buildPayload();
        if (payloadS == null) {
            response = new RegisterResponse(4);
        } else {
            try {
                upload(url, payloadS, new RegisterRequestListener(this));
            } catch (IOException e) {
                e.printStackTrace();
                response = new RegisterResponse(2);
            }
        }
    }

    /**
     * Returns null when payload is null or is not a JSON object. Otherwise "format_ver" and
     * "phoneData" are added before it goes to JsonUtil.
     */
    private String buildPayload() {
        if (payload == null) return null;
        String payloadS = null;
        JSONObject payloadObj = null;
        try {
            // The stored text must be a JSON object, and the two added keys overwrite any existing
            // keys of the same name.
            payloadObj = new JSONObject(payload);
            payloadObj.put("format_ver", AppController.getInstance().getStore().getNotifier().getName());
            payloadObj.put("phoneData", new JSONObject(DeviceUtils.getCommonParams()));
        } catch (JSONException e) {
            e.printStackTrace();
            // payloadS is still null here, so a JSON error makes buildPayload return null.
            return payloadS;
        }
        payloadS = lib.json.util.JsonUtil.toJsonString(payloadObj);
        return payloadS;
    }

    @Override
    public boolean equals(final Object o) {
        if (!super.equals(o)) return false;
        // Beyond what the base equals checks, only payload is compared and url is ignored.
        return ((RegisterRequest) o).payload.equals(payload);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(payload);
        out.writeString(url);
    }

    public static final Parcelable.Creator<RegisterRequest> CREATOR = new RegisterRequestCreator();
}
