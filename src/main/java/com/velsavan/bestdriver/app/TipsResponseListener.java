/*
 * Forwards each network response it receives directly to the TipsManager passed in at
 * construction, and that manager does all the handling.
 */
package com.velsavan.bestdriver.app;

import com.pririvia.io.network.light.NetworkManager;
import com.pririvia.io.network.light.request.BaseResponse;

class TipsResponseListener implements NetworkManager.ResponseCallback {

	final TipsManager tipsManager;

	TipsResponseListener(TipsManager tipsManager) {
		this.tipsManager = tipsManager;
	}

	@Override
	public void onResponse(BaseResponse baseResponse) {
		this.tipsManager.handleResponse(baseResponse);
	}

}
