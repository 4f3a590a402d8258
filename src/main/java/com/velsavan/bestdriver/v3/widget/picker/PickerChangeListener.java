package com.velsavan.bestdriver.v3.widget.picker;

import com.kankan.wheel.widget.WheelView;
import com.kankan.wheel.widget.c;

/**
 * Registered only on yearWheel. It passes the reported index back to yearWheel.a with true.
 */
class PickerChangeListener implements c {
    final VehiclePicker picker;

    PickerChangeListener(VehiclePicker vehiclepicker) {
        super();
        picker = vehiclepicker;
    }

    public void a(WheelView value, int itemIndex) {
        picker.yearWheel.a(itemIndex, true);
    }
}
