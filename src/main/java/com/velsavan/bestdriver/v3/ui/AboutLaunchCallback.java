/*
 * Handles the result of a connection check made from AboutScreen. It always clears the screen's
 * launching flag first. It then starts the prepared intent, starts it with an updated show_url
 * extra, or unregisters the screen's update receiver instead.
 */
package com.velsavan.bestdriver.v3.ui;

import android.content.Intent;
import android.text.TextUtils;

import com.velsavan.bestdriver.v3.a.ConnectionCheckTask;

class AboutLaunchCallback implements ConnectionCheckTask.ConnectionListener {
    final AboutScreen aboutScreen;
    final Intent launchIntent;
    final String showUrl;

    AboutLaunchCallback(AboutScreen aboutScreen, Intent launchIntent, String showUrl) {
        this.aboutScreen = aboutScreen;
        this.launchIntent = launchIntent;
        this.showUrl = showUrl;
    }

    @Override
    public void onResult(boolean res) {
        // The flag is cleared under the screen's own lock, so code that checks or sets isLaunching
        // while holding that lock sees a consistent value.
        synchronized (aboutScreen) {
            aboutScreen.isLaunching = false;
        }
        if (res) {
            aboutScreen.startActivity(launchIntent);
        } else if (TextUtils
                .isEmpty(launchIntent.getStringExtra("show_url")) || showUrl == null) {
            aboutScreen.unregisterUpdateReceiver();
        } else {
            launchIntent.putExtra("show_url", showUrl);
            aboutScreen.startActivity(launchIntent);
        }
    }
}
