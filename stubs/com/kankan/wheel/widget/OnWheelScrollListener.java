/*
 * Stand-in for android-wheel (kankan): com.kankan.wheel.widget.OnWheelScrollListener.
 */
package com.kankan.wheel.widget;

public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
