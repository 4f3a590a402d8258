/*
 * Shows the terms of use and then the privacy policy in one WebView, loading both from configured
 * URLs and advancing with onNext. Finishing saves the wizard-done flag that LoginScreen and
 * HomeScreen check when routing, then opens HomeScreen.
 */
package com.velsavan.bestdriver.v4.ui.screen;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.app.SharedComponents;

/**
 * Two-step wizard: terms first, then policy. step counts Next presses, less Back presses to the
 * terms.
 */
public class PolicyWizardScreen extends FragmentActivity {

	WebView webView;
	int step;
	ProgressDialog progressDialog;
	private TextView topText;
	private TextView bottomText;
	private int policyStartIndex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.policy_wizard_screen);

		topText = (TextView)findViewById(R.id.policy_wizard_top_text);
		bottomText = (TextView)findViewById(R.id.policy_wizard_bottom_text);
		
		webView = (WebView)findViewById(R.id.policy_wizard_web);
		
		// From Honeycomb on, the WebView draws with a software layer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		showTermsPage();
		webView.setWebViewClient(new PolicyWebViewClient(this));


	}
	
	private void showTermsPage(){
		topText.setText(getString(R.string.policy_wizard_terms_title));
		bottomText.setText(getString(R.string.policy_wizard_terms_bottom));
		webView.loadUrl(SharedComponents.getConfigWrapper().getTermsOfUseUrl());
	}
	
	private void showPolicyPage(){
		topText.setText(getString(R.string.policy_wizard_policy_title));
		bottomText.setText(getString(R.string.policy_wizard_policy_bottom));
		// Records where the policy begins in the WebView history. Example: terms at index 0 and
		// one followed link at index 1 give policyStartIndex 2.
		policyStartIndex = webView.copyBackForwardList().getCurrentIndex() + 1;
		webView.loadUrl(SharedComponents.getConfigWrapper().getPrivacyPolicyUrl());
	}
	
	/**
	 * The flag is saved before HomeScreen starts, so HomeScreen's routing already sees the wizard
	 * as done.
	 */
	private void finishWizard(){
		SharedComponents.getAppPreferences().setWizDone(true);
		startActivity(new Intent(getApplicationContext(), HomeScreen.class));
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// Back walks the WebView history first and leaves only from its first page. Going back from
		// the policy to the terms returns step to the terms step.
		if (webView.copyBackForwardList().getCurrentIndex()>0) {
			// Continuing the example: at index 2 with step 1, the check 2 <= 2 resets step to 0
			// and goBack shows index 1. A later Next reloads the policy and records its index
			// again.
			if (step == 1 && webView.copyBackForwardList().getCurrentIndex() <= policyStartIndex) {
				step = 0;
				topText.setText(getString(R.string.policy_wizard_terms_title));
				bottomText.setText(getString(R.string.policy_wizard_terms_bottom));
			}
			webView.goBack();
			return;
		}
		
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * Step 1 shows the policy and step 2 ends the wizard. Higher values match no case.
	 */
	public void onNext(View v) {
		step++;
		switch(step) {
		case 1:
			showPolicyPage();
			break;
		case 2:
			finishWizard();
			break;
		}
	}
}
