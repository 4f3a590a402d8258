/*
 * Ends the map screen when the dialog's button is pressed, whichever button it is.
 */
package com.pririvia.log;

import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener {

	final ToolMapScreen screen;

	FinishOnClickListener(ToolMapScreen screen) {
		this.screen = screen;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		screen.finish();
	}

}
