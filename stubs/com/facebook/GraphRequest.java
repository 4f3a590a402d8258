/*
 * Stand-in for the Facebook Android SDK 4.x: com.facebook.GraphRequest. The Graph answers come from
 * the run's data file (see FacebookSdk): "me" for a me request, "friends" for a friends
 * request. Callbacks run on the main thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback objectCallback;
    private final GraphJSONArrayCallback arrayCallback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback objectCallback, GraphJSONArrayCallback arrayCallback) {
        this.accessToken = accessToken;
        this.objectCallback = objectCallback;
        this.arrayCallback = arrayCallback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback, null);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, null, callback);
    }

    public final void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                execute();
            }
        });
    }

    private void execute() {
        String error = null;
        JSONObject me = null;
        JSONArray friends = null;
        JSONObject data = FacebookSdk.readData(FacebookSdk.getApplicationContext());
        if (accessToken == null || accessToken.isExpired()) {
            error = "No valid access token";
        } else if (data == null) {
            error = "No Graph data: the stand-in's data file is missing or not JSON";
        } else {
            try {
                if (objectCallback != null) {
                    me = data.getJSONObject("me");
                } else {
                    friends = data.getJSONArray("friends");
                }
            } catch (JSONException e) {
                error = e.getMessage();
            }
        }
        GraphResponse response = new GraphResponse(error == null ? null : new FacebookRequestError(error));
        if (objectCallback != null) {
            objectCallback.onCompleted(me, response);
        } else {
            arrayCallback.onCompleted(friends, response);
        }
    }
}
