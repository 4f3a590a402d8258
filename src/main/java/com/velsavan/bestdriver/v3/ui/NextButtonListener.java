/*
 * Handles the next or done button on the car picker card. The check applies before the last step,
 * while the button reads Done. In that state an empty make closes the screen without saving. A
 * make containing other, or an empty second value, saves and closes. Any other selection saves,
 * hides the pickers and shows the start button and car label. In all other cases the picker moves
 * one step forward.
 */
package com.velsavan.bestdriver.v3.ui;

import android.view.View;

import com.velsavan.bestdriver.R;

/*
 * Occurs when user clicks on next/apply button in Wheel picker card 
 */
class NextButtonListener implements View.OnClickListener {

	final CarSelectorScreen screen;

	NextButtonListener(final CarSelectorScreen screen) {
		this.screen = screen;
	}

	@Override
	public void onClick(final View v) {
		if (screen.step != 2 && screen.nextButton.getText().toString().equals("Done")) {
			if (screen.makeSelector.getValue()[0].length() == 0) {
				screen.finish();
			} else if (screen.makeSelector.getValue()[0].contains("other") || screen.makeSelector.getValue()[1].length() == 0) {
				screen.saveCar();
				screen.finish();
			} else {
				// user selected car

				screen.findViewById(R.id.selector_bar_layout).setVisibility(View.INVISIBLE);
				screen.findViewById(R.id.start_button_layout).setVisibility(View.VISIBLE);
				screen.findViewById(R.id.make_picker).setVisibility(View.GONE);
				screen.findViewById(R.id.year_picker).setVisibility(View.GONE);
				screen.findViewById(R.id.model_picker).setVisibility(View.GONE);
				screen.findViewById(R.id.submodel_picker).setVisibility(View.GONE);
				screen.saveCar();
				screen.showMyCarLabel();
			}

		} else {
			screen.stepForward();
		}
	}
}
