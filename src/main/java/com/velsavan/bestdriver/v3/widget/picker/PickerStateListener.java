package com.velsavan.bestdriver.v3.widget.picker;

import com.kankan.wheel.widget.WheelView;
import com.kankan.wheel.widget.OnWheelScrollListener;

class PickerStateListener implements OnWheelScrollListener {
    final VehiclePicker picker;

    PickerStateListener(VehiclePicker vehiclepicker) {
        super();
        picker = vehiclepicker;
    }

    /**
     * Bit 1 is for the make wheel; any other wheel uses bit 2.
     */
    public void onScrollingStarted(WheelView wheelview) {
        if(wheelview == picker.wheel)
            picker.scrollLock = picker.scrollLock | 1;
        else
            picker.scrollLock = picker.scrollLock | 2;
    }

    /**
     * onScrollingFinished must follow a matching onScrollingStarted for the same wheel, because XOR toggles the bit rather than
     * clearing it. When the mask reaches 0, it does the same refresh as PickerScrollListener.
     */
    public void onScrollingFinished(WheelView wheelview) {
        if(wheelview == picker.wheel)
            picker.scrollLock = picker.scrollLock ^ 1;
        else
            picker.scrollLock = picker.scrollLock ^ 2;
        if(picker.scrollLock == 0) {
            picker.updateText();
            if(wheelview == picker.wheel)
                picker.setYearList(picker.adapter.getItem(picker.wheel.getCurrentItem()));
        }
    }
}
