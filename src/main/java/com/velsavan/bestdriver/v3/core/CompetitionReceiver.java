/*
 * Relays the opponents-scores broadcast to CompetitionManager. On each receipt it posts the
 * result, detaches itself and stops the service, in that order.
 */
package com.velsavan.bestdriver.v3.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class CompetitionReceiver extends BroadcastReceiver {
	
	final CompetitionManager manager;
	
	CompetitionReceiver(CompetitionManager manager) {
		super();
		this.manager = manager;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		manager.finishCompetition();
		manager.unregisterScoresReceiver();
		manager.stopCompetition();
	}

}
