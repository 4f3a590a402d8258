/*
 * Parses the tips server's reply into a server status plus, depending on it, either an error
 * message or a new version and tips JSON string. handleBody first uses the base status to decide
 * whether to parse at all, then overwrites that base status. It becomes 1 after a successful parse
 * and 4 when the reply isn't valid JSON or lacks a required key. The getters read the fields
 * handleBody left behind, and writeToParcel sends status4, version, tips and message in the order
 * the Parcel constructor reads them.
 */
package com.velsavan.bestdriver.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pririvia.co.de.engine.EventLogger;
import com.pririvia.io.network.light.request.BaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * status is the base status; status4 holds the server's own "status" field. The predicates map
 * status4 0 to 3 to error, updated, unchanged and rejected.
 */
public class TipsResponse extends BaseResponse {
    public static final Parcelable.Creator<TipsResponse> CREATOR = new TipsResponseCreator();

    /**
     * Stays 0 unless an updated reply supplies it.
     */
    private int version;
    /**
     * Starts at 0, so a response built from a status alone already reports isStatusError.
     */
    private int status4;
    private String tips = "";
    private String message = "";

    public TipsResponse(int status) {
		super(700, status);
    }

    public TipsResponse(Parcel in) {
		super(in);
		status4 = in.readInt();
		version = in.readInt();
		tips = in.readString();
		message = in.readString();
    }

    @Override
    public void handleBody(String body) {
		try {
		    // Failed or unbuildable responses and null bodies keep their status and every field at
		    // its default.
		    if (status == 2
			    || status == 4 || body == null) {

		    } else {
			JSONObject json = new JSONObject(body);
			// A missing or non-integer status key throws JSONException, which the outer catch
			// turns into base status 4.
			status4 = json.getInt("status");
			// A server status outside 0 to 3 is logged and forced to 0, so isStatusError then holds.
			if (!(status4 == 0 || status4 == 1 || status4 == 2 || status4 == 3)) {
			    EventLogger.getInstance().logEvent(
				    EventLogger.EventType.debug,
				    "Driving tips verions not changed, server_status = " + status4);
			    status4 = 0;
			}
			// The base status becomes 1 for any reply that parsed, server errors included. Callers
			// must use the status4 predicates for the server's verdict.
			status = 1;
			// Unchanged and rejected replies read nothing beyond the status key.
			if (isStatusError()) {
			    // An error reply without a message key throws, so base status goes to 4 while
			    // status4 stays 0.
			    message = json.getString("message");
			} else if (isStatusUpdated()) {
			    // Example: a reply of {"status":1,"version":7,"tips":""} stores version 7, then
			    // finds tips empty and sets status4 to 2. The response then reads as unchanged
			    // even though version is already 7.
			    version = json.getInt("version");
			    tips = json.getString("tips");
			    if (TextUtils.isEmpty(tips)) {
				EventLogger
					.getInstance()
					.logEvent(
						EventLogger.EventType.debug,
						"Driving tips verions not changed because empty json from server");
				status4 = 2;
			    } else {
				try {
				    // The parsed object is discarded. This only checks that tips holds a JSON
				    // object.
				    new JSONObject(tips);
				} catch (JSONException e) {
				    EventLogger
					    .getInstance()
					    .logEvent(
						    EventLogger.EventType.debug,
						    "Driving tips verions not changed because currepted json from server");
				    status4 = 2;
				}
			    }
			}
		    }
		} catch (JSONException e) {
		    EventLogger
			    .getInstance()
			    .logEvent(
				    EventLogger.EventType.debug,
				    "Driving tips verions not changed, currepted json from server");
		    // Fields set before the failing key keep their values. For example, version stays set
		    // if tips was missing.
		    status = 4;
		    e.printStackTrace();
		}
    }

    public boolean isStatusError() {
		return status4 == 0;
    }

    public boolean isStatusUpdated() {
		return status4 == 1;
    }

    public boolean isStatusUnchanged() {
		return status4 == 2;
    }

    public boolean isStatusRejected() {
		return status4 == 3;
    }

    public int getVersion() {
		return version;
    }

    public String getTips() {
		return tips;
    }

    public String getMessage() {
		return message;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(status4);
		dest.writeInt(version);
		dest.writeString(tips);
		dest.writeString(message);
    }

}
