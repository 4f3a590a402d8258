/*
 * Closes the dialog whose button was pressed, for any button, and leaves the about screen open.
 */
package com.velsavan.bestdriver.v3.ui;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnClickListener {
	final AboutScreen screen;

	DialogDismissListener(final AboutScreen screen) {
		this.screen = screen;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
