/*
 * Any button on the dialog finishes the whole map screen, not just the dialog.
 */
package com.velsavan.bestdriver.v3.ui;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
	final MapScreen screen;

	DismissListener(final MapScreen screen) {
		this.screen = screen;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		screen.finish();
	}
}
