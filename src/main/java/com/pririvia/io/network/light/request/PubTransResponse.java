/*
 * Parses the trip reply JSON into a tripStatus plus either a server message or the raw trips array
 * text, and carries these through a Parcel. handleBody reads "status" and maps unknown values to
 * 0. It then reads "message" for 0 or "trips" for 1, and an empty trips array is turned into
 * status 2. Any JSON error sets the inherited status to 4.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.pririvia.co.de.engine.EventLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PubTransResponse extends BaseResponse {
    public static final String TAG = PubTransResponse.class.getCanonicalName();
    // 0: server sent a message, 1: server sent trips, 2: no trips
    private int tripStatus;
    private String trips;
    private String message = "";

    public PubTransResponse(int requestId) {
        super(704, requestId);
    }

    public PubTransResponse(Parcel in) {
        super(in);
        tripStatus = in.readInt();
        message = in.readString();
        trips = in.readString();
    }

    @Override
    public void handleBody(String body) {
        try {
            // Parsing is skipped when the inherited status is already 2 or 4, and a null body
            // leaves every field as it was.
            if (status != 2 && status != 4) {
                if (body != null) {
                    JSONObject json = new JSONObject(body);
                    tripStatus = json.getInt("status");
                    if (!(tripStatus == 0 || tripStatus == 1 || tripStatus == 2)) {
                        EventLogger.getInstance().logEvent(EventLogger.EventType.debug, "trip types: invalid option " + tripStatus);
                        // For example, a "status" of 5 is logged and treated as 0, so the code
                        // then requires a "message" key.
                        tripStatus = 0;
                    }
                    status = 1;
                    if (hasMessage()) {
                        message = json.getString("message");
                    } else if (!hasNoTrips()) {
                        JSONArray jsonArray = json.getJSONArray("trips");
                        // An empty array downgrades tripStatus to 2 and leaves trips null, so
                        // getTrips returns null.
                        if (jsonArray == null || jsonArray.length() == 0) {
                            tripStatus = 2;
                        } else {
                            trips = json.getString("trips");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A missing key or a malformed body lands here even after status was set to 1, and 4
            // overrides it.
            status = 4;
            e.printStackTrace();
        }
    }

    public boolean hasMessage() {
        return tripStatus == 0;
    }

    public boolean isStatusOne() {
        return tripStatus == 1;
    }

    public boolean hasNoTrips() {
        return tripStatus == 2;
    }

    public String getTrips() {
        return trips;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void writeToParcel(Parcel out, int f) {
        super.writeToParcel(out, f);
        out.writeInt(tripStatus);
        out.writeString(message);
        out.writeString(trips);
    }

    public static final Parcelable.Creator<PubTransResponse> CREATOR = new PubTransResponseCreator();
}
