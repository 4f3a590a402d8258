/*
 * Tracks scrolling on the owning picker so that change events are held back while the wheel moves,
 * then refreshes the text once when scrolling stops.
 */
package com.velsavan.bestdriver.v3.widget.picker;

import com.kankan.wheel.widget.OnWheelScrollListener;
import com.kankan.wheel.widget.WheelView;

//scroll listener, updates text value
class WheelScrollListener implements OnWheelScrollListener {
	
	final BasePicker picker;
	
	WheelScrollListener(BasePicker picker) {
		this.picker = picker;
	}
	
	@Override
	public void onScrollingStarted(WheelView wheel) {
		picker.scrolling = true;
	}
	
	@Override
	public void onScrollingFinished(WheelView wheel) {
		// The flag is cleared before updateText so that later change events are no longer
		// suppressed.
		picker.scrolling = false;
		picker.updateText();
	}
}
