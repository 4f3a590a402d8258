/*
 * Opens the trip screen from the home screen on every broadcast it receives, without looking at
 * the intent.
 */
package com.velsavan.bestdriver.v4.ui.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class HomeRefreshReceiver extends BroadcastReceiver {
    final HomeScreen screen;

    HomeRefreshReceiver(HomeScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        screen.openTripScreen();
    }
}
