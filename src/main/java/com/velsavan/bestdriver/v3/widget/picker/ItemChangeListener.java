/*
 * Tapping a wheel item makes the owning picker's wheel scroll, with animation, so that the tapped
 * item becomes the current one.
 */
package com.velsavan.bestdriver.v3.widget.picker;

import com.kankan.wheel.widget.OnWheelClickedListener;
import com.kankan.wheel.widget.WheelView;

class ItemChangeListener implements OnWheelClickedListener {

	final BasePicker picker;
	
	ItemChangeListener(BasePicker picker) {
		this.picker = picker;
	}
	
	@Override
	public void onItemClicked(WheelView wheel, int index) {
		picker.wheel.setCurrentItem(index, true);
	}
}
