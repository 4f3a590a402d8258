package com.pririvia.co.common.remote;

import android.content.Context;

import com.pririvia.app.AppController;
import com.pririvia.co.DeviceUtils;
import com.pririvia.io.network.light.NetworkManager;
import com.pririvia.io.network.light.request.BaseResponse;
import com.pririvia.io.network.light.request.EndpointRequest;
import com.pririvia.io.network.light.request.EndpointResponse;
import com.pririvia.io.network.light.request.EndpointResultRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for a pending command when due (or when forced) and acknowledges the command id
 * it gets back.
 */
public class EndpointManager {

    public static void triggerIfDue(final Context context, boolean force) {
        long scheduled = AppController.getInstance().getStore().getStorage().getEndpointScheduleTime();
        if (!force && System.currentTimeMillis() < scheduled) {
            return;
        }
        AppController.getInstance().getStore().getStorage().setEndpointScheduleTime(DeviceUtils.getNextScheduledTime());
        NetworkManager.getInstance().send(new EndpointRequest(), context, new NetworkManager.ResponseCallback() {
            @Override
            public void onResponse(BaseResponse response) {
                if (response.getStatus() == 1 && response instanceof EndpointResponse) {
                    handleCommand(((EndpointResponse) response).getBody(), context);
                }
            }
        });
    }

    /**
     * The body looks like {"msg":{"cid":2},"ts":1434608402}; a missing or 0 command id means no
     * command.
     */
    static void handleCommand(String body, Context context) {
        try {
            JSONObject msg = new JSONObject(body).optJSONObject("msg");
            if (msg != null && msg.optLong("cid") > 0) {
                NetworkManager.getInstance().send(new EndpointResultRequest(msg.getLong("cid")), context, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
