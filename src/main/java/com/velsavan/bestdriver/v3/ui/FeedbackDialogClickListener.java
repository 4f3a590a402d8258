/*
 * Pressing OK on the feedback result dialog finishes the feedback screen held by the runnable that
 * built the dialog.
 */
package com.velsavan.bestdriver.v3.ui;

import android.content.DialogInterface;

class FeedbackDialogClickListener implements DialogInterface.OnClickListener {
	final FeedbackDialogRunnable runnable;

	FeedbackDialogClickListener(final FeedbackDialogRunnable runnable) {
		this.runnable = runnable;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		runnable.screen.finish();
	}
}
