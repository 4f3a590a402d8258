package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pririvia.app.AppController;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import lib.json.util.JsonUtil;

/**
 * Uploads the push token with the device id and reports through a SimpleStatusResponse of type 12.
 */
public class GCMUploadRequest extends BaseRequest {
    public static final String TAG = GCMUploadRequest.class.getCanonicalName();
    private String deviceToken;
    private int deviceId;

    public static final Parcelable.Creator<GCMUploadRequest> CREATOR = new GCMUploadRequestCreator();

    public GCMUploadRequest(String token, int deviceId) {
        super(12, 1, true, true);
        this.deviceToken = token;
        this.deviceId = deviceId;
    }

    public GCMUploadRequest(Parcel in) {
        super(in);
        deviceToken = in.readString();
        deviceId = in.readInt();
    }

    @Override
    public void doRequest() {
        String payload = buildPayload();
        if (payload == null) {
            response = new SimpleStatusResponse(12, 4);
        } else {
            try {
                String gcm = AppController.getInstance().getStore().getConfig().getDeviceTokenUpdateUrl();
                // A null or empty upload URL fails as sending failed (2) without any network call.
                if (TextUtils.isEmpty(gcm)) {
                    response = new SimpleStatusResponse(12, 2);
                } else {
                    upload(gcm, payload, new GCMUploadCallback(this));
                }
            } catch (IOException e) {
                e.printStackTrace();
                response = new SimpleStatusResponse(12, 2);
            }
        }
    }

    @Override
    protected void upload(String endpointUrl, String payload, HttpUtils.HttpResponseListener listener) throws IOException {
        HttpUtils.postBody(endpointUrl, 2000, 2000, payload, listener);
    }

    /**
     * The keys sent are deviceToken, id and the fixed OS value "Android".
     */
    private String buildPayload() {
        Map<String, Object> items = new HashMap<String, Object>();
        items.put("deviceToken", deviceToken);
        items.put("id", deviceId);
        items.put("OS", "Android");
        return JsonUtil.toJson(items);
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares tokens only; the device id is ignored.
        return super.equals(o) ? ((GCMUploadRequest) o).deviceToken.equals(deviceToken) : false;
    }

    @Override
    public void generateFailedResponse() {
        response = new SimpleStatusResponse(12, 2);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(deviceToken);
        dest.writeInt(deviceId);
    }
}
