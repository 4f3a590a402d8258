package com.pririvia.co.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.TextUtils;

import com.pririvia.app.AppController;
import com.pririvia.app.DeviceUtils;
import com.pririvia.app.SessionState;
import com.pririvia.co.de.engine.EventLogger;
import com.pririvia.co.de.engine.EventLogger.EventType;
import com.pririvia.io.network.RequestSender;

/**
 * Collects the app info and uploads it, either right away or on a scheduled alarm.
 */
public class InfoCollector extends Service {
    public static final String canonicalName = InfoCollector.class.getCanonicalName();
    /**
     * A single static lock is shared by startCollect and every service instance. It is not
     * reference counted, so one release frees it however many acquires came before.
     */
    private static WakeLock wakeLock = null;
    /**
     * True while a collection or upload runs. It is cleared only in onDestroy.
     */
    private boolean busy;
    /**
     * Remembers the "qool" request so that checkUpload sends even while tracking.
     */
    private boolean quickCollect;


    /**
     * Starts only when a client id is set. uploadNow bypasses the server's app-info flag. The wake
     * lock is taken before startService and released in onDestroy.
     */
    public static void startCollect(Context c, boolean uploadNow) {
        boolean log = DeviceUtils.isClientIdSet() && (AppController.getInstance().getStore().getConfig().isAppsInfoEnabled() || uploadNow);

        if (log) {
            Intent intent = new Intent(c, InfoCollector.class);
            intent.putExtra("qool", uploadNow);
            // Marks the start as a scheduled run, since onStartCommand ignores intents that have
            // neither an action nor "qool".
            if (!uploadNow)
                intent.setAction("is_t");
            getWakeLock(c.getApplicationContext()).acquire();
            c.startService(intent);
        }
    }


    /**
     * Arms a 12 h alarm (43200000 ms) only when no daily alarm time is stored or forceInit is set.
     * The alarm is cancelled first so that only one exists.
     */
    public static void scheduleDaily(boolean forceInit, Context c) {
        if (AppController.getInstance().getStore().getStorage().getDailyAlarmTime() == 0 || forceInit) {
            cancelAlarm("is_d", c);
            scheduleAlarm(System.currentTimeMillis() + 43200000L, "is_d", c);
        }
    }


    private static synchronized WakeLock getWakeLock(Context c) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, InfoCollector.class.getCanonicalName());
            wakeLock.setReferenceCounted(false);
        }
        return wakeLock;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as having no quick request.
        boolean quickOol = (intent != null) && intent.getBooleanExtra("qool", false);
        boolean okToUpload = AppController.getInstance().getStore().getConfig().isAppsInfoEnabled();
        String action = null;
        boolean scheduledAlarm;

        if (intent != null)
            action = intent.getAction();

        scheduledAlarm = !TextUtils.isEmpty(action);
        // With neither a quick request nor an action there is nothing to do. The service stays
        // alive if a run is busy, because onDestroy would release the wake lock.
        if (!quickOol && !scheduledAlarm) { //no action, no quick to stop service
            if (!busy)
                stopSelf();
            return START_NOT_STICKY;
        }

        // Scheduled runs need the server flag. Quick runs do not.
        if (!okToUpload && !quickOol) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // The daily alarm re-arms itself 12 h ahead before any check, so a skipped day still stays
        // scheduled.
        if (!TextUtils.isEmpty(action) && action.equals("is_d")) {
            cancelAlarm(action, getApplicationContext());
            scheduleAlarm(System.currentTimeMillis() + 43200000L, "is_d", getApplicationContext());
            long uploadSchedule = AppController.getInstance().getStore().getStorage().getPiSendTime();
            // Skipped while tracking or before the stored upload time.
            if (SessionState.getInstance().isTracking() || (uploadSchedule - System.currentTimeMillis()) > 0) {
                if (!busy)
                    stopSelf();
                return START_NOT_STICKY;
            }

            if (!busy) {
                busy = true;
                collectAndUpload(false);
            }
            return START_NOT_STICKY;
        }

        // A start that arrives mid-run is ignored without stopSelf, so the current run continues.
        if (busy)
            return START_NOT_STICKY;

        busy = true;

        WakeLock wlock = getWakeLock(getApplicationContext());
        // The lock is not reference counted, and startCollect may already hold it, so it is
        // acquired only when not held.
        if (!wlock.isHeld())
            wlock.acquire();

        long uploadSchedule = AppController.getInstance().getStore().getStorage().getPiSendTime();
        quickCollect = quickOol;
        // Proceeds when the request is quick, the upload time has passed, or tracking is on.
        // Otherwise it stops and any pending alarm stays.
        if (quickOol || System.currentTimeMillis() > uploadSchedule || SessionState.getInstance().isTracking()) {
            cancelAlarm(action, getApplicationContext());
            // Fresh info is collected for quick or tracking runs. Otherwise the stored info is
            // uploaded.
            if (quickOol || SessionState.getInstance().isTracking()) {
                collectAndUpload(false);
            } else {
                checkUpload();
            }
        } else {
            stopSelf();
        }

        return START_NOT_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    private void collectAndUpload(boolean justInstalled) {
        new AppInfoTask(this, justInstalled).execute();
    }


    /**
     * Stops when there is no stored data. While tracking without a quick request, it retries in 5
     * min (300000 ms) with "is_t" and stores the retry time.
     */
    final void checkUpload() {
        if (TextUtils.isEmpty(AppController.getInstance().getStore().getStorage().getApInfoList())) {
            stopSelf();
        } else if (quickCollect || !SessionState.getInstance().isTracking()) {
            RequestSender.sendAppsInfo(getApplicationContext(), new AppInfoResponseHandler(this));
        } else { //tracking in progress, retry later
            long nextTry = System.currentTimeMillis() + 300000L;
            scheduleAlarm(nextTry, "is_t", getApplicationContext());
            AppController.getInstance().getStore().getStorage().setPiSendTime(nextTry);
            stopSelf();
        }
    }


    @Override
    public void onDestroy() {
        // Every end of a run comes through here, which releases the wake lock and allows the next
        // run.
        WakeLock wlock = getWakeLock(getApplicationContext());
        if (wlock.isHeld())
            wlock.release();
        busy = false;
        super.onDestroy();
    }


    static void scheduleAlarm(long alarmTime, String action, Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent agentIntent = new Intent(context.getApplicationContext(), InfoCollector.class);
        agentIntent.setAction(action);
        EventLogger.getInstance().logEvent(EventType.debug, "app_info sch: " + action + " " + (alarmTime - System.currentTimeMillis()) / 1000);
        // Request code and flags are fixed, so alarms differ only by action. "is_d" and "is_t"
        // coexist, and a repeat of one action replaces its earlier alarm.
        PendingIntent p = PendingIntent.getService(context.getApplicationContext(), 0, agentIntent, 0);
        // RTC_WAKEUP follows wall-clock time, so a clock change moves the firing time. On KitKat
        // and above, set() is inexact.
        am.set(AlarmManager.RTC_WAKEUP, alarmTime, p);
    }


    /**
     * Matches scheduleAlarm's intent by component and action. A null action cancels only an alarm
     * that has no action. Failures are logged and ignored.
     */
    static void cancelAlarm(String action, Context context) {
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent in = new Intent(context, InfoCollector.class);
            in.setAction(action);
            PendingIntent p = PendingIntent.getService(context, 0, in, 0);
            am.cancel(p);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
