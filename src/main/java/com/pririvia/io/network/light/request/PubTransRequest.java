package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.pririvia.app.AppController;
import com.pririvia.co.de.engine.EventLogger;

import java.io.IOException;

import lib.json.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the install id and, when one is stored, the driver data.
 */
public class PubTransRequest extends BaseRequest {
    private static final String TAG = PubTransRequest.class.getCanonicalName();

    public static final Parcelable.Creator<PubTransRequest> CREATOR = new PubTransRequestCreator();

    public PubTransRequest() {
        super(704, 2, false, true);
    }

    public PubTransRequest(Parcel in) {
        super(in);
    }

    private String buildPayload() {
        String payload;
        try {
            JSONObject jObject = new JSONObject();
            jObject.put("iid", AppController.getInstance().getStore().getStorage().getConfigId());
            JSONObject driver = AppController.getInstance().getStore().getNotifier().getTripJson();
            // driverData is left out of the payload when no driver is stored.
            if (driver != null) {
                jObject.put("driverData", driver);
            }
            payload = JsonUtil.toJsonString(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return payload;
    }

    @Override
    public void generateFailedResponse() {
        response = new PubTransResponse(2);
    }

    @Override
    public void doRequest() {
        String payload = buildPayload();

        if (payload == null) {
            response = new PubTransResponse(4);
        } else {
            try {
                String url = AppController.getInstance().getStore().getConfig().getServerTripTypesUrl();
                // With no URL configured, the event is logged and the reply becomes sending failed
                // (2) through generateFailedResponse.
                if (url == null) {
                    EventLogger.getInstance().logEvent(EventLogger.EventType.debug, "trip types: no URL found for system flagging ");
                    generateFailedResponse();
                } else {
                    upload(url, payload, new PubTransRequestListener(this));
                }
            } catch (IOException e) {
                e.printStackTrace();
                // The exception message goes into the event log so that upload failures can be
                // traced.
                EventLogger.getInstance().logEvent(EventLogger.EventType.debug, "trip types: failed; error:" + e.getMessage());
                response = new PubTransResponse(2);
            }
        }

    }

    @Override
    protected void upload(String endpointUrl, String payload, HttpUtils.HttpResponseListener listener) throws IOException {
        // Posts the raw payload, passing 2000 and 0 as the HttpUtils timing arguments, the same as
        // the login request.
        HttpUtils.postBody(endpointUrl, 2000, 0, payload, listener);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }
}
