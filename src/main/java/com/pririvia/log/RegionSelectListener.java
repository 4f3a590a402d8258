/*
 * Turns the chosen spinner label into ToolMapScreen.regionIndex by substring match.
 */
package com.pririvia.log;

import android.view.View;
import android.widget.AdapterView;

class RegionSelectListener implements AdapterView.OnItemSelectedListener {

	final ToolMapScreen screen;

	RegionSelectListener(ToolMapScreen tms) {
		this.screen = tms;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// "doub" is tested before "ven" because "double venn" contains both; "circular" matches
		// neither and gives 2.
		if (screen.regionNames.get(position).contains("doub")) {
			screen.regionIndex = 1;
		} else if (screen.regionNames.get(position).contains("ven")) {
			screen.regionIndex = 0;
		} else {
			screen.regionIndex = 2;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

}
