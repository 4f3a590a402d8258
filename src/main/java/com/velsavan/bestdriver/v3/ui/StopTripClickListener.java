package com.velsavan.bestdriver.v3.ui;

import android.content.Intent;
import android.view.View;

import com.pririvia.app.SessionState;
import com.pririvia.co.trip.TripRecorderService;
import com.pririvia.lifecycle.AppForegroundTracker;

/*
 * Handles the click action on stop button in intrip screen
 */
class StopTripClickListener implements View.OnClickListener {
	final InTripScreen screen;

	StopTripClickListener(final InTripScreen screen) {
		this.screen = screen;
	}

	@Override
	public void onClick(final View v) {
		synchronized (screen.lock) {
			// Disabled first so a repeat tap cannot issue a second stop.
			screen.stopButton.setEnabled(false);
			screen.roadView.stop();

			// Cleared under the lock, so the timer stops refreshing the time view.
			screen.tripStarted = false;
			AppForegroundTracker.recordBackPress(screen);
			// While tracking, the stop goes through the recorder service. Otherwise a broadcast is
			// sent and the screen closes.
			if (SessionState.getInstance().isTracking()) {
				Intent intent = new Intent(screen, TripRecorderService.class);
				intent.setAction("stop_driving_manual");
				screen.startService(intent);
			} else {
				Intent motionStopIntent = new Intent("u_m_s_s_d");
				screen.sendBroadcast(motionStopIntent);
				screen.closeOnTripEnd();
			}
		}
	}
}
