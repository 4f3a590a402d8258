/*
 * When an image has been saved, sends the "progress_refresh_logo" broadcast through the given
 * context so that receivers of that action can reload the logo.
 */
package com.velsavan.bestdriver.app;

import android.content.Context;
import android.content.Intent;

import com.velsavan.bestdriver.v3.model.ImageLoadTask;

class ImageSavedReceiver implements ImageLoadTask.ImageSavedListener {

	final DrvConfigurationWrapper configurationWrapper;

	ImageSavedReceiver(DrvConfigurationWrapper drvConfigurationWrapper) {
		this.configurationWrapper = drvConfigurationWrapper;
	}

	@Override
	public void onImageSavedAtPath(String str, Context context) {
		context.sendBroadcast(new Intent("progress_refresh_logo"));
	}

}
