/*
 * Reply used for ARequest and BRequest. handleBody parses the server's JSON "status" into status2,
 * folds unknown values to 0 and sets status to 1. Replies already marked 2 or 4 by the request are
 * left as they are.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;

import com.pririvia.co.de.engine.EventLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class AResponse extends BaseResponse {
    public static final Creator<AResponse> CREATOR = new AResponseCreator();

    private int status2;

    public AResponse(int type, int status) {
        super(type, status);
    }

    public AResponse(Parcel source) {
        super(source);
    }

    @Override
    public void handleBody(String responseBody) {
        try {
            // For example, {"status":3} gives status2 3 and status 1, and {"status":7} gives
            // status2 0. A body that is not JSON, or that has no "status" key, throws and gives
            // status 4.
            if (status != 2 && status != 4 && responseBody != null) {
                JSONObject jsonObject = new JSONObject(responseBody);
                status2 = jsonObject.getInt("status");
                EventLogger.getInstance().logEvent(EventLogger.EventType.debug, "Aresponse status: " + status2 + ", t:" +  getType());
                if(status2 == 0 || status2 == 1 || status2 == 2 || status2 == 3){
                //known status
                } else {
                    status2 = 0;
                }

                status = 1;
            }
        } catch (JSONException e) {
            status = 4;
            e.printStackTrace();
        }
    }

    public int getStatus2(){
        return status2;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }
}
