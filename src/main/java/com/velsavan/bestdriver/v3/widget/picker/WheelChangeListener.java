/*
 * Refreshes the owning picker's text on each wheel change except during a scroll, when
 * WheelScrollListener makes a single update at the end instead.
 */
package com.velsavan.bestdriver.v3.widget.picker;

import com.kankan.wheel.widget.OnWheelChangedListener;
import com.kankan.wheel.widget.WheelView;

//wheel change listener, updates text value
class WheelChangeListener implements OnWheelChangedListener {

	final BasePicker picker;
	
	WheelChangeListener(BasePicker picker) {
		this.picker = picker;
	}
	
	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		if (!picker.scrolling) {
			picker.updateText();
		}
	}
}
