/*
 * Broadcast receiver that only sets the activity's updateReceived flag; the content is invalidated
 * later, in onResume.
 */
package com.velsavan.bestdriver.v4.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class UpdateReceiver extends BroadcastReceiver {

    final UpdatePromptActivity activity;

    UpdateReceiver(UpdatePromptActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.updateReceived = true;
    }
}
