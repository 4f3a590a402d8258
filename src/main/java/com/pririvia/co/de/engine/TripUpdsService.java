/*
 * Sends stored trip-type updates to the server on a 24-hour schedule. requestUpdate starts the
 * service at boot or when the stored next-run time has passed, taking a shared partial wake lock
 * first. onStartCommand runs performUpdate once, until onDestroy clears the running flag and
 * releases the lock. performUpdate reschedules, stops, or hands the pending updates to
 * RequestSender with a TripFlagCallback bound to this service.
 */
package com.pririvia.co.de.engine;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.pririvia.app.AppController;
import com.pririvia.io.network.RequestSender;
import com.pririvia.v3.model.TripTypeLog;

import java.util.concurrent.atomic.AtomicBoolean;

public class TripUpdsService extends Service {
    public static final String className = TripUpdsService.class.getCanonicalName();
    /**
     * Boot launches skip the due-time check in both requestUpdate and performUpdate.
     */
    public static final String EXTRA_IS_BOOT_LAUNCH = TripUpdsService.class.getName() + ".is_boot_launch";

    /**
     * Not reference counted, so the acquires in startUpdateService and onStartCommand are undone
     * by the single release in onDestroy.
     */
    private static PowerManager.WakeLock wakeLock = null;

    /**
     * Set while an update is in progress, so repeated starts do not run performUpdate again; only
     * onDestroy clears it.
     */
    private AtomicBoolean running = new AtomicBoolean(false);



    // WakeLock provider
    private synchronized static PowerManager.WakeLock getWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager mgr = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TripUpdsService.class.getCanonicalName());
            wakeLock.setReferenceCounted(false);
        }
        return wakeLock;
    }

    // External starter
    public static void requestUpdate(Context context, boolean bootLaunch) {
        long nextRunTime = AppController.getInstance().getStore().getStorage().getTripUpdatesTime();
        // A stored time of 0 is always due, so the first call starts the service, which then only
        // stores now + 24 h.
        if (bootLaunch || nextRunTime <= System.currentTimeMillis()) {
            startUpdateService(context, bootLaunch);
        }
    }

    // Service starter
    private static void startUpdateService(Context context, boolean bootLaunch) {
        Intent intent = new Intent(context, TripUpdsService.class);
        intent.putExtra(EXTRA_IS_BOOT_LAUNCH, bootLaunch);
        PowerManager.WakeLock wakeLock = getWakeLock(context.getApplicationContext());
        wakeLock.acquire();
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start while running returns START_NOT_STICKY without touching the wake lock.
        if (!running.get()) {
            PowerManager.WakeLock wakeLock = getWakeLock(getApplicationContext());
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
            running.set(true);
            performUpdate(intent.getBooleanExtra(EXTRA_IS_BOOT_LAUNCH, false));
        }
        return Service.START_NOT_STICKY;
    }

    private void performUpdate(boolean bootLaunch) {
        long nextRunTime = AppController.getInstance().getStore().getStorage().getTripUpdatesTime();
        // 0 means no schedule yet, so the first run sets the next run to now + 86,400,000 ms and
        // sends nothing.
        if (nextRunTime == 0) {
            AppController.getInstance().getStore().getStorage().setTripUpdatesTime(System.currentTimeMillis() + 24 * 60 * 60 * 1000);
            this.stopSelf();
        } else if (bootLaunch || nextRunTime < System.currentTimeMillis()) {
            // Without an auth token the service stops without moving the next-run time, so the
            // next requestUpdate starts it again.
            if (AppController.getInstance().getStore().getConfig().getAuthToken() == null) {
                this.stopSelf();
                return;
            }
            TripTypeLog pendingTripTypes = AppController.getInstance().getStore().getStorage().getTripUpdates();
            if (pendingTripTypes != null && !pendingTripTypes.isEmpty()) {
                // No stopSelf follows here, so the service and its wake lock stay active until
                // something stops it; the callback is given this service.
                RequestSender.sendTripUpdate(pendingTripTypes, this.getApplicationContext(), new TripFlagCallback(this));
            } else {
                // An empty or missing log only moves the schedule a day ahead.
                AppController.getInstance().getStore().getStorage().setTripUpdatesTime(System.currentTimeMillis() + 24 * 60 * 60 * 1000);
                this.stopSelf();
            }
        } else {
            // Not yet due, so the service stops without changes.
            this.stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the flag lets the next start run performUpdate again.
        running.set(false);
        PowerManager.WakeLock wakeLock = getWakeLock(getApplicationContext());
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
