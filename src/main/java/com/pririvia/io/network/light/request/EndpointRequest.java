package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.pririvia.app.AppController;

import java.io.IOException;

public class EndpointRequest extends BaseRequest {
    public static final String TAG = EndpointRequest.class.getCanonicalName();

    public static final Parcelable.Creator<EndpointRequest> CREATOR = new EndpointRequestCreator();

    public EndpointRequest() {
        super(13, 1, false, true);
    }

    public EndpointRequest(Parcel in) {
        super(in);
    }

    @Override
    public void doRequest() {
        // An IOException from the GET becomes sending failed (2).
        try {
            int deviceId = AppController.getInstance().getStore().getStorage().getConfigId();
            // No separator is added, so the base URL must end with "/". For install id 42 the path
            // becomes end_point/get_command/42.
            String url = AppController.getInstance().getStore().getConfig().getDomain() + "end_point/get_command/" + deviceId;
            HttpUtils.get(url, 5000, 5000, new EndpointCallback(this));
        } catch (IOException e) {
            e.printStackTrace();
            response = new EndpointResponse(2);
        }
    }

    @Override
    public void generateFailedResponse() {
        response = new EndpointResponse(2);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }
}
