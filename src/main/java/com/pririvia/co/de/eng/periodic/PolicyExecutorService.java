/*
 * Runs one policy at a time while holding a partial wake lock. startWithWakeLock acquires the lock
 * and starts the service, and onStartCommand takes the policy from "policy_extra" and calls
 * attachService. onDestroy releases the lock once the policy stops the service. The running flag
 * makes starts that arrive while a policy is attached do nothing.
 */
package com.pririvia.co.de.eng.periodic;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class PolicyExecutorService extends Service {

    private static volatile PowerManager.WakeLock wakeLock = null;
    public static final String CLASS_NAME = PolicyExecutorService.class.getCanonicalName();
    private AtomicBoolean running = new AtomicBoolean(false);
    private PeriodicOperationsPolicy policy;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PeriodicOperationsPolicy policy = intent.getParcelableExtra("policy_extra");
        // A start while running drops its policy; START_NOT_STICKY means the system does not
        // restart the service with this intent after a kill.
        if(!running.get()) {
            if(policy != null) {
                running.set(true);
                this.policy = policy;
                this.policy.attachService(this);
            }
            else {
                stopSelf();
            }
        }
        return  START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        PowerManager.WakeLock wakeLock = getWakeLock(getApplicationContext());
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        running.set(false);
        super.onDestroy();
    }

    public static void startWithWakeLock(Context context, Intent intent) {
        PowerManager.WakeLock wakeLock = getWakeLock(context.getApplicationContext());
        wakeLock.acquire();
        context.startService(intent);
    }

    private static synchronized PowerManager.WakeLock getWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CLASS_NAME);
            // Not reference counted, so one release ends the lock however many acquires came
            // before.
            wakeLock.setReferenceCounted(false);
        }
        return wakeLock;
    }
}
