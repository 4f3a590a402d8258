/*
 * Turns system screen-off and screen-on broadcasts into a boolean and stores it. Only when storage
 * reports a change does it log a display_state_changed event and, in SDK mode, rebroadcast the
 * state as 1 or 0.
 */
package com.pririvia.co.trip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pririvia.app.AppController;
import com.pririvia.co.de.engine.EventLogger;
import com.pririvia.sdk.SDKConfig;

class ScreenStateReceiver extends BroadcastReceiver {

    final TripRecorderService service;

    ScreenStateReceiver(TripRecorderService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean on;

        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            on = false;
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            on = true;
        } else {
            // Any other action returns before storage is touched.
            return;
        }

        // If updateScreenState returns false, nothing is logged or broadcast.
        if (AppController.getInstance().getStore().getStorage().updateScreenState(on)) {
            EventLogger.getInstance().logEvent(EventLogger.EventType.display_state_changed, on ? "1" : "0");

            if (SDKConfig.getInstance().isSdkMode()) {
                Intent sdkIntent = new Intent("com.pririvia.sdk.DISPLAY_STATE");
                sdkIntent.putExtra("extra.STATE", on ? 1 : 0);
                // LocalBroadcastManager delivers the intent only to receivers inside this app's
                // process.
                LocalBroadcastManager.getInstance(context).sendBroadcast(sdkIntent);
            }
        }
    }
}
