/*
 * Stand-in for Google Play Services gcm: com.google.android.gms.gcm.GoogleCloudMessaging (push
 * registration). There is no push service here: register() makes the token from the sender id and
 * the package, without a network call.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        return "local-" + senderIds[0] + "-" + context.getPackageName();
    }
}
