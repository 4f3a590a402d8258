/*
 * Closes the feedback screen on cancel without sending anything.
 */
package com.velsavan.bestdriver.v3.ui;

import android.view.View;

class FeedbackCancelClickListener implements View.OnClickListener {
	final FeedbackScreen screen;

	FeedbackCancelClickListener(final FeedbackScreen screen) {
		this.screen = screen;
	}

	@Override
	public void onClick(final View v) {
		screen.finish();
	}
}
