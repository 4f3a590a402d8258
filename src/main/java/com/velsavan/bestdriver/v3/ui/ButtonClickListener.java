/*
 * Moves the car selector to a picker step when a card button is tapped: make goes to step 0, model
 * to 1 and submodel to 2. Any other view id is ignored.
 */
package com.velsavan.bestdriver.v3.ui;

import android.view.View;

import com.velsavan.bestdriver.R;

/*
 * Occurs when user clicks on any of the wheel card buttons
 */
class ButtonClickListener implements View.OnClickListener {

	final CarSelectorScreen screen;

	ButtonClickListener(final CarSelectorScreen screen) {
		this.screen = screen;
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.make_button:
			screen.setStep(0);
			return;
		case R.id.model_button:
			screen.setStep(1);
			return;
		case R.id.submodel_button:
			screen.setStep(2);
			return;
		default:
		}
	}
}
