/*
 * Controls 15-second activity updates through start_upd and stop_upd actions sent to this service.
 * Only the first start while not running connects the requester. A stop removes the updates
 * through ActivityUpdateRemover, cancels the PendingIntent and stops the service. onDestroy resets
 * running and releases the wake lock if it is held.
 */
package com.pririvia.co.act;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

public class WaDetector extends Service {

	public static final String className = WaDetector.class.getCanonicalName();
	private boolean running;
	/**
	 * Static and not reference counted, so a single release frees it; shared by all instances of
	 * this service.
	 */
	private volatile static PowerManager.WakeLock wakeLock = null;

	private static synchronized PowerManager.WakeLock getWakeLock(Context context)
	{
		if (wakeLock == null) {
			PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WaDetector.class.getCanonicalName());
			wakeLock.setReferenceCounted(false);
		}
		return wakeLock;
	}

	private ActivityUpdateRequester requester;
	private ActivityUpdateRemover remover;

	public WaDetector() {
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		requester = new ActivityUpdateRequester(this, 15000);
		remover = new ActivityUpdateRemover(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent == null || intent.getAction() == null) {
			stopSelf();
		}
		else if (intent.getAction().equals("com.pririvia.co.act.start_upd")) {
			if (!running) {
				running = true;
				requester.start();
			}
		}
		else if (intent.getAction().equals("com.pririvia.co.act.stop_upd")) {
			// Null until the requester has connected, in which case no removal is attempted.
			if (requester.getPendingIntent() != null) {
				remover.removeUpdates(requester.getPendingIntent());
				requester.getPendingIntent().cancel();
			}
			stopSelf();
		}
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
}
