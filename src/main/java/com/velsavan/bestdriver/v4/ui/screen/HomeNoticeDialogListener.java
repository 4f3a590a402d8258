/*
 * Records the current time as the last Wi-Fi detection time when a notice dialog button is
 * pressed; which button is ignored.
 */
package com.velsavan.bestdriver.v4.ui.screen;

import android.content.DialogInterface;

import com.velsavan.bestdriver.app.SharedComponents;

class HomeNoticeDialogListener implements DialogInterface.OnClickListener {
    final HomeScreen screen;

    HomeNoticeDialogListener(HomeScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedComponents.getAppPreferences().setLastWifiDetectionTime(System.currentTimeMillis());
    }
}
