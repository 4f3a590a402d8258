/*
 * Drives the progress dialog and fallback pages for the policy wizard's web view: a dialog appears
 * when a page starts, closes when the page finishes or fails, and a load error swaps in a bundled
 * page for the current step.
 */
package com.velsavan.bestdriver.v4.ui.screen;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class PolicyWebViewClient extends WebViewClient {
    final PolicyWizardScreen screen;

    PolicyWebViewClient(PolicyWizardScreen policyWizardScreen) {
        this.screen = policyWizardScreen;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // A new dialog is made only when none is showing, so repeated page starts do not stack
        // dialogs.
        if (screen.progressDialog == null || !screen.progressDialog.isShowing()) {
            screen.progressDialog = ProgressDialog.show(screen, "Loading", "Please wait for a moment...");
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        if (screen.progressDialog != null && screen.progressDialog.isShowing()) {
            screen.progressDialog.dismiss();
        }
        String url = null;
        // Step 0 falls back to the bundled terms page and step 1 to the privacy page; any other
        // step loads nothing.
        switch (screen.step) {
            case 0:
                url = "file:///android_asset/terms.html";
                break;
            case 1:
                url = "file:///android_asset/privacy.html";
                break;
        }
        if (url != null) {
            screen.webView.loadUrl(url);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // 0xFFFFFF has zero alpha, so the background becomes fully transparent rather than white.
        view.setBackgroundColor(0xFFFFFF);
        if (screen.progressDialog != null) {
            if (screen.progressDialog.isShowing()) {
                screen.progressDialog.dismiss();
            }
        }
    }
}
