package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.pririvia.app.AppController;

import java.io.IOException;

/**
 * Acknowledges a command by its id with a PUT. Failures are reported as a SimpleStatusResponse of
 * type 14.
 */
public class EndpointResultRequest extends BaseRequest {
    public static final String TAG = EndpointResultRequest.class.getCanonicalName();

    private long commandId;

    public static final Parcelable.Creator<EndpointResultRequest> CREATOR = new EndpointResultRequestCreator();

    public EndpointResultRequest(long commandId) {
        super(14, 1, true, true);
        this.commandId = commandId;
    }

    public EndpointResultRequest(Parcel in) {
        super(in);
        commandId = in.readLong();
    }

    @Override
    public boolean equals(Object o) {
        // Unlike the other requests, this ignores the base comparison: any two acknowledgements
        // for the same command id match.
        return (o instanceof EndpointResultRequest) && ((EndpointResultRequest) o).commandId == commandId;
    }

    @Override
    public void doRequest() {
        try {
            int deviceId = AppController.getInstance().getStore().getStorage().getConfigId();
            // For install id 42 and command 7 this gives end_point/command_ack/42/7, appended to
            // the base URL.
            String commandParam = "end_point/command_ack/" + deviceId + "/" + commandId;
            String url = AppController.getInstance().getStore().getConfig().getDomain() + commandParam;
            HttpUtils.put(url, 5000, 5000, new EndpointResultCallback(this));
        } catch (IOException e) {
            e.printStackTrace();
            response = new SimpleStatusResponse(14, 2);
        }
    }

    @Override
    public void generateFailedResponse() {
        response = new SimpleStatusResponse(14, 2);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the base fields, matching the Parcel constructor.
        dest.writeLong(commandId);
    }
}
