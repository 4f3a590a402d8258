package com.velsavan.bestdriver.v3.ui;

/*
 * Runnable that runs every second and updates the trip screen
 */
class InTripTimerRunnable implements Runnable {
	final InTripScreen screen;

	InTripTimerRunnable(final InTripScreen screen) {
		this.screen = screen;
	}

	@Override
	public void run() {
		// timerStarted takes precedence over tripStarted.
		synchronized (screen.lock) {
			if (screen.timerStarted) {
				screen.onTripUpdate(0.0F, 0.0F);
			} else if (screen.tripStarted) {
				screen.updateTimeView();
			}
			// Reposts itself every 1000 ms under the lock. It keeps running until its callbacks
			// are removed from the handler.
			screen.handler.postDelayed(this, 1000L);
		}
	}
}
