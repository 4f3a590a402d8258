/*
 * Boots the SDK. It loads SDKConfig, and in SDK mode it starts AppController with this package's
 * listener, cache and preferences. It then starts device registration through RegistratorService
 * when no client id is set, and asks BGLoader to run if it is due. The static initialized flag is
 * set as soon as the config is loaded, even when SDK mode is off.
 */
package com.pririvia.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.pririvia.app.AppController;
import com.pririvia.app.ComponentHolder;
import com.pririvia.app.DeviceUtils;
import com.pririvia.app.RegistratorService;
import com.pririvia.io.storage.AppPreferences;

import java.util.concurrent.atomic.AtomicBoolean;

public class DrivewaySDKInterpreter {
    public static final String TAG = DrivewaySDKInterpreter.class.getCanonicalName();
    /**
     * Static, so it covers any instance created in the process; it is set only after
     * SDKConfig.initialize, so getInstance is usable once it reads true.
     */
    private static AtomicBoolean initialized = new AtomicBoolean(false);
    private BroadcastReceiver tripStartReceiver = null;
    private BroadcastReceiver tripStopReceiver = null;

    DrivewaySDKInterpreter(String sdkConfigJson, String appId,
                           SDKInitializer.RegistrationCallback callback,
                           Context context) {

        // appId is passed as the config JSON; only the first call in the process has any effect.
        SDKConfig.initialize(appId, context);
        initialized.set(true);

        // With sdkMode false, the default, only the config is loaded: no controller, no
        // registration, no BGLoader.
        if (!SDKConfig.getInstance().isSdkMode())
            return;

        AppController.start(context, new ComponentHolder(
                new TripEventListener(),
                new TripRecordCache(),
                new AppPreferences(context)));
        // Must follow AppController.start, because it reaches the store through
        // AppController.getInstance.
        AppController.getInstance().getStore().getConfig().init(context);

        if (!DeviceUtils.isClientIdSet()) {
            Intent intent = new Intent(context, RegistratorService.class);
            // An empty or null value throws only when registration is still needed; a registered
            // device passes with any value.
            if (TextUtils.isEmpty(sdkConfigJson))
                throw new IllegalArgumentException("GUID can't be negative");

            intent.putExtra("d_guid", sdkConfigJson);
            intent.putExtra("aapid", SDKConfig.getInstance().getAppId());
            intent.setAction("com.S.app.R.perform_s_reg");

            if (callback != null) {
                // The no-argument Handler binds to the calling thread's Looper, so this path needs
                // a thread that has one.
                intent.putExtra("receiver", new SDKRegCallback(new Handler(), callback));
            } else {
                intent.putExtra("d_guid", sdkConfigJson);
                intent.setAction("com.S.app.R.perform_s_reg");
            }

            context.startService(intent);
        }
        // false: BGLoader starts only if the saved next-run time has passed.
        BGLoader.startIfDue(context, false);
    }

    public static boolean isInitialized() { return initialized.get(); }

    /**
     * A ResultReceiver can travel in the Intent extras, so the registration service can report
     * back on the given Handler.
     */
    public static class SDKRegCallback extends ResultReceiver {
        private SDKInitializer.RegistrationCallback callback;

        public SDKRegCallback(Handler handler, SDKInitializer.RegistrationCallback callback) {
            super(handler);
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
        }
    }
}
