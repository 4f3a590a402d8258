package com.pririvia.app;

import com.google.android.gms.maps.model.LatLng;
import com.pririvia.io.network.light.NetworkManager;
import com.pririvia.io.network.light.request.BaseResponse;
import com.pririvia.io.network.light.request.CalendarResponse;

/**
 * Stores a fetched region schedule and goes on resolving the region of the location. Any other
 * outcome stops the manager.
 */
class CalendarFetchListener implements NetworkManager.ResponseCallback {

    final CalendarManager manager;
    final LatLng location;

    CalendarFetchListener(CalendarManager manager, LatLng location) {
        this.manager = manager;
        this.location = location;
    }

    @Override
    public void onResponse(BaseResponse response) {
        if (response.getType() == 6 && response.getStatus() == 1) {
            AppController.getInstance().getStore().getStorage().setCalendarJson(((CalendarResponse) response).getBody());
            AppController.getInstance().getStore().getStorage().setCalendarFetchTime(System.currentTimeMillis());
            manager.geoStore = CalendarManager.loadGeoStore();
            manager.resolveRegion(location);
        } else {
            manager.stopSelf();
        }
    }
}
