package com.pririvia.co.common.remote;

import android.content.Context;
import android.text.format.DateUtils;

import com.pririvia.app.AppController;
import com.pririvia.co.de.engine.EventLogger;
import com.pririvia.io.network.light.NetworkManager;
import com.pririvia.io.network.light.request.BaseResponse;
import com.pririvia.io.network.light.request.EndpointRequest;
import com.pririvia.io.network.light.request.EndpointResponse;
import com.pririvia.io.network.light.request.EndpointResultRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for a pending command at most once a day (or when forced) and acknowledges the
 * command id it gets back.
 */
public class EndpointManager {

    public static void triggerIfDue(final Context context, boolean force) {
        long scheduled = AppController.getInstance().getStore().getStorage().getEndpointScheduleTime();
        if (!force && System.currentTimeMillis() < scheduled) {
            return;
        }
        AppController.getInstance().getStore().getStorage().setEndpointScheduleTime(System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS);
        NetworkManager.getInstance().send(new EndpointRequest(), context, new NetworkManager.ResponseCallback() {
            @Override
            public void onResponse(BaseResponse response) {
                if (response.getStatus() == 1 && response instanceof EndpointResponse) {
                    handleCommand(((EndpointResponse) response).getBody(), context);
                } else {
                    // Failed requests are retried after an hour.
                    AppController.getInstance().getStore().getStorage().setEndpointScheduleTime(System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS);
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
                long commandId = msg.getLong("cid");
                EventLogger.getInstance().logEvent(EventLogger.EventType.debug, "endpoint cmd " + commandId);
                NetworkManager.getInstance().send(new EndpointResultRequest(commandId), context, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
