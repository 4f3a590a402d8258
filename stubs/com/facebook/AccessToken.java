/*
 * Stand-in for the Facebook Android SDK 4.x: com.facebook.AccessToken. The current token is kept in
 * the stand-in's own preferences, so it outlives the process as the SDK's does.
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

public final class AccessToken {
    private static final String PREFS = "com.facebook.standin.AccessToken";

    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    private final long expires;

    public AccessToken(String token, String userId, long expires) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
        if (FacebookSdk.isInitialized()) {
            SharedPreferences.Editor editor = FacebookSdk.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
            if (accessToken == null) {
                editor.clear();
            } else {
                editor.putString("token", accessToken.token).putString("user_id", accessToken.userId)
                        .putLong("expires", accessToken.expires);
            }
            editor.apply();
        }
    }

    static synchronized void loadCurrentAccessToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        currentAccessToken = token == null ? null
                : new AccessToken(token, prefs.getString("user_id", null), prefs.getLong("expires", 0L));
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expires;
    }
}
