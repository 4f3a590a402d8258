/*
 * Shows a result dialog on the feedback screen with the given title and message. Because it is not
 * cancelable, back presses and outside taps do not close it. Its OK button closes it and finishes
 * the screen.
 */
package com.velsavan.bestdriver.v3.ui;

import android.app.AlertDialog;

/*
 * Show dialog with feedback complete results
 */
class FeedbackDialogRunnable implements Runnable {
	final FeedbackScreen screen;
	final String title;
	final String message;

	FeedbackDialogRunnable(final FeedbackScreen screen, final String title, final String message) {
		this.screen = screen;
		this.title = title;
		this.message = message;
	}

	@Override
	public void run() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(screen);
		builder.setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton("OK", new FeedbackDialogClickListener(this));
		builder.create().show();
	}
}
