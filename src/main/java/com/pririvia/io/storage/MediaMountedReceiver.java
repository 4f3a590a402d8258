package com.pririvia.io.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Prepares the storage root again once external storage is mounted.
 */
class MediaMountedReceiver extends BroadcastReceiver {
	final FileStorage storage;

	MediaMountedReceiver(FileStorage storage) {
		this.storage = storage;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		storage.mounted = storage.prepareRootDir(context);
	}
}
