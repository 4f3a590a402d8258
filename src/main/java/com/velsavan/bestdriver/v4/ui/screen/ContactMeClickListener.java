/*
 * Opens the contact screen from the sign-in screen, passing whatever text is in the phone field,
 * even if it is empty or not a valid number.
 */
package com.velsavan.bestdriver.v4.ui.screen;

import android.content.Intent;
import android.view.View;

class ContactMeClickListener implements View.OnClickListener
{
    final SignInScreen screen;

    ContactMeClickListener(SignInScreen signInScreen)
    {
        this.screen = signInScreen;
    }

    @Override
    public void onClick(View v)
    {
        Intent intent = new Intent(screen, ContactMeScreen.class);
        intent.putExtra("com.velsavan.bestdriver.v4.ui.screen.ContactMeScreen.phone", screen.phoneInput.getText().toString());
        screen.startActivity(intent);
    }
}
