/*
 * Dismisses the sign-in progress dialog and turns the text-me reply into an untitled alert: status
 * 1 shows the server's message or a default success text, any other status shows the server's
 * message or a retry text.
 */
package com.velsavan.bestdriver.v4.ui.screen;

import android.text.TextUtils;

import com.pririvia.io.network.light.NetworkManager;
import com.pririvia.io.network.light.request.BaseResponse;
import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.io.network.light.request.TextMeCodeResponse;

class TextMeResponseCallback implements NetworkManager.ResponseCallback {
    final SignInTextMeClickListener parent;

    TextMeResponseCallback(SignInTextMeClickListener signTextListener) {
        this.parent = signTextListener;
    }

    @Override
    public void onResponse(BaseResponse response) {
        // The cast relies on this callback being used only for the text-me request.
        TextMeCodeResponse txRes = (TextMeCodeResponse) response;
        // The progress dialog was shown by the click listener, so it exists when the reply
        // arrives.
        parent.screen.progressDialog.dismiss();
        if (txRes.getStatus() == 1) {
            if (!TextUtils.isEmpty(txRes.getMessage())) {
                parent.screen.showAlert("", txRes.getMessage());
            } else {
                parent.screen.showAlert("", parent.screen.getString(R.string.sign_in_text_me_ok_text));
            }
        } else {
            String message = txRes.getMessage();
            // A null or empty server message gets the default text.
            if (TextUtils.isEmpty(message)) {
                message = "Please try again later";
            }
            parent.screen.showAlert("", message);
        }
    }
}
