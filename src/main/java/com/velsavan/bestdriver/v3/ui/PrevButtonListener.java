package com.velsavan.bestdriver.v3.ui;

import android.view.View;

/*
 * Occurs when user clicks on the previous or cancel button on card
 */
class PrevButtonListener implements View.OnClickListener {

	final CarSelectorScreen screen;

	PrevButtonListener(final CarSelectorScreen screen) {
		this.screen = screen;
	}

	@Override
	public void onClick(final View v) {
		// Delegates entirely to the screen's step-back logic.
		screen.stepBack();
	}
}
