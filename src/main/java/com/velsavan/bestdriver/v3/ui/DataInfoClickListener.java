/*
 * On any click, opens the usage screen's detail dialog with the data usage title and message
 * string resources.
 */
package com.velsavan.bestdriver.v3.ui;

import android.view.View;

import com.velsavan.bestdriver.R;

class DataInfoClickListener implements View.OnClickListener {
	final UsageScreen screen;

	DataInfoClickListener(final UsageScreen screen) {
		this.screen = screen;
	}

	@Override
	public void onClick(View v) {
		screen.showDetailDialog(screen.getString(R.string.data_usage_title_info),
				screen.getString(R.string.data_usage_message_info));
	}
}
