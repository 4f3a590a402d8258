/*
 * Handles the OK press on a sign-in alert; the body is empty, so pressing OK only closes the
 * dialog.
 */
package com.velsavan.bestdriver.v4.ui.screen;

import android.content.DialogInterface;

class SignInErrorDialogListener implements DialogInterface.OnClickListener
{
    final SignInErrorRunnable parent;

    SignInErrorDialogListener(SignInErrorRunnable signInErrorRunnable)
    {
        this.parent = signInErrorRunnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {

    }
}
