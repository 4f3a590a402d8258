/*
 * Negative-button handler for the role-change dialog. onClick does nothing, so the trip keeps its
 * role and the dialog simply closes.
 */
package com.velsavan.bestdriver.v3.ui;

import android.content.DialogInterface;

class CancelRoleClickListener implements DialogInterface.OnClickListener {
    final SummaryScreen summaryScreen;

    CancelRoleClickListener(SummaryScreen summaryScreen) {
        this.summaryScreen = summaryScreen;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        //do nothing
    }
}
