/*
 * Dialog button handler for the usage screen that takes no action of its own when pressed.
 */
package com.velsavan.bestdriver.v3.ui;

import android.content.DialogInterface;

class EmptyDialogClickListener implements DialogInterface.OnClickListener {
	final UsageScreen screen;

	EmptyDialogClickListener(final UsageScreen screen) {
		this.screen = screen;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

	}
}
