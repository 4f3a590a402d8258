/*
 * Stand-in for android-wheel (kankan): com.kankan.wheel.widget.OnWheelClickedListener.
 */
package com.kankan.wheel.widget;

public interface OnWheelClickedListener {
    void onItemClicked(WheelView wheel, int itemIndex);
}
