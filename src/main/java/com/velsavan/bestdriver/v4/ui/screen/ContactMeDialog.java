/*
 * Builds and shows a non-cancelable alert with one OK button on the contact screen; as a Runnable
 * it can be handed to the UI thread to run.
 */
package com.velsavan.bestdriver.v4.ui.screen;

import android.app.AlertDialog;

class ContactMeDialog implements Runnable {
    final ContactMeScreen screen;
    final String title;
    final String message;
    final boolean finishOnOk;

    ContactMeDialog(ContactMeScreen contactMeScreen, String title, String message, boolean finishOnOk) {
        this.screen = contactMeScreen;
        this.title = title;
        this.message = message;
        this.finishOnOk = finishOnOk;
    }

    @Override
    public void run() {

        AlertDialog.Builder builder = new AlertDialog.Builder(screen);
        // Not cancelable, so back or an outside tap cannot close it, and OK is the only way out;
        // ContactDialogListener then reads finishOnOk to decide whether to close the screen.
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new ContactDialogListener(this));
        builder.create().show();
    }
}
