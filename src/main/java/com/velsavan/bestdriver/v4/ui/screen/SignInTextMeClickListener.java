/*
 * Handles the text-me label: with a valid phone number it shows progress and asks the server to
 * text a code, passing the reply to TextMeResponseCallback; otherwise it shows the invalid number
 * alert.
 */
package com.velsavan.bestdriver.v4.ui.screen;

import android.view.View;

import com.velsavan.bestdriver.io.network.light.LightRequests;

class SignInTextMeClickListener implements View.OnClickListener
{
    final SignInScreen screen;

    SignInTextMeClickListener(SignInScreen signInScreen)
    {
        this.screen = signInScreen;
    }

    @Override
    public void onClick(View view)
    {
        // Uses the same 10-character +1 check as the sign-in form.
        if (screen.isValidPhone(screen.phoneInput.getText().toString()))
        {
            screen.showProgress("");
            LightRequests.sendTextMeCode(screen.phoneInput.getText().toString(), screen.getApplicationContext(), new TextMeResponseCallback(this));
        } else
        {
            screen.showAlert("Invalid phone number", "The number you've entered is not correct US phone number");
        }
    }
}
