/*
 * Keeps the car selector's next button in step with the picker. A selection or a change enables
 * it, and it reads Done after a selection or on step 2, Next otherwise. Clearing disables it and
 * resets it to Next.
 */
package com.velsavan.bestdriver.v3.ui;

import com.velsavan.bestdriver.v3.widget.picker.BasePicker;

/*
 * Handles wheel picker card selection change
 */
class CarSelectionListener implements BasePicker.PickerCallback {

	final CarSelectorScreen screen;

	CarSelectionListener(final CarSelectorScreen screen) {
		this.screen = screen;
	}

	@Override
	public void onSelect() {
		screen.nextButton.setText("Done");
		screen.nextButton.setEnabled(true);
	}

	@Override
	public void onChange() {
		String text = screen.step == 2 ? "Done" : "Next";
		screen.nextButton.setText(text);
		screen.nextButton.setEnabled(true);
	}

	@Override
	public void onClear() {
		screen.nextButton.setText("Next");
		screen.nextButton.setEnabled(false);
	}
}
