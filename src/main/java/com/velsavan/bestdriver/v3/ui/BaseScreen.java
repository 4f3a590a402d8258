package com.velsavan.bestdriver.v3.ui;

import android.app.Activity;
import android.os.Bundle;

import com.velsavan.bestdriver.BestDriverApplication;
import com.velsavan.bestdriver.v4.ui.UpdatePromptActivity;

/*
 *  Base screen for all UI screens in the system
 */
public class BaseScreen extends UpdatePromptActivity {
	private BestDriverApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// keep a reference to the application
		app = (BestDriverApplication) getApplicationContext();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// clear the current activity
		clearCurrentActivity();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// clear the current activity
		clearCurrentActivity();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// onCreate must have run first, since that is where app is set.
		app.setCurrentActivity(this);
	}

	/*
	 * Clears the reference to the current activity if it is this one
	 */
	private void clearCurrentActivity() {
		// The reference is cleared only if it still points here. A newer screen that registered in
		// its own onResume is not wiped by this one's later onPause or onDestroy.
		Activity currActivity = app.getCurrentActivity();
		if (currActivity != null) {
			if (currActivity.equals(this)) {
				app.setCurrentActivity(null);
			}
		}
	}

	/*
	 * to check whether activity is foreground or not
	 */
	protected boolean isCurrentActivity() {
		boolean is = false;
		// True only between this screen's onResume and onPause.
		if (app.getCurrentActivity() == this) {
			is = true;
		}
		return is;

	}
}
