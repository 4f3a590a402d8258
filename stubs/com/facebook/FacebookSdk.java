/*
 * Stand-in for the Facebook Android SDK 4.x: com.facebook.FacebookSdk. There is no sign-in service
 * here: the signed-in user, the friends list and how a login ends come from a JSON file the run
 * supplies: the file named by the system property facebook.standin.data (DATA_PROPERTY), else
 * facebook_standin.json in the app's files dir (DATA_FILE).
 */
package com.facebook;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FacebookSdk {
    /**
     * A JSON object: "me" (the user's Graph object: id, first_name, last_name, email,
     * picture.data.url, ...), "friends" (an array of such objects), and optionally "login"
     * ("success", "cancel" or "error"; default "success"), "token" and "expires_in" (seconds).
     */
    public static final String DATA_FILE = "facebook_standin.json";
    public static final String DATA_PROPERTY = "facebook.standin.data";

    private static volatile Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    static Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * The run's data, or null when the file is missing or not JSON. Not in the SDK: the stand-in's
     * LoginButton and GraphRequest read it.
     */
    public static JSONObject readData(Context context) {
        String path = System.getProperty(DATA_PROPERTY);
        File file = path != null ? new File(path) : new File(context.getFilesDir(), DATA_FILE);
        try {
            InputStream in = new FileInputStream(file);
            try {
                byte[] bytes = new byte[(int) file.length()];
                int off = 0;
                for (int n; off < bytes.length && (n = in.read(bytes, off, bytes.length - off)) >= 0; ) {
                    off += n;
                }
                return new JSONObject(new String(bytes, 0, off, "UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        } catch (JSONException e) {
            return null;
        }
    }
}
