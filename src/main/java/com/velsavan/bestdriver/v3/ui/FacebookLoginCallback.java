/*
 * Records the Facebook login outcome in app storage. On success it sets the registration-done flag
 * to true and asks the login screen to request the profile with the returned access token. On
 * cancel or error it sets the flag to false. The untyped success result is cast to LoginResult
 * first.
 */
package com.velsavan.bestdriver.v3.ui;

import com.pririvia.app.AppController;
import com.velsavan.bestdriver.io.cache.AppStorage;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

/*
 * callback of facebook login action
 */
class FacebookLoginCallback implements FacebookCallback {
	final FacebookLoginScreen screen;

	FacebookLoginCallback(final FacebookLoginScreen screen) {
		this.screen = screen;
	}

	@Override
	public void onSuccess(final Object result) {
		handleLoginSuccess((LoginResult) result);
	}

	public void handleLoginSuccess(final LoginResult loginResult) {
		((AppStorage) AppController.getInstance().getStore().getStorage()).setFbRegDone(true);
		screen.requestProfile(loginResult.getAccessToken());
	}

	@Override
	public void onCancel() {
		((AppStorage) AppController.getInstance().getStore().getStorage()).setFbRegDone(false);
	}

	@Override
	public void onError(FacebookException error) {
		((AppStorage) AppController.getInstance().getStore().getStorage()).setFbRegDone(false);
	}
}
