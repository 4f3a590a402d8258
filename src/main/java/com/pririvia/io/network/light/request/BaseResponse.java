package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every reply: a type code that matches its request, plus a status. Subclasses fill their
 * own fields from the server body in handleBody.
 */
public abstract class BaseResponse implements Parcelable {
    protected int type;
    // -1 undefined, 1 OK, 2 sending failed, 3 rejected, 4 wrong data
    protected int status = -1;

    public BaseResponse(int type, int status) {
        this.type = type;
        this.status = status;
    }

    public BaseResponse(Parcel in) {
        type = in.readInt();
        status = in.readInt();
    }

    /**
     * parse json and check status and result. Don't forget to call this to set status
     *
     * @param body json string
     * @return valid parsed JSonObject if success
     * @throws JSONException
     */
    protected JSONObject parseJson(String body) throws JSONException {
        JSONObject jsonObject = null;
        // Statuses 2 and 4 mean the reply already failed locally, so any body is ignored and that
        // status is kept.
        if (status != 2 && status != 4 && body != null) {
            jsonObject = new JSONObject(body);
            // A server "status" of 0 becomes rejected (3) and any other number becomes OK (1). A
            // missing "status" key throws JSONException.
            status = jsonObject.getInt("status") == 0 ? 3 : 1;
        }
        return jsonObject;
    }

    public abstract void handleBody(final String body);

    public int getStatus() {
        return status;
    }

    public int getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel order is type, then status. The Parcel constructor reads in this order, and
        // subclasses append their fields after it.
        dest.writeInt(type);
        dest.writeInt(status);
    }

    public String getStatusText() {
        String statusText;
        switch (status) {
            case -1:
                statusText = "undefined";
                break;
            case 1:
                statusText = "OK";
                break;
            case 2:
                statusText = "sending failed";
                break;
            case 3:
                statusText = "rejected";
                break;
            case 4:
                statusText = "wrong data";
                break;
            default:
                statusText = "unknown";
                break;
        }
        return statusText;
    }
}
