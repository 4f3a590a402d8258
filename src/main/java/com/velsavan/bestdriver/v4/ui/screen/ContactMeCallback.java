/*
 * Receives the reply to a contact request, hides the contact screen's progress dialog and shows a
 * result message with an empty title.
 */
package com.velsavan.bestdriver.v4.ui.screen;

import com.pririvia.io.network.light.NetworkManager;
import com.pririvia.io.network.light.request.BaseResponse;
import com.pririvia.io.network.light.request.SimpleStatusResponse;
import com.velsavan.bestdriver.R;

class ContactMeCallback implements NetworkManager.ResponseCallback
{
    final ContactMeScreen contactScreen;

    ContactMeCallback(ContactMeScreen contact)
    {
        this.contactScreen = contact;
    }

    @Override
    public void onResponse(BaseResponse response)
    {
        // The cast assumes the request was sent with this callback expecting a status reply.
        SimpleStatusResponse status = (SimpleStatusResponse) response;
        contactScreen.progressDialog.dismiss();
        // A status of 1 counts as success and is the only case that passes true as the last
        // showMessage argument; any other status shows a retry text.
        if (status.getStatus() == 1)
        {
            contactScreen.showMessage("", contactScreen.getString(R.string.sign_in_contact_me_ok_text), true);
        }
        else
        {
            contactScreen.showMessage("", "Check your connection and  try again later", false);
        }
    }
}
