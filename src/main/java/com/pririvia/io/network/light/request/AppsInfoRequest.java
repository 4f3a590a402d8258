/*
 * Uploads the stored info list, together with device parameters, to a URL given at construction.
 * buildBody puts the common device parameters under phoneData and the notifier name under
 * format_ver. It adds the stored data under info as a JSON object, an array or a plain string,
 * whichever parses. A missing body or empty URL gives status 4, and any exception during upload
 * gives status 2. The enabled flag is only carried through the parcel.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.text.TextUtils;

import com.pririvia.app.AppController;
import com.pririvia.app.DeviceUtils;
import com.pririvia.co.de.engine.EventLogger;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsInfoRequest extends BaseRequest {

    public static final String TAG = AppsInfoRequest.class.getCanonicalName();
    public static final Creator<AppsInfoRequest> CREATOR = new AppsInfoRequestCreator();

    private String url;
    private boolean enabled;

    public AppsInfoRequest(String url, boolean enabled) {
        // Type 5, high priority, persisted and single instance, so an offline request is kept in
        // storage and a newer one replaces an older one.
        super(5, REQUEST_PRIORITY_HIGH, true, true);
        this.url = url;
        this.enabled = enabled;
    }

    public AppsInfoRequest(Parcel source) {
        super(source);
        url = source.readString();
        enabled = source.readInt() == 1;
    }

    @Override
    public void doRequest() {
        String body = buildBody();
        if (body != null && !TextUtils.isEmpty(url)) {
            try {
                upload(url, body, new AppsInfoCallback(this));
            } catch (Exception e) {
                e.printStackTrace();
                response = new SimpleStatusResponse(5, 2);
            }
        } else { //unparsable
            // Reached when buildBody returned null or url is empty.
            response = new SimpleStatusResponse(5, 4);
        }
        EventLogger.getInstance().logEvent(EventLogger.EventType.debug, "appInfo sending status:" + response.getStatusText());
    }

    private String buildBody() {
        String result = null;
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject phoneData = new JSONObject();
            Map common = DeviceUtils.getCommonParams();
            for (Object key : common.keySet()) {
                phoneData.put(key.toString(), common.get(key));
            }
            jsonObject.put(MAP_PHONE_DATA_KEY, phoneData);
            jsonObject.put(MAP_FORMAT_VER_KEY, AppController.getInstance().getStore().getNotifier().getName());
            String data = AppController.getInstance().getStore().getStorage().getApInfoList();
            // With no stored data, result stays null and doRequest replies with status 4.
            if(!TextUtils.isEmpty(data)) {
                try {
                    // Tries an object first, then an array, then a raw string. For example,
                    // "[1,2]" fails as an object and goes in as an array, while "abc" goes in as
                    // text.
                    JSONObject obj = new JSONObject(data);
                    jsonObject.put("info", obj);
                } catch (JSONException e) {
                    try {
                        JSONArray obj1 = new JSONArray(data);
                        jsonObject.put("info", obj1);
                    } catch (JSONException e1) {
                        jsonObject.put("info", data);
                    }
                }
                result = jsonObject.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }


    @Override
    public void generateFailedResponse() {
        response = new SimpleStatusResponse(5, 2);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields first, then url and enabled as 1 or 0, in the order the Parcel constructor
        // reads them.
        super.writeToParcel(dest, flags);
        dest.writeString(url);
        dest.writeInt(enabled ? 1 : 0);
    }
}
