/*
 * Handles the server response to trip flagging for TripUpdsService and stops that service whatever
 * the status.
 */
package com.pririvia.co.de.engine;

import android.text.format.DateUtils;

import com.pririvia.app.AppController;
import com.pririvia.io.network.light.NetworkManager;
import com.pririvia.io.network.light.request.BaseResponse;
import com.pririvia.v3.model.TripTypeLog;

class TripFlagCallback implements NetworkManager.ResponseCallback {
    final TripUpdsService service;

    TripFlagCallback(TripUpdsService tripUpdsService) {
        service = tripUpdsService;
    }

    @Override
    public void onResponse(BaseResponse baseResponse) {
        // Only status 1 clears the stored trip updates and sets the next trip-updates time 24 *
        // 3600000 = 86400000 ms ahead; any other status is only logged and leaves storage as it
        // is.
        if(baseResponse.getStatus() == 1) {
            EventLogger.getInstance().logEvent(EventLogger.EventType.debug, "trip flagging done");
            AppController.getInstance().getStore().getStorage().setTripUpdates((TripTypeLog) null);
            AppController.getInstance().getStore().getStorage().setTripUpdatesTime(System.currentTimeMillis() + 24 * DateUtils.HOUR_IN_MILLIS);
        }
        else {
            EventLogger.getInstance().logEvent(EventLogger.EventType.debug, "trip flagging failed " + baseResponse.getStatus());
        }
        service.stopSelf();
    }
}
