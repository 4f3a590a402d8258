/*
 * Marks a CarInfo as sent and saves it through the app preferences once a network response reports
 * status 1; any other status leaves the object unchanged and unsaved.
 */
package com.velsavan.bestdriver.v3.model;

import com.pririvia.io.network.light.NetworkManager;
import com.pririvia.io.network.light.request.BaseResponse;
import com.velsavan.bestdriver.app.SharedComponents;

class CarInfoCallback implements NetworkManager.ResponseCallback {
    final CarInfo carInfo;

    CarInfoCallback(CarInfo carInfo) {
        this.carInfo = carInfo;
    }

    @Override
    public void onResponse(BaseResponse response) {
        if (response.getStatus() == 1) {
            carInfo.sent = true;
            SharedComponents.getAppPreferences().saveCarInfo(carInfo);

        }
    }
}
