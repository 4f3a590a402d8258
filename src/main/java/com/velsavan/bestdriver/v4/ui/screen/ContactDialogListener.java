/*
 * Handles the OK press on a contact-result dialog, closing the contact screen only when the dialog
 * was built with finishOnOk set.
 */
package com.velsavan.bestdriver.v4.ui.screen;

import android.content.DialogInterface;

class ContactDialogListener implements DialogInterface.OnClickListener {
    final ContactMeDialog owner;

    ContactDialogListener(ContactMeDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (owner.finishOnOk) {
            owner.screen.finish();
        }
    }
}
