/*
 * Passes every received broadcast to ToolsScreen.appendLog, which shows its "message" extra with a
 * timestamp.
 */
package com.pririvia.log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class LogReceiver extends BroadcastReceiver {

	final ToolsScreen screen;

	LogReceiver(ToolsScreen screen) {
		this.screen = screen;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		screen.appendLog(intent);
	}

}
