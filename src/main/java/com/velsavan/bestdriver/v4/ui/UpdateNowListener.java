/*
 * Positive-button handler for the update dialog that clears updatePromptShown, then opens the
 * about_rate_url link through openStoreListing.
 */
package com.velsavan.bestdriver.v4.ui;

import android.content.DialogInterface;

class UpdateNowListener implements DialogInterface.OnClickListener {

    final UpdatePromptActivity activity;

    UpdateNowListener(UpdatePromptActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        activity.updatePromptShown = false;
        activity.openStoreListing();
    }
}
