/*
 * Forwards every broadcast that has an action to the in-trip screen's handler, with the action
 * string as the message object. For the trip data update action it also copies two float extras
 * into the message data, each defaulting to 0. The first of them is also kept in the screen's
 * currentSpeed field. Broadcasts without an action are dropped.
 */
package com.velsavan.bestdriver.v3.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

/**
 * Receives updates for current trip from local services and sends them to the
 * screen's handler
 */
class InTripUpdateReceiver extends BroadcastReceiver {
	final InTripScreen screen;

	InTripUpdateReceiver(final InTripScreen screen) {
		this.screen = screen;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (intent.getAction() != null) {
			Message msg = screen.handler.obtainMessage();
			msg.obj = intent.getAction();
			if (intent.getAction().equals("update_trip_data")) {
				screen.currentSpeed = intent.getFloatExtra("b_k_distance", 0.0F);
				msg.getData().putFloat("b_k_distance", screen.currentSpeed);
				msg.getData().putFloat("b_k_speed", intent.getFloatExtra("b_k_speed", 0.0F));
			}
			msg.sendToTarget();
		}
	}
}
