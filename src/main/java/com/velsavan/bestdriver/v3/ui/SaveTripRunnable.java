/*
 * Saves the summary screen's trip to app storage with the flag set to true, on whichever thread
 * runs this runnable.
 */
package com.velsavan.bestdriver.v3.ui;

import com.pririvia.app.AppController;
import com.velsavan.bestdriver.io.cache.AppStorage;

class SaveTripRunnable implements Runnable {
	final SummaryScreen screen;

	SaveTripRunnable(final SummaryScreen screen) {
		this.screen = screen;
	}

	@Override
	public void run() {
		((AppStorage) AppController.getInstance().getStore().getStorage()).saveTrip(screen.trip, true);
	}
}
