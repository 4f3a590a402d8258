/*
 * Forwards the platform's GPS enable and fix broadcasts to a SpeChService. The enable action's
 * "enabled" extra goes to setTripActive and also clears the fix when false; the fix action's extra
 * goes to setGpsFixed.
 */
package com.pririvia.co.de.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GpsStateReceiver extends BroadcastReceiver {
    SpeChService service;

    public GpsStateReceiver(SpeChService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // Actions are compared case-insensitively.
            if (action.equalsIgnoreCase("android.location.GPS_ENABLED_CHANGE")) {
                // Broadcasts without the extra are ignored rather than read as false.
                if (intent.hasExtra("enabled")) {
                    boolean isTripActive = intent.getBooleanExtra("enabled", false);
                    this.service.setTripActive(isTripActive);
                    if (!isTripActive) {
                        this.service.setGpsFixed(false);
                        return;
                    }
                    return;
                }
                return;
            }
            if (action.equalsIgnoreCase("android.location.GPS_FIX_CHANGE") && intent.hasExtra("enabled")) {
                boolean isFixed = intent.getBooleanExtra("enabled", false);
                this.service.setGpsFixed(isFixed);
            }
        }
    }
}
