package com.pririvia.co.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pririvia.co.DeviceUtils;
import com.pririvia.sdk.DrivewaySDKInterpreter;

/**
 * powering events<br>
 * <i>
 * just tel the {@link com.pririvia.co.DeviceUtils} to take care of it
 * </i>
 */
public class PowerConnectionReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        // Power events are ignored until the SDK is initialized.
        if (!DrivewaySDKInterpreter.isInitialized())
            return;
        DeviceUtils.reportAppLaunch(18);
        // The app launch is reported for every event. The battery state is refreshed only when the
        // broadcast has an action.
        if (intent.getAction() != null) {
            DeviceUtils.updateBatteryState(context);
        }
    }
}
