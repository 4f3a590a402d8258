/*
 * Reloads stored regions first, so the following redraw uses the fresh list.
 */
package com.pririvia.log;

class MapRefreshTask implements Runnable {

	final ToolMapScreen screen;

	MapRefreshTask(ToolMapScreen tms) {
		this.screen = tms;
	}

	@Override
	public void run() {
		screen.loadRegions();
		screen.redrawRegions();
	}

}
