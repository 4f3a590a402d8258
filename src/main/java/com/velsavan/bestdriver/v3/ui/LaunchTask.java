package com.velsavan.bestdriver.v3.ui;

import java.util.TimerTask;

class LaunchTask extends TimerTask {
	final SplashScreen screen;

	LaunchTask(final SplashScreen screen) {
		this.screen = screen;
	}

	@Override
	public void run() {
		// A TimerTask runs on the Timer's thread; the screen change runs on the UI thread.
		screen.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				screen.goToNextScreen();
			}
		});
	}
}
