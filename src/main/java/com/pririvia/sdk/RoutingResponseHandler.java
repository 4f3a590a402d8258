/*
 * Handles the reply to BGLoader's routing request. For type 706 it sets routingSetting (the server
 * value when status is 1, otherwise 0) and calls evaluateTripType; other types leave the setting
 * at -1.
 */
package com.pririvia.sdk;

import com.pririvia.io.network.light.NetworkManager;
import com.pririvia.io.network.light.request.AResponse;
import com.pririvia.io.network.light.request.BaseResponse;

class RoutingResponseHandler implements NetworkManager.ResponseCallback {
    final  BGLoader loader;

    RoutingResponseHandler(BGLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onResponse(BaseResponse response) {
        if (response.getType() == 706) {
            loader.routingSetting = 0;
            if (response.getStatus() == 1)
                loader.routingSetting = ((AResponse)response).getStatus2();
            loader.evaluateTripType();
        }
    }
}
