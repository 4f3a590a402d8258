package com.pririvia.sdk;

import android.content.Context;

public class SDKInitializer {
    private static DrivewaySDKInterpreter instance;

    public static interface RegistrationCallback {
    }

    /**
     * Synchronized, so calls do not overlap. Each call builds a new interpreter with the
     * application context and no registration callback.
     */
    public static synchronized void initialize(String sdkConfigJson,
                                               String appBundle,
                                               Context context) {
        initialize(sdkConfigJson, appBundle, null, context);
    }

    /**
     * Same, with the callback that the registration service reports to.
     */
    public static synchronized void initialize(String sdkConfigJson,
                                               String appBundle,
                                               RegistrationCallback callback,
                                               Context context) {
        instance = new DrivewaySDKInterpreter(sdkConfigJson, appBundle, callback, context.getApplicationContext());
    }
}
