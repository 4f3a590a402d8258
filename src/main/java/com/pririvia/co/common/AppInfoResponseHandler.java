package com.pririvia.co.common;

import android.text.format.DateUtils;

import com.pririvia.app.AppController;
import com.pririvia.io.network.light.NetworkManager;
import com.pririvia.io.network.light.request.BaseResponse;

/**
 * Handles the apps-info upload result. On success the stored info is cleared and the next upload
 * is a day away; the service stops either way.
 */
class AppInfoResponseHandler implements NetworkManager.ResponseCallback {
    final InfoCollector collector;

    AppInfoResponseHandler(InfoCollector infoCollector) {
        collector = infoCollector;
    }

    @Override
    public void onResponse(BaseResponse baseResponse) {
        if (baseResponse.getStatus() == 1) {
            AppController.getInstance().getStore().getStorage().setApInfoList("");
            AppController.getInstance().getStore().getStorage().setPiSendTime(System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS);
        }
        collector.stopSelf();
    }
}
