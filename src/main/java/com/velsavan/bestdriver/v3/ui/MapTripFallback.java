package com.velsavan.bestdriver.v3.ui;

class MapTripFallback implements Runnable {
	final MapScreen screen;

	MapTripFallback(final MapScreen screen) {
		this.screen = screen;
	}

	@Override
	public void run() {
		// no map trip data arrived in time
		screen.showMapUnavailable();
	}
}
