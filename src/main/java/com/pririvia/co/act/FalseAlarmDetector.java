/*
 * startDetection and stopDetection send start and stop actions to this service. The first start
 * while not running begins the requester's update flow. A stop removes the updates through
 * ActivityUpdateRemover, cancels the PendingIntent, empties the static event list and stops the
 * service. onDestroy then resets running and releases the wake lock if it is held.
 */
package com.pririvia.co.act;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Service that requests activity recognition updates every 10 seconds until it is told to stop.
 */
public class FalseAlarmDetector extends Service {

	public static final String className = FalseAlarmDetector.class.getCanonicalName();

	private boolean running;

	/**
	 * Shared by all instances and not reference counted, so one release frees it however often it
	 * was acquired.
	 */
	private volatile static PowerManager.WakeLock wakeLock = null;

	private static synchronized PowerManager.WakeLock getWakeLock(Context context)
	{
		if (wakeLock == null) {
			PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, FalseAlarmDetector.class.getCanonicalName());
			wakeLock.setReferenceCounted(false);
		}
		return wakeLock;
	}

	private ActivityUpdateRequester updater;

	private ActivityUpdateRemover remover;

	public FalseAlarmDetector() {
	}

	/**
	 * Static, and replaced by a new list each time detection starts.
	 */
	private static List<ActivityTracker.ActivityEvent> pendingEvents = Collections.synchronizedList(new ArrayList<ActivityTracker.ActivityEvent>());

	public static void startDetection(Context context)
	{
		Intent intent = new Intent(context, FalseAlarmDetector.class);
		intent.setAction("com.pririvia.co.act.start_upd_1");
		context.startService(intent);
	}

	public static void stopDetection(Context context)
	{
		Intent intent = new Intent(context, FalseAlarmDetector.class);
		intent.setAction("com.pririvia.co.act.stop_upd_1");
		context.startService(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		updater = new ActivityUpdateRequester(this, 10000);
		remover = new ActivityUpdateRemover(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent == null || intent.getAction() == null) {
			stopSelf();
		}
		else if (intent.getAction().equals("com.pririvia.co.act.start_upd_1")) {
			// if updater is not yet running - start it
			if (!running) {
				running = true;
				pendingEvents = new ArrayList<ActivityTracker.ActivityEvent>();
				updater.start();
			}
		}
		else if (intent.getAction().equals("com.pririvia.co.act.stop_upd_1")) {
			// The PendingIntent exists only after the requester's onConnected has run, so a stop
			// before that skips removal; the removal itself completes later, once the remover
			// connects.
			if (updater.getPendingIntent() != null) {
				remover.removeUpdates(updater.getPendingIntent());
				updater.getPendingIntent().cancel();
			}
			clearEvents();
			stopSelf();
		}
		// The system does not recreate the service after killing it unless new start intents are
		// pending.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		running = false;
		PowerManager.WakeLock wakeLock = getWakeLock(getApplicationContext());
		if (wakeLock.isHeld())
			wakeLock.release();

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void clearEvents()
	{
		for (ActivityTracker.ActivityEvent event : pendingEvents) {
		}
		pendingEvents.clear();
	}

}
