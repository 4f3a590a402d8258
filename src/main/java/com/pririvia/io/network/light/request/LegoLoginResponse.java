package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class LegoLoginResponse extends BaseResponse {
    private String driverGuid;
    private String carrierId;
    private String message;

    public static final Parcelable.Creator<LegoLoginResponse> CREATOR = new LegoLoginResponseCreator();

    public LegoLoginResponse(int status) {
        super(8, status);
    }

    public LegoLoginResponse(Parcel in) {
        super(in);
        driverGuid = in.readString();
        carrierId = in.readString();
        message = in.readString();
    }

    @Override
    public void handleBody(String body) {
        try {
            // Null for locally failed statuses or a null body; in that case every field stays
            // null.
            JSONObject jObject = super.parseJson(body);

            if (jObject != null) {
                // A rejected reply (server status 0) carries only "message". Any other reply
                // carries driverGUID and carrierID.
                if (status == 3) {
                    message = jObject.getString("message");
                } else {
                    driverGuid = jObject.getString("driverGUID");
                    carrierId = jObject.getString("carrierID");
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getDriverGuid() {
        return driverGuid;
    }

    public String getCarrierId() {
        return carrierId;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Parcel order is base fields, then driverGuid, carrierId and message; it must match the
        // Parcel constructor.
        dest.writeString(driverGuid);
        dest.writeString(carrierId);
        dest.writeString(message);
    }
}
