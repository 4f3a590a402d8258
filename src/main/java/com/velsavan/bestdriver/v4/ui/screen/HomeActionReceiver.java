/*
 * Forwards each received broadcast to the home screen's handler as a message whose obj is the
 * intent action, so the work runs on the handler's thread rather than inside onReceive.
 */
package com.velsavan.bestdriver.v4.ui.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

class HomeActionReceiver extends BroadcastReceiver {
    final HomeScreen screen;

    HomeActionReceiver(HomeScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Message message = screen.handler.obtainMessage();
        message.obj = intent.getAction();
        message.sendToTarget();
    }
}
