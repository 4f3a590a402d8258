package com.velsavan.bestdriver.v3.ui;

import android.view.View;

import com.pririvia.co.de.engine.EventLogger;

/*
 * Occurs when user clicks on skip button on login screen 
 */
class SkipClickListener implements View.OnClickListener {
	final FacebookLoginScreen screen;

	SkipClickListener(final FacebookLoginScreen screen) {
		this.screen = screen;
	}

	@Override
	public void onClick(final View v) {
		// The skip is logged before leaving, so the event is recorded with no login.
		EventLogger.getInstance().logEvent(EventLogger.EventType.app_login_request, "skip");
		screen.goToHome();
	}
}
