/*
 * Handles the server response to a Facebook registration. On status 1 it stores the returned user
 * id and Facebook id, but only when no Facebook user id is stored yet and the user id parses to a
 * positive number. After storing them it clears the stored Facebook user data and resets the cache
 * update time, cache status and cache time.
 */
package com.velsavan.bestdriver.app;

import com.pririvia.app.AppController;
import com.pririvia.io.network.light.NetworkManager;
import com.pririvia.io.network.light.request.BaseResponse;
import com.pririvia.io.network.light.request.FBRegResponse;
import com.velsavan.bestdriver.io.cache.AppStorage;

class FbRegistrationCallback implements NetworkManager.ResponseCallback {

	final TripNotifier tripNotifier;

	FbRegistrationCallback(TripNotifier tripNotifier) {
		this.tripNotifier = tripNotifier;
	}

	@Override
	public void onResponse(BaseResponse baseResponse) {

		if (baseResponse.getStatus() == 1) {
			String userId = ((FBRegResponse) baseResponse).getUserId();

			// The null check on the stored Facebook id makes this a one-time step: a later
			// registration response never overwrites an existing account.
			if (AppController.getInstance().getStore().getStorage().getFbUserId() == null && userId != null && userId.length() > 0) {

				// Integer.parseInt throws NumberFormatException for a non-numeric id, and ids of 0
				// or below are ignored.
				if (Integer.parseInt(userId) > 0) {
					((AppStorage) AppController.getInstance().getStore().getStorage()).setUserId(Integer.parseInt(userId));
					((AppStorage) AppController.getInstance().getStore().getStorage()).setFbUserId(((FBRegResponse) baseResponse).getFacebookId());
					((AppStorage) AppController.getInstance().getStore().getStorage()).clearFbUserDataJson();
					// The three cache fields go back to their empty values, 0 and "", after the
					// account change.
					AppController.getInstance().getStore().getStorage().setLastCacheUpdateTime(0L);
					AppController.getInstance().getStore().getStorage().setLastCacheStatus("");
					AppController.getInstance().getStore().getStorage().setLastCacheTime(0L);
				}
			}

		}
	}

}
