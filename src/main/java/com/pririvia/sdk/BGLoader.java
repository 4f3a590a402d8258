/*
 * Runs one refresh cycle in the background: it asks two servers for settings, turns the two
 * answers into a trip type and a delay, stores both in SDKConfig and stops itself. startIfDue is
 * the entry point; it starts the service under a partial wake lock once the saved next-run time
 * has passed or a run is forced. The two response handlers write tripTypeSetting and
 * routingSetting on this loader and each then calls evaluateTripType. onDestroy releases the wake
 * lock and clears the started flag.
 */
package com.pririvia.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.pririvia.io.network.RequestSender;

import java.util.concurrent.atomic.AtomicBoolean;

public class BGLoader extends Service {
    public static final String TAG = BGLoader.class.getCanonicalName();
    /**
     * Prevents repeated onStartCommand calls during one service lifetime from sending the requests
     * again; onDestroy resets it.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * -1 means no answer yet; a handler sets 0 when its request's status is not 1, otherwise the
     * server's value.
     */
    int tripTypeSetting = -1;
    int routingSetting = -1;
    /**
     * Shared by every start and created lazily under the class lock; it is acquired in
     * acquireAndStart and released in onDestroy.
     */
    private static volatile PowerManager.WakeLock wakeLock = null;

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if (started.compareAndSet(false, true))
            requestTripInfo();

        // If the process is killed, the system does not recreate the service; the next run comes
        // only from startIfDue.
        return START_NOT_STICKY;
    }

    private void requestTripInfo() {
        String driverGuid = SDKConfig.getInstance().getDriverGuid();
        String carrierId = SDKConfig.getInstance().getCarrierId(getApplicationContext());

        // Both requests go out together, so their handlers may complete in either order.
        RequestSender.sendARequest(getApplicationContext(), getPackageName(), driverGuid, new TripTypeResponseHandler(this));
        RequestSender.sendBRequest(getApplicationContext(), getPackageName(), carrierId, new RoutingResponseHandler(this));
    }

    /**
     * Once both server responses have arrived, derives the trip type from them
     * and schedules the next run.
     */
    final void evaluateTripType() {
        // The first handler to answer returns here; the work happens once both fields have left
        // -1.
        if (tripTypeSetting == -1 || routingSetting == -1)
            return;

        // Precedence is 3, then 2, then 0; with no match it keeps trip type 1 and 24 hours.
        // Example: settings 0 and 2 give type 2 and 24 h; 0 and 0 give type 1 and one hour; 1 and
        // 1 fall through to type 1 and 24 h.
        int tripType = 1;
        // 86,400,000 ms, one day, which fits in an int.
        int delay = 60 * 60 * 1000 * 24;

        if (tripTypeSetting == 3 || routingSetting == 3) {
            delay = 60 * 60 * 1000 * 24;
            tripType = 3;

        } else if (tripTypeSetting == 2 || routingSetting == 2) {
            delay = 60 * 60 * 1000 * 24;
            tripType = 2;
        }
        else if (tripTypeSetting == 0 || routingSetting == 0) {
            delay = 60 * 60 * 1000;
            tripType = 1;
        }

        // The config is saved here only when the trip type changed; scheduleNextRun saves it again
        // anyway.
        if (SDKConfig.getInstance().getTripType() != tripType) {
            SDKConfig.getInstance().setTripType(tripType);
            SDKConfig.getInstance().saveConfig(getApplicationContext());
        }

        scheduleNextRun(delay);
    }

    private void scheduleNextRun(int delay) {
        // setNextRunTime persists the time; stopSelf leads to onDestroy, which frees the wake
        // lock.
        SDKConfig.getInstance().setNextRunTime(System.currentTimeMillis() + delay);
        stopSelf();
    }

    public static void startIfDue(Context context, boolean forceRun) {
        long nextRunTime = SDKConfig.getInstance().getNextRunTime();
        // Strict comparison: a config whose nextRunTime is still 0 runs on the first call.
        if (forceRun || System.currentTimeMillis() > nextRunTime)
            acquireAndStart(context, new Intent(context, BGLoader.class));

    }

    private static void acquireAndStart(Context context, Intent intent) {
        // Acquired before startService so the device stays awake until onDestroy releases it.
        getWakeLock(context.getApplicationContext()).acquire();
        context.startService(intent);
    }

    private static synchronized PowerManager.WakeLock getWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            // Not reference counted, so a single release undoes any number of acquires from
            // repeated starts.
            wakeLock.setReferenceCounted(false);
        }
        return wakeLock;
    }

    @Override
    public void onDestroy() {
        PowerManager.WakeLock wakeLock = getWakeLock(getApplicationContext());
        if (wakeLock.isHeld())
            wakeLock.release();
        started.set(false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
}
