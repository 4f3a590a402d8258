/*
 * Checks whether an update check is due, asks the server for the market version, and records in
 * storage when the next check should run. startIfDue holds a shared partial wake lock and starts
 * the service once the stored next-check time has passed. onStartCommand runs checkUpdate, which
 * resets a per-day attempt counter on the first check of a new day. It then sends the version
 * request through MarketVersionCallback, or reschedules when there is no network or a session is
 * tracking. scheduleNextCheck raises the counter and picks the next time, and onDestroy releases
 * the wake lock taken by startIfDue.
 */
package com.pririvia.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.pririvia.io.network.NetworkUtils;
import com.pririvia.io.network.RequestSender;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AppUpdateManager extends Service {

    public static final String TAG = AppUpdateManager.class.getCanonicalName();

    /**
     * Static and volatile so that the lock acquired in the static startIfDue is the same object
     * that the service instance releases in onDestroy.
     */
    private static volatile PowerManager.WakeLock wakeLock = null;

    public AppUpdateManager() {
    }

    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm dd-MM-yyyy");

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkUpdate();
        return Service.START_NOT_STICKY;
    }

    public void checkUpdate() {
        AppController app = AppController.getInstance();

        // Runs only once the scheduled time has been reached; otherwise the service stops without
        // writing a new schedule.
        if (app.getStore().getStorage().getScChUploadDate() <= System.currentTimeMillis()) { //next check time

            long lastCheckTime = AppController.getInstance().getStore().getStorage().getChUploadDate();
            Calendar now = Calendar.getInstance();
            int currentDay = now.get(Calendar.DAY_OF_YEAR);

            // The same Calendar is reused: the current day of year is read first, then the
            // instance is moved to the last check time for the comparison.
            now.setTimeInMillis(lastCheckTime);

            // On the first check of a new day the attempt counter goes back to 0, so the
            // five-attempt limit in scheduleNextCheck applies per day.
            if (now.get(Calendar.DAY_OF_YEAR) != currentDay) {
                lastCheckTime = System.currentTimeMillis();
                AppController.getInstance().getStore().getStorage().setChUploadDate(lastCheckTime);
                AppController.getInstance().getStore().getStorage().setChUploadCount(0);
            }

            if (NetworkUtils.isNetworkAvailable(this)) {
                requestUpdate();
            } else {
                // An offline attempt is rescheduled as not up to date, so it still counts toward
                // the daily limit.
                scheduleNextCheck(false);
                stopSelf();
            }
        } else {
            stopSelf();
        }
    }

    private void requestUpdate() {
        SessionState session = SessionState.getInstance();

        if (session.isTracking()) {
            // While the session reports tracking, no request is sent and the check is postponed in
            // the same way as when offline.
            scheduleNextCheck(false);
            stopSelf();
        } else {
            RequestSender.sendMarketVersion(this, new MarketVersionCallback(this));
        }

    }

    void notifyUser(String version) {
        AppController.getInstance().getStore().getNotifier().notifyEvent(version, getApplicationContext());
    }

    /**
     * Every call counts as one attempt: the counter and last check time are stored before the next
     * time is chosen.
     */
    void scheduleNextCheck(boolean upToDate) {

        int count = AppController.getInstance().getStore().getStorage().getChUploadCount() + 1;
        AppController.getInstance().getStore().getStorage().setChUploadDate(System.currentTimeMillis());
        AppController.getInstance().getStore().getStorage().setChUploadCount(count);

        Calendar day = Calendar.getInstance();

        // Example: with a stored count of 4, count becomes 5, so the next check is tomorrow at
        // 11:00 plus the current seconds, which are not cleared. With a count of 2 and upToDate
        // false, it is one hour from now.
        if (upToDate || count >= 5) {
            day.add(Calendar.DAY_OF_YEAR, 1);
            day.set(Calendar.HOUR_OF_DAY, 11);
            day.set(Calendar.MINUTE, 0);
            AppController.getInstance().getStore().getStorage().setScChUploadDate(day.getTimeInMillis());

        } else {
            day.add(Calendar.HOUR_OF_DAY, 1);
            AppController.getInstance().getStore().getStorage().setScChUploadDate(day.getTimeInMillis());
        }


    }

    @Override
    public void onDestroy() {
        PowerManager.WakeLock wl = getWakeLock(getApplicationContext());

        // The isHeld check keeps the release from running when startIfDue did not acquire the lock
        // or it was already released.
        if (wl.isHeld()) {
            wl.release();
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void startIfDue(Context context) {

        // Compares with a strict less-than, while checkUpdate accepts an equal time, so a check
        // landing exactly on the scheduled millisecond is started only by a later call.
        if (AppController.getInstance().getStore().getStorage().getScChUploadDate() < System.currentTimeMillis()) {

            Intent i = new Intent(context, AppUpdateManager.class);
            // Acquired before startService so the device stays awake until the service starts;
            // onDestroy releases it.
            getWakeLock(context.getApplicationContext()).acquire();
            context.startService(i);
        }

    }

    /**
     * Lazily creates a single lock; synchronized so that two first callers cannot create two
     * locks. Because the lock is not reference counted, repeated acquire calls are undone by one
     * release.
     */
    private static synchronized PowerManager.WakeLock getWakeLock(Context context) {

        if (wakeLock == null) {
            PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.setReferenceCounted(false);
        }

        return wakeLock;
    }
}
