/*
 * Stand-in for android-wheel (kankan): com.kankan.wheel.widget.OnWheelChangedListener.
 */
package com.kankan.wheel.widget;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
