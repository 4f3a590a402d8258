/*
 * Keeps a stored list of wall-clock operation times and one exact alarm armed for the earliest
 * future one. startOperation takes a wake lock and starts the service. An "add_new" action with a
 * positive time adds that time. Any other action, including the "do_operation" sent by the alarm,
 * calls stopScheduler, then prunes past times and re-arms. IntentService handles these intents one
 * at a time off the main thread, and onDestroy releases the lock.
 */
package com.pririvia.co.de.eng.periodic;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import com.pririvia.app.AppController;

import java.util.ArrayList;
import java.util.List;

public class SchedOperationsService extends IntentService {

    public static final String CLASS_NAME = SchedOperationsService.class.getCanonicalName();
    private static volatile PowerManager.WakeLock wakeLock = null;

    public SchedOperationsService() {
        super(SchedOperationsService.class.getCanonicalName());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null || intent.getAction() == null) {
            return;
        }
        // A missing or non-positive time makes getLongExtra return 0 or less, so even "add_new"
        // falls through to the reschedule path.
        if(intent.getAction().equals("add_new") && intent.getLongExtra("key_sched_time", 0) > 0) {
            scheduleOperation(intent.getLongExtra("key_sched_time", 0));
        }
        else {
            stopScheduler();
            rescheduleAll();
        }
    }

    private void scheduleOperation(long schedTime) {
        List<Long> sched = AppController.getInstance().getStore().getStorage().getSchedOpTimes();
        // A time already past is not added and arms nothing, but the list is still saved.
        long ellapsed = schedTime - System.currentTimeMillis();
        if(ellapsed >= 0) {
            sched.add(schedTime);
            long earliest = schedTime;
            // Example: stored [now+10 min, now+40 min] plus a new now+30 min gives earliest now+10
            // min, so the alarm is armed for ten minutes; entries already past are skipped but
            // stay in the list.
            for (Long t : sched) {
                if (t >= System.currentTimeMillis() && t < earliest) earliest = t;
            }
            scheduleAlarm(AlarmManager.ELAPSED_REALTIME_WAKEUP, earliest - System.currentTimeMillis(), this);
        }
        AppController.getInstance().getStore().getStorage().setSchedOpTimes(sched);
    }

    private void rescheduleAll() {
        List<Long> sched = AppController.getInstance().getStore().getStorage().getSchedOpTimes();
        List<Long> ctlSched = new ArrayList<>(sched.size());
        // Past entries drop out of the saved list; the earliest future one is armed again.
        long earliest = -1;
        // Example: stored [now-5 min, now+20 min, now+8 min] saves [now+20 min, now+8 min] and
        // arms the alarm for 8 minutes; an all-past list saves empty and arms nothing.
        for (Long schedTime : sched) {
            long ellapsed = schedTime - System.currentTimeMillis();
            if (ellapsed >= 0) {
                if (earliest < 0 || schedTime < earliest) earliest = schedTime;
                ctlSched.add(schedTime);
            }
        }
        if (earliest >= 0) {
            scheduleAlarm(AlarmManager.ELAPSED_REALTIME_WAKEUP, earliest - System.currentTimeMillis(), this);
        }
        AppController.getInstance().getStore().getStorage().setSchedOpTimes(ctlSched);
    }

    private void stopScheduler() {
        AppController.getInstance().getStore().getNotifier().startTracking(getApplicationContext());
    }

    public static void scheduleAlarm(int alarmManagerId, long triggerFromNow, Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, SchedOperationsService.class);
        intent.setAction("do_operation");
        // The same component, action and request code always map to one PendingIntent, so each
        // call replaces the pending alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        final long nextTriggerTime = SystemClock.elapsedRealtime() + triggerFromNow;
        if(Build.VERSION.SDK_INT >= 19) {
            alarmManager.setExact(alarmManagerId, nextTriggerTime, pendingIntent);
        }
        else {
            alarmManager.set(alarmManagerId, nextTriggerTime, pendingIntent);
        }
    }

    public static void startOperation(Context context, String action, long schedTime) {
        Intent intent = new Intent(context, SchedOperationsService.class);
        intent.setAction(action);
        // A schedTime of 0 or less leaves the extra out, which onHandleIntent reads as no time.
        if(schedTime > 0) {
            intent.putExtra("key_sched_time", schedTime);
        }
        SchedOperationsService.startWithWakeLock(context, intent);
    }


    private static void startWithWakeLock(Context context, Intent intent) {
        PowerManager.WakeLock wakeLock = getWakeLock(context.getApplicationContext());
        wakeLock.acquire();
        context.startService(intent);
    }

    private static synchronized PowerManager.WakeLock getWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CLASS_NAME);
            wakeLock.setReferenceCounted(false);
        }
        return wakeLock;
    }

    @Override
    public void onDestroy() {
        // IntentService stops itself once its queue is empty, so the lock is held until every
        // queued intent is handled.
        PowerManager.WakeLock wakeLock = getWakeLock(getApplicationContext());
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onDestroy();
    }
}
