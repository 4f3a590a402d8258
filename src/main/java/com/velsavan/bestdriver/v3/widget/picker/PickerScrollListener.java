/*
 * Change listener shared by both VehiclePicker wheels: while no wheel is mid-scroll it refreshes
 * the button text, and a change on the make wheel also rebuilds the year list, resetting it to
 * "--select--".
 */
package com.velsavan.bestdriver.v3.widget.picker;

import com.kankan.wheel.widget.WheelView;
import com.kankan.wheel.widget.OnWheelChangedListener;

class PickerScrollListener implements OnWheelChangedListener {
    final VehiclePicker picker;

    PickerScrollListener(VehiclePicker vehiclepicker) {
        super();
        picker = vehiclepicker;
    }

    public void onChanged(WheelView value, int unused, int alsoUnused) {
        if(picker.scrollLock == 0) {
            picker.updateText();
            if(value == picker.wheel)
                picker.setYearList(picker.adapter.getItem(picker.wheel.getCurrentItem()));
        }
    }
}
