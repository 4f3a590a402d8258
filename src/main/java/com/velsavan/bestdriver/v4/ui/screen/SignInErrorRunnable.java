/*
 * Shows a non-cancelable alert with the given title, message and one OK button on the sign-in
 * screen; as a Runnable it goes through runOnUiThread, so code on other threads can raise alerts.
 */
package com.velsavan.bestdriver.v4.ui.screen;

import android.app.AlertDialog;

class SignInErrorRunnable implements Runnable
{
    final SignInScreen screen;
    final String title;
    final String message;

    SignInErrorRunnable(SignInScreen signInScreen, String title, String message)
    {
        this.screen = signInScreen;
        this.title = title;
        this.message = message;
    }

    @Override
    public void run()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(screen);
        builder.setTitle(title).setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new SignInErrorDialogListener(this));
        builder.create().show();
    }
}
