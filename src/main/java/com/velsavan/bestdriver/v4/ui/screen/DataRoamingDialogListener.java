/*
 * Handles the button on a settings warning shown by the home screen: it clears the screen's dialog
 * state, then opens the settings page named by the stored action.
 */
package com.velsavan.bestdriver.v4.ui.screen;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.pririvia.co.DeviceUtils;

class DataRoamingDialogListener implements DialogInterface.OnClickListener {
    final HomeScreen screen;
    final String action;

    DataRoamingDialogListener(HomeScreen screen, String action) {
        this.screen = screen;
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both fields are reset before the early return, so the home screen can show the warning
        // again later.
        screen.alertDialog = null;
        screen.warningShown = false;
        // On Lollipop or later the data roaming action opens nothing; any other action still
        // launches.
        if (DeviceUtils.isLollipopOrLater() && action.equals(Settings.ACTION_DATA_ROAMING_SETTINGS)) {
            return;
        }

        // Older devices open the roaming settings through the phone app's settings activity
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && action.equals(Settings.ACTION_DATA_ROAMING_SETTINGS)) {
            Intent i = new Intent(action);
            ComponentName cn = new ComponentName("com.android.phone", "com.android.phone.Settings");
            i.setComponent(cn);
            screen.startActivity(i);
        } else {
            // All other cases launch the action implicitly; if no activity handles it,
            // startActivity throws ActivityNotFoundException.
            screen.startActivity(new Intent(action));
        }
    }
}
