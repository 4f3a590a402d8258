/*
 * Handles the Facebook profile response requested after login. It reads the picture URL, and on a
 * fresh login before the wizard is done it logs a success event with the id, name and email. When
 * a URL was found, it downloads the picture under the cache key at the placeholder icon's width,
 * saves the profile and opens friend selection.
 */
package com.velsavan.bestdriver.v3.ui;

import com.pririvia.co.de.engine.EventLogger;
import com.velsavan.bestdriver.app.SharedComponents;
import com.velsavan.bestdriver.v3.model.ImageLoadTask;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Occurs when we request fb profile data after login success 
 */
class ProfileRequestCallback implements GraphRequest.GraphJSONObjectCallback {

	final FacebookLoginScreen screen;
	final String cacheKey;

	ProfileRequestCallback(final FacebookLoginScreen screen, final String cacheKey) {
		this.screen = screen;
		this.cacheKey = cacheKey;
	}

	@Override
	public void onCompleted(final JSONObject json, final GraphResponse response) {
		if (json == null)
			return;
		String pictureUrl = null;
		// A JSON error stops reading at the first missing field. If that happens before the
		// picture URL is read, pictureUrl stays null and the profile is neither saved nor followed
		// by friend selection.
		try {
			pictureUrl = json.getJSONObject("picture").getJSONObject("data").getString("url");

			if (screen.justLogin && !SharedComponents.getAppPreferences().isWizDone())
				EventLogger.getInstance().logEvent(EventLogger.EventType.app_login_success,
						json.getString("id") + "," + json.getString("first_name") + " " + json.getString("last_name")
								+ "," + json.getString("email"));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (pictureUrl != null) {
			// download image pictureUrl
			// resize it to width
			// store image inside storage as path
			int imageWidth = BitmapUtils.getPlaceholderWidth(screen.getApplicationContext());

			new ImageLoadTask(screen.getApplicationContext(), new ProfileImageListener(this), cacheKey, imageWidth)
					.execute(pictureUrl);
			screen.saveProfile(json);
			screen.openFriendSelection();
		}
	}


}
