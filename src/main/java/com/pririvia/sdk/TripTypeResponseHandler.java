/*
 * Handles the reply to BGLoader's driver-GUID request. For type 705 it sets tripTypeSetting (the
 * server value when status is 1, otherwise 0) and calls evaluateTripType; other types leave it at
 * -1.
 */
package com.pririvia.sdk;

import com.pririvia.io.network.light.NetworkManager;
import com.pririvia.io.network.light.request.AResponse;
import com.pririvia.io.network.light.request.BaseResponse;

class TripTypeResponseHandler implements NetworkManager.ResponseCallback {
    final  BGLoader loader;

    TripTypeResponseHandler(BGLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onResponse(BaseResponse response) {
        if (response.getType() == 705) {
            loader.tripTypeSetting = 0;
            if (response.getStatus() == 1) {
                loader.tripTypeSetting = ((AResponse)response).getStatus2();
            }
            loader.evaluateTripType();
        }
    }
}
