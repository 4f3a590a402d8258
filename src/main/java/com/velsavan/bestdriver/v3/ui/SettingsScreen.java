/*
 * Preference screen for pausing trip detection and showing the current car. Picking a value in the
 * detection-mode list either stores a pause end time, logs it and schedules a service operation,
 * or clears the pause, then refreshes the summary. The change listener is registered in onResume
 * and removed in onPause, and each lifecycle step is reported to AppForegroundTracker. Static
 * helpers let other code read the pause state and notification flags and clear an expired pause.
 */
package com.velsavan.bestdriver.v3.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.TextView;

import com.pririvia.co.de.engine.EventLogger;
import com.pririvia.co.de.eng.periodic.SchedOperationsService;
import com.pririvia.lifecycle.AppForegroundTracker;
import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.app.SharedComponents;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SettingsScreen extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    
	private ListPreference modePreference;
	
	private TextView carLabel;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alt_prefs);
        ((TextView) findViewById(R.id.top_bar_title)).setText(R.string.settings_screen_title);
        findViewById(R.id.toolbar_left_button).setVisibility(View.INVISIBLE);
    	findViewById(R.id.toolbar_right_button).setVisibility(View.INVISIBLE);
    	
        addPreferencesFromResource(R.xml.preferences);
            
        modePreference = (ListPreference) findPreference("pref_trip_detection_mode");
        getListView().setBackgroundResource(R.drawable.bg);
        // A cache color hint of 0 keeps the list's drawable background visible while it scrolls.
        getListView().setCacheColorHint(0);
        
        carLabel = (TextView) findViewById(R.id.car_label);
        
        Preference contestEndNotifications = findPreference("pref_contest_end_notifications");
        PreferenceScreen pScreen = this.getPreferenceScreen();
        // With this config flag set, the contest-end notification option is removed from the
        // notifications group.
        if (SharedComponents.getConfigWrapper().isTripEnabledFlagTwo()) {
        	PreferenceGroup pGroup = (PreferenceGroup)pScreen.findPreference("notifications_group");
	        pGroup.removePreference(contestEndNotifications);
        }
    }
	
	private void refreshCarLabel() {
		carLabel.setText(SharedComponents.getAppPreferences().getCarInfo().toString());
	}
    
    
    @Override
    protected void onResume() {
    	AppForegroundTracker.onActivityResumed(this);
    	super.onResume();
    	
    	// The summary is refreshed on every resume because the stored pause time can change while
    	// this screen is not listening.
    	refreshPauseSummary();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        
        // refresh car
        refreshCarLabel();
    }
    
    public void startSelector(View v) {
    	startActivity(new Intent(this, CarSelectorScreen.class));
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
        // This pairs with the registration in onResume, so changes made while paused reach no
        // listener here.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        AppForegroundTracker.onActivityPaused(this);
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	AppForegroundTracker.onActivityStopped(this);
    }
    
    @Override
    protected void onDestroy() {
    	AppForegroundTracker.onActivityDestroyed(this);
    	super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
    	AppForegroundTracker.recordBackPress(this);
    	super.onBackPressed();
    }
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (modePreference != null && key.equals("pref_trip_detection_mode")) {
			// The chosen list value is a number of seconds. The pause ends at local midnight
			// starting the day reached by adding it to now; for example, 86400 chosen at 15:00
			// gives 00:00 of the next day.
			int pauseValue = Integer.parseInt(prefs.getString(key, "0"));
			long pauseScheduledTime = System.currentTimeMillis();
			pauseScheduledTime += (pauseValue * 1000);
			// Zero or less clears the pause. A stored 0 means detection is active, and "-1" is
			// logged.
			if (pauseValue > 0) {
				Date pauseScheduledDate = new Date(pauseScheduledTime);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(pauseScheduledDate);
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("pref_trip_detection_pause_time", calendar.getTimeInMillis());
				editor.commit();
				EventLogger.getInstance().logEvent(EventLogger.EventType.pause_trip_detection, String.valueOf(pauseValue));
				
				// The service operation is scheduled for the same time that was stored as the
				// pause end.
				SchedOperationsService.startOperation(this.getApplicationContext(),
						"add_new", calendar.getTimeInMillis());
			} else {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("pref_trip_detection_pause_time", 0l);
				editor.commit();
				EventLogger.getInstance().logEvent(EventLogger.EventType.pause_trip_detection, "-1");
			}
			
			refreshPauseSummary();
		} else if (key.equals("pref_crash_report")) {
		}
	}
	
	private void refreshPauseSummary() {
		// 0 means no pause; any other value is shown as a date in MM-dd-yyyy.
		long pauseTime = this.getPreferenceScreen().getSharedPreferences().getLong("pref_trip_detection_pause_time", 0);
		String summary = "Trip detection mechanism is active.";
		
		if (pauseTime > 0) {
			Date pauseDate = new Date(pauseTime);
			summary = "Trip detection mechanism is paused until : " + new SimpleDateFormat("MM-dd-yyyy").format(pauseDate);
		}
		
		modePreference.setSummary(summary);
	}

	
	
	public static boolean isTripDetectionActive(Context context) {
		long pauseTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("pref_trip_detection_pause_time", 0);
		// Active exactly when no pause time is stored. A pause time already in the past still
		// counts as paused until resumeTripDetectionIfExpired clears it.
		return pauseTime == 0;
	}
	
	public static boolean isTripEndNotificationsEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_trip_end_notifications", false);
	}
	
	public static boolean isContestNotificationsEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_contest_end_notifications", false);
	}
	
	public static void resumeTripDetectionIfExpired(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long pauseTime = prefs.getLong("pref_trip_detection_pause_time", 0);
		// A pause counts as expired only when it is set and earlier than now. Both the time and
		// the mode list value are reset, so the list shows the unpaused choice again.
		if (pauseTime != 0 && pauseTime < System.currentTimeMillis()) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("pref_trip_detection_pause_time", 0l);
			editor.putString("pref_trip_detection_mode", "0");
			editor.commit();
			EventLogger.getInstance().logEvent(EventLogger.EventType.pause_trip_detection, "-1");
		}
		
	}
}
