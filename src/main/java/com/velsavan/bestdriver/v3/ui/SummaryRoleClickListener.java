/*
 * Creates the role popup on the first click, anchored to the role button and seeded with the
 * trip's role. Later clicks show the same popup again.
 */
package com.velsavan.bestdriver.v3.ui;

import android.view.View;

import com.velsavan.bestdriver.v3.widget.summary.UserRolePopup;

class SummaryRoleClickListener implements View.OnClickListener {
	final SummaryScreen screen;

	SummaryRoleClickListener(final SummaryScreen screen) {
		this.screen = screen;
	}

	@Override
	public void onClick(final View v) {
		if (screen.summaryWidget == null)
			screen.summaryWidget = new UserRolePopup(screen.roleButton, screen, screen.trip.getRole());
		screen.summaryWidget.show();
	}
}
