/*
 * Wheel scroll listener for the car selector whose onChanged takes no action, so a wheel change
 * triggers nothing through it.
 */
package com.velsavan.bestdriver.v3.ui;

import com.kankan.wheel.widget.OnWheelChangedListener;
import com.kankan.wheel.widget.WheelView;

/*
 * Occurs when user scrolls the wheel view
 */
class WheelChangeListener implements OnWheelChangedListener {

	final CarSelectorScreen screen;

	WheelChangeListener(final CarSelectorScreen screen) {
		this.screen = screen;
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
	}
}
