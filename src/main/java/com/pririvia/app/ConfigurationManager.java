/*
 * Fetches remote configuration at most once per 24 hours, unless forced, and keeps an alarm set
 * for the next attempt. start acquires a shared partial wake lock and starts the service with the
 * "qool" force flag. onStartCommand, under a shared lock, cancels the pending alarm and then
 * either schedules the alarm for when the wait ends or sends the config request with
 * ConfigFetchListener. handleResponse applies the response, picks a retry delay from its status,
 * and calls finish, which clears the running flag, releases the wake lock and stops the service.
 */
package com.pririvia.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import com.pririvia.co.de.engine.EventLogger;
import com.pririvia.co.de.eng.periodic.PeriodicPolicyHolder;
import com.pririvia.io.network.RequestSender;
import com.pririvia.io.network.light.request.BaseResponse;
import com.pririvia.io.network.light.request.ConfigResponse;

import java.util.concurrent.atomic.AtomicBoolean;

public class ConfigurationManager extends Service {

    public static final String TAG = ConfigurationManager.class.getCanonicalName();

    /**
     * Set while a request is in flight so that further starts do not send a second one; finish
     * clears it.
     */
    private AtomicBoolean running = new AtomicBoolean(false);

    private static PowerManager.WakeLock wakeLock = null;

    /**
     * Serializes onStartCommand and finish so the running flag and the wake lock change together.
     */
    public static final Object lock = new Object();

    /**
     * Lazily creates one lock that is not reference counted, so any number of acquire calls is
     * undone by a single release in finish or onDestroy.
     */
    private static synchronized PowerManager.WakeLock getWakeLock(Context context) {

        if (wakeLock == null) {
            PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ConfigurationManager.class.getCanonicalName());
            wakeLock.setReferenceCounted(false);
        }

        return wakeLock;
    }

    /**
     * With force set to true, the 24-hour wait is skipped and a request is sent even if the last
     * update was recent.
     */
    public static void start(Context context, boolean force) {

        Intent i = new Intent(context, ConfigurationManager.class);
        i.putExtra("qool", force);

        getWakeLock(context.getApplicationContext()).acquire();
        context.startService(i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        synchronized (lock) {
            if (!DeviceUtils.isClientIdSet()) {
                // Without a client id, a retry is set for 5 minutes (300,000 ms) later.
                scheduleAlarm(System.currentTimeMillis() + 1000L * 60 * 5);
                finish();
            } else {
                if (!running.get()) {

                    PowerManager.WakeLock wakeLock = getWakeLock(getApplicationContext());

                    // A start from the alarm does not go through start, so the lock may not be
                    // held yet.
                    if (!wakeLock.isHeld()) {
                        wakeLock.acquire();
                    }

                    // The pending alarm is cancelled before deciding, so each branch below leaves
                    // at most the one alarm it schedules.
                    cancelAlarm();

                    long lastCheck = AppController.getInstance().getStore().getStorage().getLastUpdateTime();
                    long waitTime = (1000L * 60 * 60 * 24);

                    // Example: a last update at 08:00 with now at 20:00 the same day is 12 h,
                    // under 24 h, so without force the alarm is set for 08:00 the next day.
                    if (System.currentTimeMillis() - lastCheck < waitTime && !intent.getBooleanExtra("qool", false)) {
                        scheduleAlarm(lastCheck + waitTime);
                        finish();
                    } else {
                        com.pririvia.co.DeviceUtils.reportAppLaunch(12);
                        running.set(true);
                        RequestSender.sendConfig(
                                AppController.getInstance().getStore().getStorage().getConfigId(),
                                AppController.getInstance().getStore().getStorage().getConfigVersion(),
                                this, new ConfigFetchListener(this));
                    }
                }
            }

            return START_NOT_STICKY;
        }
    }

    private void finish() {
        synchronized (lock) {
            running.set(false);
            PowerManager.WakeLock wakeLock = getWakeLock(getApplicationContext());

            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

        stopSelf();
    }

    @Override
    public void onDestroy() {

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

    /**
     * A response whose type is not 2 ends the run without scheduling a new alarm. For status 1,
     * updateConfig is told whether the stored config version is 0. On success, the update time is
     * stored, the next fetch is set 24 h out, and listeners are notified; on failure, an event is
     * logged and a retry is set 30 minutes out. Status 2 or 4 retries after 10 minutes, status 3
     * after 24 hours, and any other status sets no alarm.
     */
    void handleResponse(BaseResponse response) {
        if (response.getType() != 2) {
            finish();
        } else {

            ConfigResponse configResponse = (ConfigResponse) response;

            long time = 0;

            switch (configResponse.getStatus()) {
                case 1:

                    time = System.currentTimeMillis();

                    boolean configResult = AppController.getInstance()
                            .getStore()
                            .getConfig()
                            .updateConfig(configResponse.getBody(),
                                    AppController.getInstance().getStore().getStorage().getConfigVersion() == 0);

                    if (configResult) {
                        AppController.getInstance().getStore().getStorage().setLastUpdateTime(time);
                        scheduleAlarm(time + 1000L * 60 * 60 * 24);

                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.velsavan.b_a_co_up"));
                        PeriodicPolicyHolder.dispatch(2);
                    } else {

                        String eventDescription = "cID: " + AppController.getInstance().getStore().getStorage().getConfigId() + ", cIDVer: " + AppController.getInstance().getStore().getStorage().getConfigVersion() + ";";
                        EventLogger.getInstance().logEvent(EventLogger.EventType.config_request, eventDescription);

                        scheduleAlarm(time + (1000L * 60 * 30));
                    }

                    break;
                case 2:
                case 4:
                    scheduleAlarm(System.currentTimeMillis() + (1000L * 60 * 10));
                    break;
                case 3: {

                    scheduleAlarm(System.currentTimeMillis() + (1000L * 60 * 60 * 24));

                    break;
                }
            }

            // Runs for every status, so the wake lock is released and the service stops after each
            // response.
            finish();
        }
    }

    /**
     * Uses request code 0 and an intent without extras, so each call replaces the previous alarm,
     * and alarm starts are never forced. RTC_WAKEUP wakes the device at that wall-clock time.
     */
    public void scheduleAlarm(long time) {
        AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);

        Intent i = new Intent(getApplicationContext(), ConfigurationManager.class);
        PendingIntent pi = PendingIntent.getService(getApplicationContext(), 0, i, 0);

        manager.set(AlarmManager.RTC_WAKEUP, time, pi);
    }

    /**
     * Builds a PendingIntent equal to the one scheduleAlarm uses, so that alarm is the one
     * cancelled; any exception is printed and ignored.
     */
    private void cancelAlarm() {
        try {
            AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent intent = new Intent(this, ConfigurationManager.class);
            PendingIntent pi = PendingIntent.getService(this, 0, intent, 0);
            mgr.cancel(pi);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
