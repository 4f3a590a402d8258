/*
 * Background service that asks the server for a new tips vocabulary, normally at most once a day.
 * start takes a shared partial wake lock and starts the service. onStartCommand decides, under
 * LOCK, whether to send the request or reschedule. handleResponse stores the result and sets an
 * AlarmManager alarm that restarts this service, then releases the wake lock and stops. The
 * running flag blocks a second request while one is in flight, and the last update time kept in
 * app storage drives the daily check.
 */
package com.velsavan.bestdriver.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.pririvia.app.DeviceUtils;
import com.pririvia.co.de.engine.EventLogger;
import com.pririvia.io.network.light.request.BaseResponse;
import com.velsavan.bestdriver.io.network.light.LightRequests;
import com.velsavan.bestdriver.io.network.light.request.TipsResponse;

import java.util.concurrent.atomic.AtomicBoolean;

public class TipsManager extends Service {

    public static final String CLASS_NAME = TipsManager.class.getCanonicalName();
    public static final String BOOT_LAUNCH_EXTRA = TipsManager.class.getName() + ".is_boot_launch";

    /**
     * Serialises onStartCommand and releaseAndStop, so the running flag and the wake lock change
     * together.
     */
    public static final Object LOCK = new Object();

    /**
     * A single process-wide lock, created lazily and not reference counted, so one release frees
     * it however many times it was acquired.
     */
    private static PowerManager.WakeLock wakeLock = null;

    /**
     * Per service instance; true from sending a request until releaseAndStop.
     */
    private AtomicBoolean running = new AtomicBoolean(false);

    private static synchronized PowerManager.WakeLock acquireWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TipsManager.class.getCanonicalName());
            wakeLock.setReferenceCounted(false);
        }
        return wakeLock;
    }

    /**
     * The lock is taken before startService so the device stays awake until onStartCommand runs;
     * releaseAndStop or onDestroy frees it.
     */
    public static void start(Context context, boolean bootLaunch) {
        Intent serviceIntent = new Intent(context, TipsManager.class);
        serviceIntent.putExtra(TipsManager.BOOT_LAUNCH_EXTRA, bootLaunch);
        TipsManager.acquireWakeLock(context.getApplicationContext()).acquire();
        context.startService(serviceIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (LOCK) {
            // Without a client id nothing is sent, and the check retries in five minutes.
            if (!DeviceUtils.isClientIdSet()) {
                scheduleAlarm(System.currentTimeMillis() + 5 * 60 * 1000);
                releaseAndStop();
            } else if (!running.get()) {
                PowerManager.WakeLock wakeLock = TipsManager.acquireWakeLock(getApplicationContext());
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
                // Any pending alarm is cancelled because this run always sets a new one or sends a
                // request.
                cancelAlarm();
                final long lastSuccessfullRequest = SharedComponents.getAppPreferences().getPrevTripLastUpdateTime();
                // Sends when the start is forced or when 86,400,000 ms (24 hours) have passed
                // since the last recorded update. For example, with the last update at 08:00 and
                // an unforced start at 18:00, the next check is scheduled for 08:00 the following
                // day and the service stops.
                if (intent.getBooleanExtra(BOOT_LAUNCH_EXTRA, false)
                        || ((System.currentTimeMillis() - lastSuccessfullRequest) >= 86400000L)) {
                    running.set(true);
                    LightRequests.sendTips(SharedComponents.getAppPreferences().getPtiVersion(),
                            this,
                            new TipsResponseListener(this));
                } else {
                    scheduleAlarm(lastSuccessfullRequest + 86400000L);
                    releaseAndStop();
                }
            }
            // Not sticky: a killed service runs again only on a new start or when the alarm fires.
            return Service.START_NOT_STICKY;
        }
    }

    private void releaseAndStop() {
        synchronized (LOCK) {
            running.set(false);
            PowerManager.WakeLock wakeLock = TipsManager.acquireWakeLock(getApplicationContext());
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

        stopSelf();
    }

    @Override
    public void onDestroy() {
        PowerManager.WakeLock wakeLock = TipsManager.acquireWakeLock(getApplicationContext());
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        super.onDestroy();
    }

    /**
     * Called from TipsResponseListener with the request result. Any response type other than 700
     * stops at once without scheduling anything. Every other path ends in releaseAndStop; the
     * branch taken decides when the next alarm fires and whether the last update time is recorded.
     */
    void handleResponse(BaseResponse response) {

        if (response.getType() != 700) {
            releaseAndStop();
            return;
        }

        TipsResponse tipsResponse = (TipsResponse) response;
        switch (tipsResponse.getStatus()) {
            case 1: {
                final long currentTime = System.currentTimeMillis();
                // Within status 1 the first matching flag wins; if none matches, no alarm is
                // scheduled.
                if (tipsResponse.isStatusUnchanged()) {
                    EventLogger.getInstance().logEvent(EventLogger.EventType.debug, "Driving tips verions not changed, server_status = 2 ");
                    scheduleNextDay();
                    break;
                }
                if (tipsResponse.isStatusRejected()) {
                    EventLogger.getInstance().logEvent(EventLogger.EventType.debug, "Driving tips verions not changed, server_status = 3");
                    // Resetting the version to 0 makes later loadVocabulary calls skip the stored
                    // vocabulary.
                    SharedComponents.getAppPreferences().setPtiVersion(0);
                    scheduleNextDay();
                    break;
                }
                if (tipsResponse.isStatusError()) {
                    EventLogger.getInstance().logEvent(EventLogger.EventType.debug, "error-checkTripTipsVersion errMessage : " + tipsResponse.getMessage());
                    // Errors retry after 30 minutes and leave the last update time unchanged.
                    scheduleAlarm(System.currentTimeMillis() + 1800000L);
                    break;
                }
                if (tipsResponse.isStatusUpdated()) {
                    EventLogger.getInstance().logEvent(EventLogger.EventType.debug, "Driving tips verions changed to " + tipsResponse.getVersion());
                    // The version is saved only if storing the tips succeeds, but the update time
                    // is recorded either way, so a failed store is not retried for a day unless a
                    // forced start comes first.
                    if (SharedComponents.getAppPreferences().storeKey(tipsResponse.getTips())) {
                        SharedComponents.getAppPreferences().setPtiVersion(tipsResponse.getVersion());
                    }
                    SharedComponents.getAppPreferences().setPrevTripLastUpdateTime(currentTime);
                    SharedComponents.getConfigWrapper().loadVocabulary(getApplicationContext());
                    scheduleAlarm(currentTime + 86400000L);
                }
                break;
            }
            // Statuses 2 and 4 retry in a day without recording the time; status 3 also records
            // it. Any other status schedules nothing.
            case 2:
            case 4:
                scheduleAlarm(System.currentTimeMillis() + 86400000L);
                break;
            case 3:
                scheduleAlarm(System.currentTimeMillis() + 86400000L);
                SharedComponents.getAppPreferences().setPrevTripLastUpdateTime(System.currentTimeMillis());
                break;
            default:
                break;
        }

        releaseAndStop();
    }

    /**
     * Sets the next check for 24 hours from now and records now as the last update.
     */
    private void scheduleNextDay() {
        final long currentTime = System.currentTimeMillis();
        scheduleAlarm(currentTime + 86400000L);
        SharedComponents.getAppPreferences().setPrevTripLastUpdateTime(currentTime);
    }

    /**
     * Uses request code 0 and an intent without extras, so each call replaces the previous alarm,
     * and the restarted service falls under the 24-hour rule. RTC_WAKEUP wakes the device at that
     * wall-clock time.
     */
    public void scheduleAlarm(long triggerAtMillis) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(
                getApplicationContext(),
                0,
                new Intent(getApplicationContext(), TipsManager.class),
                0);
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
    }

    /**
     * Builds an intent equal to the one in scheduleAlarm, which the cancel matches; any failure is
     * only printed.
     */
    private void cancelAlarm() {
        try {
            AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(TipsManager.this, TipsManager.class);
            PendingIntent pending = PendingIntent.getService(TipsManager.this, 0, intent, 0);
            manager.cancel(pending);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
