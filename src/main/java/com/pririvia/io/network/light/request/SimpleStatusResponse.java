/*
 * A response with no fields of its own. handleBody passes the body to the base parseJson, discards
 * the returned object and swallows JSONException, and parceling writes only the base fields.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

public class SimpleStatusResponse extends BaseResponse {
    public SimpleStatusResponse(int requestType, int requestId) {
        super(requestType, requestId);
    }

    public SimpleStatusResponse(Parcel in) {
        super(in);
    }

    @Override
    public void handleBody(String body) {
        try {
            super.parseJson(body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
    }

    public static final Parcelable.Creator<SimpleStatusResponse> CREATOR = new SimpleStatusResponseCreator();
}
