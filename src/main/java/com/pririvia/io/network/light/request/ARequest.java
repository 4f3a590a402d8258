/*
 * Sends a bundle and hash as a JSON body to the configured domain plus "v1/sdk_connect". The
 * request has type 705 and high priority; it is not persisted and is single-instance. Type 705 is
 * not exempt from the client-ID check in SenderService, so without a client ID, or without
 * network, it is failed at once through generateFailedResponse instead of being queued. doRequest
 * sets a failure reply itself when the body or the post fails; otherwise the result goes to
 * AResponseListener. The Parcel constructor and writeToParcel carry bundle and hash across the
 * Intent.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.text.TextUtils;

import com.pririvia.app.AppController;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ARequest extends BaseRequest {
    public static final String TAG = ARequest.class.getCanonicalName();
    public static final Creator<ARequest> CREATOR = new ARequestCreator();

    private String bundle;
    private String hash;

    public ARequest(String bundle, String hash) {
        // Arguments: type 705, high priority, persist false, single instance true.
        super(705, BaseRequest.REQUEST_PRIORITY_HIGH, false, true);
        this.bundle = bundle;
        this.hash = hash;
    }

    public ARequest(Parcel source) {
        super(source);
        bundle = source.readString();
        hash = source.readString();
    }

    @Override
    public void doRequest() {
        // The body is null only when building the JSON throws.
        String body = buildBody();
        if (body != null) {
            try {
                String url = AppController.getInstance().getStore().getConfig().getDomain() + "v1/sdk_connect";
                if (TextUtils.isEmpty(url)) {
                    response = new AResponse(705, 2);
                } else {
                    // A successful post hands the HTTP result to an AResponseListener built around
                    // this request.
                    upload(url, body, new AResponseListener(this));
                }
            } catch (IOException e) {
                e.printStackTrace();
                response = new AResponse(705, 2);
            }
        } else { //unparsable
            response = new AResponse(705, 4);
        }
    }

    @Override
    protected void upload(String url, String body, HttpUtils.HttpResponseListener listener) throws IOException {
        HttpUtils.postBody(url, BaseRequest.DEFAULT_REQUEST_TIMEOUT, BaseRequest.DEFAULT_REQUEST_TIMEOUT, body, listener);
    }

    private String buildBody() {
        String result = null;
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("bundle", bundle);
            jsonObject.put("hash", hash);
            result = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public boolean equals(Object that) {
        // The base check already requires the same type, so this adds only the cast.
        return super.equals(that) && ((ARequest) that).type == this.type;
    }

    @Override
    public void generateFailedResponse() {
        response = new AResponse(705, 2);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields go first, then bundle and hash in the order the Parcel constructor reads
        // them.
        super.writeToParcel(dest, flags);
        dest.writeString(bundle);
        dest.writeString(hash);
        dest.writeInt(type);
    }
}
