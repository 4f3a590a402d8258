package com.pririvia.app;

import com.pririvia.io.network.light.NetworkManager;
import com.pririvia.io.network.light.request.BaseResponse;

class ConfigFetchListener implements NetworkManager.ResponseCallback {

    final ConfigurationManager manager;

    ConfigFetchListener(ConfigurationManager manager) {
        this.manager = manager;
    }

    @Override
    public void onResponse(BaseResponse response) {
        this.manager.handleResponse(response);
    }
}
