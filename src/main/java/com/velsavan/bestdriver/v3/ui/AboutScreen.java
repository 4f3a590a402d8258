package com.velsavan.bestdriver.v3.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.app.SharedComponents;
import com.velsavan.bestdriver.v4.ui.UpdatePromptActivity;

import java.util.Calendar;
import java.util.GregorianCalendar;

/*
 * UI screen for showing Information about application
 */
public class AboutScreen extends UpdatePromptActivity implements View.OnClickListener {

    /**
     * Only ever set to true in this class; while it is true, launchOnce ignores every further tap.
     */
    boolean isLaunching;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_screen);
        TextView topBarTitle = (TextView) findViewById(R.id.top_bar_title);
        topBarTitle.setText(R.string.about_screen_title);
        findViewById(R.id.toolbar_left_button).setVisibility(View.INVISIBLE);
        findViewById(R.id.toolbar_right_button).setVisibility(View.INVISIBLE);
        registerUpdateReceiver();
    }

    private void registerUpdateReceiver() {
        try {
            // If the package info cannot be found, the stack trace is printed and the version
            // label keeps its layout text.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            TextView version_text = (TextView) findViewById(R.id.about_version);
            version_text.setText("v".concat(version));

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The "#year#" placeholder in the string resource is replaced by the current calendar
        // year.
        String copyWright = getResources().getString(R.string.about_copyright);
        Calendar c = new GregorianCalendar();
        ((TextView) findViewById(R.id.about_cpr)).setText(copyWright.replace("#year#", String.valueOf(c.get(Calendar.YEAR))));

        findViewById(R.id.about_faq).setOnClickListener(this);
        findViewById(R.id.about_feedback).setOnClickListener(this);
        findViewById(R.id.about_rate).setOnClickListener(this);
        findViewById(R.id.about_policy).setOnClickListener(this);
        findViewById(R.id.about_terms).setOnClickListener(this);
    }

    public void onClick(View v) {
        Intent intent = null;
        String assetUrl = null;
        // Each web row passes a configured URL as "show_url" and a local asset page as fallback.
        // Feedback and rate leave the fallback null. The rate row opens the resource URL with
        // ACTION_VIEW in a new task.
        switch (v.getId()) {
            case R.id.about_faq:
                intent = new Intent(getApplicationContext(), AboutWebScreen.class);
                intent.putExtra("show_url", SharedComponents.getConfigWrapper().getFaqUrl());
                assetUrl = "file:///android_asset/faq.html";
                intent.putExtra("screen_name", "FAQ");
                break;
            case R.id.about_feedback:
                intent = new Intent(getApplicationContext(), FeedbackScreen.class);
                break;
            case R.id.about_rate:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(getResources().getString(R.string.about_rate_url)));
                break;
            case R.id.about_policy:
                intent = new Intent(getApplicationContext(), AboutWebScreen.class);
                intent.putExtra("show_url", SharedComponents.getConfigWrapper().getPrivacyPolicyUrl());
                assetUrl = "file:///android_asset/privacy.html";
                intent.putExtra("screen_name", "Privacy policy");
                break;
            case R.id.about_terms:
                intent = new Intent(getApplicationContext(), AboutWebScreen.class);
                intent.putExtra("show_url", SharedComponents.getConfigWrapper().getTermsOfUseUrl());
                assetUrl = "file:///android_asset/terms.html";
                intent.putExtra("screen_name", "Terms of use");
                break;
        }
        // A view id that matches no case leaves intent null, so nothing launches.
        if (intent != null) {
            launchOnce(intent, assetUrl);
        }
    }

    private void launchOnce(final Intent intent, final String fallbackUrl) {
        if (intent != null) {
            // The check and the set happen together under the lock, so two quick taps start at
            // most one launch. The connection check itself runs outside the lock.
            synchronized (this) {
                if (isLaunching) {
                    return;
                }
                isLaunching = true;
            }
            // launchOnce never starts the activity itself; it only passes the intent and fallback
            // URL into the callback given to the connection check.
            AboutLaunchCallback callback = new AboutLaunchCallback(this, intent, fallbackUrl);
            BitmapUtils.checkConnection(callback, getApplicationContext());
        }
    }

    final void unregisterUpdateReceiver() {
        // The alert is skipped while the activity is finishing, so no dialog is attached to a
        // closing window. The method is package-visible, so classes in this package can call it.
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.NoNetworkTitle));
            builder.setMessage(getResources().getString(R.string.NoNetworkMessage));
            builder.setNeutralButton(R.string.ok,
                    new DialogDismissListener(this));
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
