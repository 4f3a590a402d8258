/*
 * Launch screen. It reports the launch and shows the splash layout, starts registration or
 * geo-data upload once the wizard is done, and after 1500 ms runs a LaunchTask given this
 * activity. goToNextScreen logs first launches and upgrades by comparing the stored app version,
 * stores the current one, broadcasts the launch and routes to the policy wizard, the login screen
 * or home. The static launchDone flag is shared by every instance in the process.
 */
package com.velsavan.bestdriver.v3.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pririvia.app.AppController;
import com.pririvia.app.RegistratorService;
import com.pririvia.co.DeviceUtils;
import com.pririvia.co.de.engine.EventLogger;
import com.pririvia.co.de.engine.GManipulator;
import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.app.SharedComponents;
import com.velsavan.bestdriver.io.cache.AppStorage;
import com.velsavan.bestdriver.v4.ui.screen.HomeScreen;
import com.velsavan.bestdriver.v4.ui.screen.PolicyWizardScreen;

import java.util.Timer;

public class SplashScreen extends Activity{
    	
    private static boolean launchDone = false;
    private boolean showSplash = true;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	DeviceUtils.reportAppLaunch(1);
        if (!showSplash && launchDone) {
        	goToNextScreen();
        } else {
	        showSplashLayout();
	        
	        if (SharedComponents.getAppPreferences().isWizDone()) {
	        	ensureServicesReady();
	        }
	        Timer timer = new Timer();
	 	    timer.schedule(new LaunchTask(this), 1500);
 	    }
    }


	private void showSplashLayout() {
		setContentView(R.layout.splash_screen);
	}

	final void goToNextScreen() {
		launchDone = true;
		Intent intent = null;
		
		String storedVersionName = ((AppStorage)AppController.getInstance().getStore().getStorage()).getAppVersion();
		String appVersionName = com.pririvia.app.DeviceUtils.getVersionName();
		// A stored version of "0" is treated as a first launch; any other mismatch is an upgrade,
		// logged with the old version.
		if (storedVersionName.equals("0")) {
			EventLogger.getInstance().logEvent(EventLogger.EventType.app_first_launch);
			GManipulator.startAction("com.pririvia.core.dt.GM.I_F_LA", null, this);
		} else if (!storedVersionName.equals(appVersionName)) {
			EventLogger.getInstance().logEvent(EventLogger.EventType.app_upgrade, storedVersionName);
			GManipulator.startAction("com.pririvia.core.dt.GM.I_UP_LA", null, this);
		}
		AppController.getInstance().getStore().getStorage().setAppVersion(appVersionName);
		sendBroadcast(new Intent("com.pririvia.dt.AppL").putExtra("ex_p_name", getPackageName()));
		
		// Wizard not done: a recorded login goes to the policy wizard, and no login goes to the
		// login screen. Wizard done: a missing login time is filled in and home opens.
		if (!SharedComponents.getAppPreferences().isWizDone()) {
			if (SharedComponents.getAppPreferences().getLoginTime() != 0) {
				intent = new Intent(getApplicationContext(), PolicyWizardScreen.class);
			} else {
				intent = new Intent(getApplicationContext(), FacebookLoginScreen.class);
				intent.putExtra("extra_just_login", true);
			}
		} else { 
			if (SharedComponents.getAppPreferences().getLoginTime() == 0) {
				SharedComponents.getAppPreferences().setLoginTime(System.currentTimeMillis());
			} 
			intent = new Intent(getApplicationContext(), HomeScreen.class);
		}
		
		startActivity(intent);
		// Finishing removes the splash from the back stack; the slide animation is set after
		// startActivity and finish.
		finish();
		overridePendingTransition(R.anim.slide_screen_right_left_come, R.anim.slide_screen_right_left_leave);
	}
	
	/**
	 * Starts at most one service action, registration when no client id is set or else geo upload
	 * if it is unsent. Returns false when an action was started and true when nothing was needed.
	 */
	public boolean ensureServicesReady() {
		boolean result = true;
		
		Intent serviceIntent = null;
		if (!com.pririvia.app.DeviceUtils.isClientIdSet()) {
			serviceIntent = new Intent(this, RegistratorService.class);
			serviceIntent.setAction("com.S.app.R.perform_reg");
		} else {
			if (!((AppStorage)AppController.getInstance().getStore().getStorage()).isGeoDataSent()) {
				serviceIntent = new Intent(this, RegistratorService.class);
				serviceIntent.setAction("com.S.app.R.perform_geo");
			}
		}
		
		if (serviceIntent != null) {
			startService(serviceIntent);
			result = false;
		}
		
		return result;
	}

}
