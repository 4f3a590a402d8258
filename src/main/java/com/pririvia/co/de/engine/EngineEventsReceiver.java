/*
 * Routes app-level broadcasts into the periodic scheduler: each recognized action leads to a
 * PeriodicPolicyHolder.dispatch call with a chosen code. Boot completion also resets stored
 * session timing and starts the geofence, configuration, trip-update and scheduled-operation
 * services. Most custom actions count only when their "ex_p_name" extra equals this app's package
 * name. Boot and AppL are admitted without that extra, and shutdown is only logged.
 */
package com.pririvia.co.de.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pririvia.app.AppController;
import com.pririvia.app.ConfigurationManager;
import com.pririvia.co.common.DailyUsage;
import com.pririvia.co.de.eng.periodic.PeriodicPolicyHolder;
import com.pririvia.co.de.eng.periodic.SchedOperationsService;

public class EngineEventsReceiver extends BroadcastReceiver {
    public static final String CLASS_NAME = EngineEventsReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // dispatchAction stays -1 unless a branch sets it, and the combined branch below
        // dispatches it anyway; for example, an AppL broadcast from another package dispatches -1.
        int dispatchAction = -1, defaultValue = 1;

        String action = intent.getAction();
        if (action == null) {
            return;
        }

        // A missing extra is replaced with an empty string, so the package comparisons below need
        // no null check.
        String exPackageName = intent.getStringExtra("ex_p_name");
        if (exPackageName == null) {
            exPackageName = "";
        }

        if ((action.equals("com.pririvia.dt.LaunchService") || action.equals("com.pririvia.dt.LaunchService2"))
                && exPackageName.equals(context.getPackageName())) {
            // LaunchService2 adds a debug log entry but otherwise takes the same dispatch as
            // LaunchService.
            if (action.equals("com.pririvia.dt.LaunchService2")) {
                EventLogger.getInstance().logEvent(EventLogger.EventType.debug, "nonwu");
            }
            PeriodicPolicyHolder.dispatch(4);
        } else if (action.equals("startSP_CH") && exPackageName.equals(context.getPackageName())) {
            Bundle extras2 = new Bundle();
            extras2.putBoolean("u_m_std", false);
            SpeChService.startWithAction("startgps", extras2, context);
        } else if (action.equals("android.intent.action.BOOT_COMPLETED") || action.equals("com.pririvia.dt.AppL") ||
                (action.equals("com.pririvia.dt.AppC") && exPackageName.equals(context.getPackageName()))) {
            if (action.equals("android.intent.action.BOOT_COMPLETED")) {
                // The stored timing and boot state is reset before the services below are started,
                // so any of them that reads these values gets the reset ones.
                AppController.getInstance().getServices().getStorage().setLastEventTime(-1000L);
                initAppServices(context);
                AppController.getInstance().getServices().getStorage().clearBootState();
                AppController.getInstance().getServices().getStorage().setSessionStartTime(0L);

                DailyUsage.save();

                EventLogger.getInstance().logEvent(EventLogger.EventType.app_boot);

                GManipulator.startAction("com.pririvia.core.dt.GM.INIT_BOOT", null, context);
                ConfigurationManager.start(context, true);
                TripUpdsService.requestUpdate(context, true);
                SchedOperationsService.startOperation(context, "do_boot", 0L);

                dispatchAction = defaultValue;
            }
            // AppL gets code 3 only with a matching package, although the outer condition admits
            // it without one.
            if (action.equals("com.pririvia.dt.AppL") && exPackageName.equals(context.getPackageName())) {
                dispatchAction = 3;
            }
            // AppC can only reach here with a matching package, because the outer condition
            // already requires it.
            if (action.equals("com.pririvia.dt.AppC")) {
                dispatchAction = 4;
            }

            // Reached for boot, AppL and AppC alike; boot dispatches defaultValue, which is 1.
            PeriodicPolicyHolder.dispatch(dispatchAction);

        } else if (action.equals(Intent.ACTION_SHUTDOWN)) {
            EventLogger.getInstance().logEvent(EventLogger.EventType.app_shut);
        }
    }

    /**
     * Called only on the boot path, before the stored boot state is cleared.
     */
    private void initAppServices(Context context){
        AppController.getInstance().getServices().getNotifier().resume(context);
    }
}
