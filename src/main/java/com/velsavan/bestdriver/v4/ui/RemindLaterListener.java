/*
 * Negative-button handler for the update dialog that only clears the activity's updatePromptShown
 * flag.
 */
package com.velsavan.bestdriver.v4.ui;

import android.content.DialogInterface;

class RemindLaterListener implements DialogInterface.OnClickListener {

    final UpdatePromptActivity activity;

    RemindLaterListener(UpdatePromptActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        activity.updatePromptShown = false;
    }
}
