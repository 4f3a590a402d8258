package com.velsavan.bestdriver.v3.widget.picker;

import com.kankan.wheel.widget.WheelView;
import com.kankan.wheel.widget.OnWheelClickedListener;

/**
 * Registered only on yearWheel. It passes the reported index back to yearWheel.setCurrentItem with true.
 */
class PickerChangeListener implements OnWheelClickedListener {
    final VehiclePicker picker;

    PickerChangeListener(VehiclePicker vehiclepicker) {
        super();
        picker = vehiclepicker;
    }

    public void onItemClicked(WheelView value, int itemIndex) {
        picker.yearWheel.setCurrentItem(itemIndex, true);
    }
}
