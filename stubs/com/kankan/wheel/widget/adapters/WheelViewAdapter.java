/*
 * Stand-in for android-wheel (kankan): com.kankan.wheel.widget.adapters.WheelViewAdapter.
 */
package com.kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {
    int getItemsCount();

    View getItem(int index, View convertView, ViewGroup parent);
}
