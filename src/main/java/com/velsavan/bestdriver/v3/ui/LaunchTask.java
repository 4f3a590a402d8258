package com.velsavan.bestdriver.v3.ui;

import java.util.TimerTask;

class LaunchTask extends TimerTask {
	final SplashScreen screen;

	LaunchTask(final SplashScreen screen) {
		this.screen = screen;
	}

	@Override
	public void run() {
		// A TimerTask runs on the Timer's thread, so this call is made off the main thread.
		screen.goToNextScreen();
	}
}
