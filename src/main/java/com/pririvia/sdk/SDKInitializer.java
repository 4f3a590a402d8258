/*
 * Public entry point: under the class lock, initialize builds a DrivewaySDKInterpreter with the
 * application context and no registration callback, and keeps the newest one.
 */
package com.pririvia.sdk;

import android.content.Context;

public class SDKInitializer {
    private static DrivewaySDKInterpreter instance;

    public static interface RegistrationCallback {
    }

    public static synchronized void initialize(String sdkConfigJson,
                                               String appBundle,
                                               Context context) {
        instance = new DrivewaySDKInterpreter(sdkConfigJson, appBundle, null, context.getApplicationContext());
    }
}
