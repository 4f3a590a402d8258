/*
 * Positive-button handler for the role-change dialog. It applies the role whose popup position was
 * captured when the dialog was built.
 */
package com.velsavan.bestdriver.v3.ui;

import android.content.DialogInterface;

class RoleConfirmClickListener implements DialogInterface.OnClickListener {
    final SummaryScreen summaryScreen;
    /**
     * Raw popup position, not yet mapped to a transportation mode id. applyRole does that mapping.
     */
    final int roleIndex;

    RoleConfirmClickListener(SummaryScreen summaryScreen, int roleIndex) {
        this.summaryScreen = summaryScreen;
        this.roleIndex = roleIndex;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        summaryScreen.applyRole(roleIndex);
    }
}
