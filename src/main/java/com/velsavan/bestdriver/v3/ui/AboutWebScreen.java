/*
 * Displays the page named by the "show_url" extra in a WebView, titled with the "screen_name"
 * extra. The activity closes at once when the URL is absent or empty. A progress dialog covers
 * loading; PageClient dismisses it when a page finishes, and onDestroy dismisses it too.
 * PageClient also keeps every followed link inside the same WebView.
 */
package com.velsavan.bestdriver.v3.ui;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.v4.ui.UpdatePromptActivity;

/*
 * UI screen for view About information
 */
public class AboutWebScreen extends UpdatePromptActivity {

    private WebView webContent;
    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_web_screen);
        registerUpdateReceiver();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here prevents a dialog from outliving the activity when it closes before the
        // page loads.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    private void registerUpdateReceiver() {
        String showUrl = (String) getIntent().getStringExtra("show_url");
        // Both null and "" finish the activity, and the return skips all view setup.
        if ((showUrl == null) || showUrl.length() == 0) {
            finish();
            return;
        }
        webContent = (WebView) findViewById(R.id.about_web);
        webContent.setWebViewClient(new PageClient());
        // setLayerType exists only from API 11, hence the version check.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            webContent.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        String scrName = (String) getIntent().getStringExtra("screen_name");
        TextView topBarTitle = (TextView) findViewById(R.id.top_bar_title);
        topBarTitle.setText(scrName);
        findViewById(R.id.toolbar_left_button).setVisibility(View.INVISIBLE);
        findViewById(R.id.toolbar_right_button).setVisibility(View.INVISIBLE);

        // The dialog is shown before loading and is dismissed in onPageFinished, or at onDestroy.
        loadingDialog = ProgressDialog.show(this, "Loading", "Please wait for a moment...");
        webContent.getSettings().setJavaScriptEnabled(true);
        // The color is fully transparent, so the bg drawable shows behind the page.
        webContent.setBackgroundColor(0x00000000);
        webContent.setBackgroundResource(R.drawable.bg);
        webContent.loadUrl(showUrl);
    }

    private class PageClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true after loading the URL here keeps navigation in this view instead of
            // handing it to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // onPageFinished can fire again for later pages or redirects; the isShowing check
            // makes repeat calls harmless.
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }
}
