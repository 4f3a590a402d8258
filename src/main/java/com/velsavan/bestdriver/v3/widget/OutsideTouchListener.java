/*
 * Touch interceptor for DropDownPopup that dismisses its window on touches outside it and returns
 * false for every other event so normal handling continues.
 */
package com.velsavan.bestdriver.v3.widget;

import android.view.MotionEvent;
import android.view.View;

class OutsideTouchListener implements View.OnTouchListener {
    final DropDownPopup owner;

    OutsideTouchListener(DropDownPopup dropdownpopup) {
        super();
        this.owner = dropdownpopup;
    }

    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;
        // ACTION_OUTSIDE only arrives because prepareWindow makes the window outside-touchable.
        if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            owner.popupWindow.dismiss();
            handled = true;
        }
        return handled;
    }
}
