/*
 * Uploads a TripTypeLog to the trip-types URL from the app config. The log is serialized to JSON
 * text at construction, and that text is what gets parceled. doRequest parses it back into an
 * array inside a payload with "phoneData", "format_ver" and "tripTypes", then sends it with
 * TripUpdateCallback. A payload that cannot be built gives SimpleStatusResponse(7, 4), while an
 * upload IOException or generateFailedResponse gives SimpleStatusResponse(7, 2).
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import com.pririvia.app.AppController;
import com.pririvia.app.DeviceUtils;
import com.pririvia.v3.model.TripTypeLog;

public class TripUpdateRequest extends BaseRequest {
    public static final String TAG = TripUpdateRequest.class.getCanonicalName();
    private String tripsJson;

    public TripUpdateRequest(TripTypeLog trips) {
        super(7, 1, false, true);
        // The JSON text is captured here, so later changes to the TripTypeLog do not reach the
        // upload.
        tripsJson = trips.toJson().toString();
    }

    public TripUpdateRequest(Parcel in) {
        super(in);
        tripsJson = in.readString();
    }

    @Override
    public void doRequest() {
        final String payLoad = buildPayload();
        if (payLoad == null) {
            response = new SimpleStatusResponse(7,
                    4);
        } else {
            try {
                upload(AppController.getInstance().getStore()
                        .getConfig().getTripTypesUrl(), payLoad, new TripUpdateCallback(this));
            } catch (IOException e) {
                e.printStackTrace();
                response = new SimpleStatusResponse(7, 2);
            }
        }
    }

    private String buildPayload() {
        Map<String, Object> args = new HashMap<>();
        // A null tripsJson, or text that does not parse as a JSON array, makes buildPayload return
        // null.
        if (tripsJson != null) {
            try {
                final JSONArray trips = new JSONArray(tripsJson);
                args.put("phoneData", DeviceUtils.getCommonParams());
                args.put("format_ver", AppController.getInstance().getStore()
                        .getNotifier().getName());
                args.put("tripTypes", trips);
                return lib.json.util.JsonUtil.toJsonString(args);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void generateFailedResponse() {
        response = new SimpleStatusResponse(7,
                2);
    }

    @Override
    public void writeToParcel(Parcel out, int f) {
        super.writeToParcel(out, f);
        out.writeString(tripsJson);
    }

    public static final Parcelable.Creator<TripUpdateRequest> CREATOR = new TripUpdateRequestCreator();
}
