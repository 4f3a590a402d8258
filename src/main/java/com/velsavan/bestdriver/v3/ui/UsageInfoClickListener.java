/*
 * On any click, opens the usage screen's detail dialog with the battery usage title and message
 * string resources.
 */
package com.velsavan.bestdriver.v3.ui;

import android.view.View;

import com.velsavan.bestdriver.R;

class UsageInfoClickListener implements View.OnClickListener {
	final UsageScreen screen;

	UsageInfoClickListener(final UsageScreen screen) {
		this.screen = screen;
	}

	@Override
	public void onClick(View v) {
		screen.showDetailDialog(screen.getString(R.string.battery_usage_title_info),
				screen.getString(R.string.battery_usage_message_info));
	}
}
