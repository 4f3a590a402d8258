/*
 * Stand-in for the Facebook Android SDK 4.x: com.facebook.GraphRequest. The Graph answers come from
 * the run's data file (see FacebookSdk): "me" for a me request, "friends" for a friends
 * request, each object cut down to the requested "fields". Callbacks run on the main thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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
    private Bundle parameters = new Bundle();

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
        this.parameters = parameters;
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
            error = "An active access token must be used to query information about the current user.";
        } else if (data == null) {
            error = "No Graph data: the stand-in's data file is missing or not JSON";
        } else {
            List<String> fields = requestedFields();
            try {
                if (objectCallback != null) {
                    me = pick(data.getJSONObject("me"), fields);
                } else {
                    JSONArray all = data.getJSONArray("friends");
                    friends = new JSONArray();
                    for (int i = 0; i < all.length(); i++) {
                        friends.put(pick(all.getJSONObject(i), fields));
                    }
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

    /**
     * The top-level names of the "fields" parameter: "picture.height(80),id" gives picture and
     * id. Null when no fields are asked for.
     */
    private List<String> requestedFields() {
        String value = parameters.getString("fields");
        if (value == null) {
            return null;
        }
        List<String> fields = new ArrayList<String>();
        for (String field : value.split(",")) {
            String name = field.trim();
            for (char stop : new char[]{'.', '{', '('}) {
                int at = name.indexOf(stop);
                if (at >= 0) {
                    name = name.substring(0, at);
                }
            }
            fields.add(name);
        }
        fields.add("id");
        return fields;
    }

    private static JSONObject pick(JSONObject object, List<String> fields) throws JSONException {
        if (fields == null) {
            return new JSONObject(object.toString());
        }
        JSONObject result = new JSONObject();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (fields.contains(key)) {
                result.put(key, object.get(key));
            }
        }
        return result;
    }
}
