/*
 * Runs the phone sign-in form: a 10-digit US number and a 4-digit activation code are checked,
 * then a login request runs behind a non-cancelable progress dialog. Success sets RESULT_OK, logs
 * the event, stores the login time and closes the screen; errors show an alert. Two underlined
 * labels send a code by text or open the contact screen, and the package-visible phoneInput,
 * progressDialog, showProgress and showAlert serve those listeners.
 */
package com.velsavan.bestdriver.v4.ui.screen;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pririvia.app.AppController;
import com.pririvia.app.LoginCallback;
import com.pririvia.co.de.engine.EventLogger;
import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.app.SharedComponents;
import com.velsavan.bestdriver.v4.a.RegistrationStarter;

public class SignInScreen extends FragmentActivity
{
    EditText phoneInput;
    private EditText codeInput;
    private TextView textMeView;
    private TextView needHelpView;

    /**
     * Replaced on each showProgress call; the login callback and the text-me reply dismiss it.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signin_screen);

        codeInput = (EditText) findViewById(R.id.sign_code);
        phoneInput = (EditText) findViewById(R.id.sign_number);

        // Underlining the whole string makes the label look like a link; the same variable is
        // reused for the second label.
        SpannableString makeLinkText = new SpannableString(getString(R.string.sign_in_text_me_text));
        makeLinkText.setSpan(new UnderlineSpan(), 0, makeLinkText.length(), 0);
        textMeView = (TextView) findViewById(R.id.singnin_text_me);
        textMeView.setText(makeLinkText);

        makeLinkText = new SpannableString(getString(R.string.sign_in_need_help_text));
        makeLinkText.setSpan(new UnderlineSpan(), 0, makeLinkText.length(), 0);
        needHelpView = (TextView) findViewById(R.id.singnin_need_help);
        needHelpView.setText(makeLinkText);

        textMeView.setOnClickListener(new SignInTextMeClickListener(this));
        needHelpView.setOnClickListener(new ContactMeClickListener(this));
    }

    /**
     * Public with one View parameter, the shape Android needs for a layout onClick handler;
     * submits only when validateForm passes, which has already shown an alert otherwise.
     */
    public void onSignIn(View view)
    {
        if (validateForm())
        {
            submitSignIn();
        }
    }

    /**
     * The phone is checked first, so when both fields are wrong only the phone alert appears.
     */
    private boolean validateForm()
    {
        boolean valid = false;

        if (isValidPhone(phoneInput.getText().toString()))
        {
            if (isValidCode(codeInput.getText().toString()))
            {
                valid = true;
            } else
            {
                showAlert("Invalid activation code", "The activation code should be 4 digits long");
            }
        } else
        {
            showAlert("Invalid phone number", "The number you've entered is not correct US phone number");
        }
        return valid;
    }

    /**
     * Needs exactly 10 characters and checks them with a +1 prefix: 5551234567 becomes
     * +15551234567. Formatted input like 555-123-4567 has 12 characters and fails the length test.
     */
    final boolean isValidPhone(String pnumber)
    {
        return (!TextUtils.isEmpty(pnumber) && pnumber.length() == 10 && PhoneNumberUtils.isGlobalPhoneNumber("+1" + pnumber));
    }

    /**
     * Only the length is checked, so any 4 characters pass, letters included.
     */
    private boolean isValidCode(String code)
    {
        return (!TextUtils.isEmpty(code) && code.length() == 4);
    }

    private void submitSignIn()
    {
        // The request event is logged with the entered phone number.
        EventLogger.getInstance().logEvent(EventLogger.EventType.app_login_request, phoneInput.getText().toString());
        showProgress("");
        // Phone and code are read again when sending; the activity is passed as the last argument.
        RegistrationStarter.start(phoneInput.getText().toString(), codeInput.getText().toString(), new LoginCallback(new Handler())
        {
            @Override
            public void onProgress(String message)
            {

            }

            @Override
            public void onSuccess()
            {
                // Dismissed before finish() so the dialog does not outlive the activity's window.
                progressDialog.dismiss();
                setResult(RESULT_OK);
                EventLogger.getInstance().logEvent(EventLogger.EventType.app_login_success, SharedComponents.getAppPreferences().getDriveGuid());
                SharedComponents.getAppPreferences().setLoginTime(System.currentTimeMillis());
                finish();
            }

            @Override
            public void onError(LoginError errorType, String description)
            {
                progressDialog.dismiss();
                EventLogger.getInstance().logEvent(EventLogger.EventType.app_login_error);
                // Only connection and described errors raise alerts; any other error type just
                // closes the progress dialog and logs.
                if (errorType == LoginError.connection_error)
                {
                    showAlert("Login Error", "Please try again later");
                }
                if (errorType == LoginError.described_error)
                {
                    showAlert("Login Error", description);
                }
            }
        }, this);
    }

    /**
     * The title is the argument, while the message is always Validating....
     */
    final void showProgress(String title)
    {
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle(title);
        // Runs after the dialog is created, so the null check in setProgressMessage passes.
        setProgressMessage("Validating...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void setProgressMessage(String title)
    {
        if (progressDialog != null)
        {
            progressDialog.setMessage(title);
        }
    }

    /**
     * Network callbacks may call this off the UI thread, so the dialog is built on it through
     * runOnUiThread.
     */
    final void showAlert(String alertTitle, String alertMessage)
    {
        runOnUiThread(new SignInErrorRunnable(this, alertTitle, alertMessage));
    }
}
