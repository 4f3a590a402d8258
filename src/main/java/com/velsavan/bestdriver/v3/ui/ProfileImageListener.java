package com.velsavan.bestdriver.v3.ui;

import android.content.Context;
import android.content.Intent;

import com.velsavan.bestdriver.v3.model.ImageLoadTask;

class ProfileImageListener implements ImageLoadTask.ImageSavedListener {

	final ProfileRequestCallback callback;

	ProfileImageListener(ProfileRequestCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onImageSavedAtPath(String imagePath, Context ctx) {
		// Only notifies receivers through a broadcast. The saved path is not passed on.
		ctx.sendBroadcast(new Intent("progress_refresh_user"));
	}

}
