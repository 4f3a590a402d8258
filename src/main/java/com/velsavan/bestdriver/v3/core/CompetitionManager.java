/*
 * Service that checks a daily driving competition and reports the user's rank as a notification.
 * Each start asks isResultDue; if a result is due it calls checkCompetition, which either syncs
 * scores and waits for the opponents broadcast handled by CompetitionReceiver, or finishes at
 * once. Paths that don't wait schedule a restart at 21:00:01 through scheduleAlarm and call
 * stopCompetition; the waiting path does so once the broadcast arrives. finishCompetition stores
 * today's day of year as the last report day, which together with the last trip day in AppStorage
 * decides whether a later start reports again.
 */
package com.velsavan.bestdriver.v3.core;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.pririvia.app.AppController;
import com.pririvia.co.DeviceUtils;
import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.app.SharedComponents;
import com.velsavan.bestdriver.io.cache.AppStorage;
import com.velsavan.bestdriver.v3.model.TripStatistics;
import com.velsavan.bestdriver.v3.model.VirtualDriversManager;
import com.velsavan.bestdriver.v3.ui.SettingsScreen;
import com.velsavan.bestdriver.v4.ui.screen.HomeScreen;

import java.util.Calendar;

public class CompetitionManager extends Service {

	private int startId;
	private BroadcastReceiver scoresReceiver;
	
	public CompetitionManager() {
		super();
	}

	/**
	 * Every alarm uses the same service intent and request code 0, so each new alarm replaces the
	 * previous one. RTC_WAKEUP wakes the device at the given wall-clock time.
	 */
	public void scheduleAlarm(long time) {
        AlarmManager manager=(AlarmManager)getSystemService(ALARM_SERVICE);
        Intent intent=new Intent(getApplicationContext(), CompetitionManager.class);
        PendingIntent pendingIntent=PendingIntent.getService(getApplicationContext(), 0, intent, 0);
        manager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
    }

	private int getDayOfYear() {
		Calendar calendar = Calendar.getInstance();
		int day = calendar.get(Calendar.DAY_OF_YEAR);
		return day;
	}
	
	private int getHourOfDay() {
		Calendar calendar = Calendar.getInstance();
		int hr = calendar.get(Calendar.HOUR_OF_DAY);
		return hr;
	}
	
	// Results are due from 21:00 on, at most once per day
	private boolean isResultDue() {
		int currDay = getDayOfYear();
		int lastMemberTripStartDay = ((AppStorage) AppController.getInstance().getStore().getStorage()).getCompetitionLastReportDay();
		int lastGroupTripStartDay = ((AppStorage) AppController.getInstance().getStore().getStorage()).getLastTripDay();
		System.out.println(lastMemberTripStartDay + " " + lastGroupTripStartDay);
		// Also requires a trip on the current day. For example, at 21:30 on day 150, with a trip
		// on day 150 and the last report on day 149, a result is due; with no trip today it is
		// not.
		return getHourOfDay() >= 21 && ((AppStorage) AppController.getInstance().getStore().getStorage()).getCompetitionLastReportDay() != currDay && ((AppStorage) AppController.getInstance().getStore().getStorage()).getLastTripDay() == currDay;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only the first start id is kept; stopCompetition resets it to 0.
		if(this.startId == 0) 
			this.startId = startId;
		if(isResultDue()){
			DeviceUtils.reportAppLaunch(13);
			checkCompetition();
		}
		else{
			// Before 21:00 the alarm targets today at 21:00:01, so a start at 14:30 waits about
			// six and a half hours. From 21:00 on, when a report was already made or there was no
			// trip today, it targets tomorrow.
			if(getHourOfDay() < 21){
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.SECOND, 1);
				calendar.set(Calendar.HOUR_OF_DAY, 21);
				calendar.set(Calendar.MINUTE, 0);
				scheduleAlarm(calendar.getTimeInMillis());
				stopCompetition();
			}else{
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.DAY_OF_YEAR, 1);
				calendar.set(Calendar.HOUR_OF_DAY, 21);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 1);
				scheduleAlarm(calendar.getTimeInMillis());
				stopCompetition();
			}
		}
		// START_STICKY asks the system to recreate the service if it is killed while started.
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public void checkCompetition() {
		int member_score =
				TripStatistics.getInstance().getAverage();
		// An average of 0 or less shows no notification; it schedules tomorrow's alarm and
		// stops the service.
		if (member_score > 0) {
			// A true result means the service waits for the progress_refresh_opponents_scores
			// broadcast, which CompetitionReceiver turns into finishCompetition. A false result
			// finishes at once with the current opponent scores.
			boolean str =
				VirtualDriversManager.getInstance().syncScores(
						member_score, getApplicationContext(), true);
			if(str)
				registerScoresReceiver();
			else
				finishCompetition();
		} else {
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DAY_OF_YEAR, 1);
			calendar.set(Calendar.HOUR_OF_DAY, 21);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 1);
			scheduleAlarm(calendar.getTimeInMillis());
			stopCompetition();
		}
	}
	
	final void finishCompetition() {
		boolean allowNofications = SettingsScreen.isContestNotificationsEnabled(getApplicationContext());
		// The notification appears only when contest notifications are enabled in settings and
		// isTripEnabledFlagTwo is false. The report day is stored either way.
		if(allowNofications && !SharedComponents.getConfigWrapper().isTripEnabledFlagTwo()){
			int member_score = TripStatistics.getInstance().getAverage();
			int score_left = VirtualDriversManager.getInstance().getLeftScore();
			int score_third = VirtualDriversManager.getInstance().getRightScore();
			String msg = getResources().getString(R.string.competition_first_message);
			// Ranks the average against both opponents: below both gives the third message, at
			// least both gives the first, and anything else the second. For example, 70 against 80
			// and 60 gives the second.
			if(member_score < score_left && member_score < score_third){
				msg = getResources().getString(R.string.competition_third_message);
			}
			else if(member_score >= score_left && member_score >= score_third){
				msg = getResources().getString(R.string.competition_first_message);
			}
			else{
				msg = getResources().getString(R.string.competition_second_message);
			}
			showResultNotification(msg);
		}
		((AppStorage) AppController.getInstance().getStore().getStorage()).setCompetitionLastReportDay(getDayOfYear());
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_YEAR, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 21);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 1);
		scheduleAlarm(calendar.getTimeInMillis());
		stopCompetition();
	}
	
	private void showResultNotification(String message) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
        Intent notificationIntent = new Intent(this, HomeScreen.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        builder.setContentIntent(contentIntent)
               .setSmallIcon(R.drawable.icon)
               .setTicker(message)
               .setWhen(System.currentTimeMillis())
               .setAutoCancel(true)
               .setContentTitle("Competition end!")
               .setContentText(message);
        
        Notification n = builder.build();
        // The fixed id 12345 makes each result replace the previous competition notification.
        // Tapping it opens HomeScreen and dismisses it.
        mNotificationManager.notify(12345, n);
    }
	
	private void registerScoresReceiver() {
		// The receiver is registered at runtime and holds this service, so it must be unregistered
		// before the service goes away; onDestroy does this.
		scoresReceiver = new CompetitionReceiver(this);
		IntentFilter filter = new IntentFilter("progress_refresh_opponents_scores");
		registerReceiver(scoresReceiver, filter);
	}
	
	final void unregisterScoresReceiver() {
		// The null check lets both the receiver and onDestroy call this without unregistering
		// twice, which the platform would reject with an IllegalArgumentException.
		if(scoresReceiver != null){
			unregisterReceiver(scoresReceiver);
			scoresReceiver = null;
		}
	}
	
	final void stopCompetition() {
		startId = 0;
		stopSelf();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterScoresReceiver();
	}

	
}
