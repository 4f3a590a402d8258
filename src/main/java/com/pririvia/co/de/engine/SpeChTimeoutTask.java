/*
 * Runs when the speed-check service's timeout expires and either extends the check or ends it,
 * stopping updates and stopping the service. An ending check logs and sends the last location and
 * broadcasts "com.pririvia.dt.StSpCh" locally.
 */
package com.pririvia.co.de.engine;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pririvia.app.AppController;
import com.pririvia.co.DeviceUtils;

import java.text.SimpleDateFormat;

class SpeChTimeoutTask implements Runnable {
    final SpeChService service;

    SpeChTimeoutTask(SpeChService speChService) {
        service = speChService;
    }

    @Override
    public void run() {
        // Extends only with no GPS fix, under 90000 ms left and a deadline under 300000 ms after
        // the start. Example: due at start+240000 qualifies; due at start+360000 ends the check.
        if(!service.gpsFixed && service.deadline - service.checkStartTime < 300000L && service.deadline - System.currentTimeMillis() < 90000L) {
            if(DeviceUtils.isBatteryOk(service.getApplicationContext())) {
                service.tripLog.appendEvent("timeout_not_fixed");
                service.deadline = service.scheduleTimeout() + System.currentTimeMillis();
            }
            else {
                service.stopLocationUpdates();
                // Low battery stops the check but marks it pending in storage.
                AppController.getInstance().getStore().getStorage().setSpeedCheckPending(true);
                service.tripLog.endReason = "battery";
                service.stopSelf();
            }
        }
        else {
            new SimpleDateFormat("HH:mm:ss dd-MM-yyyy");
            service.stopLocationUpdates();
            if(service.lastLocation != null) {
                EventLogger.getInstance().logEvent(EventLogger.EventType.speed_cur_geo_upd, service.lastLocation.getLatitude()+","+service.lastLocation.getLongitude());
                service.tripLog.endReason = "timeout upd loc";
            }
            else {
                EventLogger.getInstance().logEvent(EventLogger.EventType.speed_stop_no_loc_fetch);
                service.tripLog.endReason = "timeout no loc";
            }
            // Sent even when lastLocation is null.
            service.sendLocationUpdate(service.lastLocation);
            Intent intent = new Intent("com.pririvia.dt.StSpCh");
            LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
            service.stopSelf();
        }
    }
}
