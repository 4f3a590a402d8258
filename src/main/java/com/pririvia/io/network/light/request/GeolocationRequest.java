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
 * Uploads a location JSON wrapped with device data and reports through a SimpleStatusResponse of
 * type 4.
 */
public class GeolocationRequest extends BaseRequest {
    private static final String TAG = GeolocationRequest.class.getCanonicalName();
    private String locationJson;

    public static final Parcelable.Creator<GeolocationRequest> CREATOR = new GeolocationRequestCreator();

    public GeolocationRequest(String locationJson) {
        super(4, 1, false, true);
        this.locationJson = locationJson;
    }

    public GeolocationRequest(Parcel in) {
        super(in);
        locationJson = in.readString();
    }

    private String buildPayload() {
        String payload = null;
        // A null location gives a null payload, and the request then fails as wrong data (4).
        if (locationJson != null) {
            JSONObject jObject;
            Map<String, Object> items = new HashMap<String, Object>();
            try {
                // Parsed first so that malformed location JSON is rejected before any upload and
                // is added as an object.
                jObject = new JSONObject(locationJson);
                items.put("phoneData", DeviceUtils.getCommonParams());
                items.put("format_ver", AppController.getInstance().getStore().getNotifier().getName());
                items.put("geoLocationData", jObject);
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
        response = new SimpleStatusResponse(4, 2);
    }

    @Override
    public void doRequest() {
        String payload = buildPayload();
        if (payload == null) {
            response = new SimpleStatusResponse(4, 4);
        } else {

            try {
                String geolocation = AppController.getInstance().getStore().getConfig().getGeolocationUrl();
                upload(geolocation, payload, new GeolocationCallback(this));
            } catch (IOException e) {
                e.printStackTrace();
                response = new SimpleStatusResponse(4, 2);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares the raw location JSON strings.
        return super.equals(o) ? ((GeolocationRequest) o).locationJson.equals(locationJson) : false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the base fields, matching the Parcel constructor.
        dest.writeString(locationJson);
    }
}
