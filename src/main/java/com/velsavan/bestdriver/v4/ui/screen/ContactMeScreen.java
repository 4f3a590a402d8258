/*
 * A contact form for a phone number, name, company and description. onCreate fills in the phone
 * number when the intent carries an extra keyed by this class name plus ".phone". onSend checks
 * the form and shows a progress dialog that cannot be cancelled. It then passes the four fields to
 * LightRequests.sendContactMe with a ContactMeCallback that holds this activity. showMessage shows
 * a ContactMeDialog on the UI thread.
 */
package com.velsavan.bestdriver.v4.ui.screen;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.io.network.light.LightRequests;

public class ContactMeScreen extends FragmentActivity{

    private EditText nameField, phoneField, companyField, descriptionField;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_me_screen);

        nameField = (EditText) findViewById(R.id.contact_me_name);
        phoneField = (EditText) findViewById(R.id.contact_me_number);
        companyField = (EditText) findViewById(R.id.contact_me_company);
        descriptionField = (EditText) findViewById(R.id.contact_me_data);

        final String phone = getIntent().getStringExtra(ContactMeScreen.class.getName() + ".phone");
        if (!TextUtils.isEmpty(phone))
            phoneField.setText(phone);
    }

    public void onSend(View view) {
        // If any check fails, a message is shown and nothing is sent.
        if(!validateForm())return;

        // The dialog is shown before the request starts, so it covers the whole send.
        showProgress("");
        LightRequests.sendContactMe(
                phoneField.getText().toString(),
                nameField.getText().toString(),
                companyField.getText().toString(),
                descriptionField.getText().toString(),
                this.getApplicationContext(),
                new ContactMeCallback(this));
    }

    private boolean isValidPhone(String phone) {
        // Needs exactly ten characters, and "+1" plus the entry must pass the global number check.
        // Example: "5551234567" is tested as "+15551234567", while "555-123-4567" has twelve
        // characters and fails the length test.
        return !TextUtils.isEmpty(phone) && phone.length()==10 && PhoneNumberUtils.isGlobalPhoneNumber("+1" + phone);
    }

    private boolean validateForm() {
        final String phone = phoneField.getText().toString();
        // Checks run in order: phone, then name, then description; the company is optional. Each
        // failure passes finishOnOk false, so the screen stays open for correction.
        if (!isValidPhone(phone)) {
            showMessage("Invalid phone number", "The number you've entered is not correct US phone number", false);
            return false;
        }

        if (TextUtils.isEmpty(nameField.getText().toString())) {
            showMessage("", "Please enter your name", false);
            return false;
        }

        if (TextUtils.isEmpty(descriptionField.getText().toString())) {
            showMessage("", "Please describe problem", false);
            return false;
        }

        return true;
    }

    private void setProgressMessage(String message) {
        if(progressDialog != null) {
            progressDialog.setMessage(message);
        }
    }

    private void showProgress(String title) {
        // A new dialog is stored in the field on each call, and the field must be set before
        // setProgressMessage, whose null check would otherwise skip the text.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle(title);
        setProgressMessage("Sending...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    final void  showMessage(final String title, final String message, final boolean finishOnOk) {
        // runOnUiThread lets callers on any thread show the dialog; on the UI thread it runs at
        // once.
        this.runOnUiThread(new ContactMeDialog(this, title, message, finishOnOk));
    }

    public void onCancel(View view) {
        this.finish();
    }
}
