/*
 * Entry screen for signing in. A stored nonzero login time skips straight ahead; otherwise the
 * sign-in (request 2) and test-drive (request 1) buttons start screens for a result. On RESULT_OK,
 * both go to HomeScreen when the wizard is done, or to PolicyWizardScreen first. This screen then
 * finishes, so Back does not return to it.
 */
package com.velsavan.bestdriver.v4.ui.screen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.app.SharedComponents;
import com.velsavan.bestdriver.v3.ui.FacebookLoginScreen;

public class LoginScreen extends Activity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lego_login_screen);
		if (SharedComponents.getAppPreferences().getLoginTime()!=0) //user already logged in
			proceedAfterLogin();
	}

	public void onSignIn(View v) {
		startActivityForResult(new Intent(this, SignInScreen.class), 2);
	}

	public void onTestDrive(View v) {
		Intent i = new Intent(getApplicationContext(), FacebookLoginScreen.class);
		i.putExtra("extra_just_login", true);
		startActivityForResult(i, 1);
	}

	
	private void proceedAfterLogin() {

		Intent policyIntent = new Intent(getBaseContext(),PolicyWizardScreen.class);
		Intent nextIntent = null;
		nextIntent = SharedComponents.getAppPreferences().isWizDone() ? new Intent(getApplicationContext(), HomeScreen.class) : policyIntent;
		startActivity(nextIntent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				// Only the sign-in path sets the policy-home flag before moving on.
				SharedComponents.getAppPreferences().setPolicyHomeShown(true);
				proceedAfterLogin();
			}
		} else if (requestCode == 1) {
			if (resultCode == RESULT_OK) proceedAfterLogin();

		}
	}
}
