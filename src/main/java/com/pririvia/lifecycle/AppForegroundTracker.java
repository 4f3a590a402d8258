/*
 * Keeps a foreground flag in app storage in step with activity lifecycle calls. Resume, pause and
 * stop all run the same check. That check asks ActivityManager for a foreground process listing
 * the activity's package and writes the result only when it differs from the stored flag. A switch
 * into the foreground also calls DeviceUtils.restartSpeedCheck. Static fields also hold the last
 * back-press time and an activity counter shared by all activities in the process.
 */
package com.pririvia.lifecycle;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import com.pririvia.app.AppController;
import com.pririvia.co.DeviceUtils;

import java.util.List;

public class AppForegroundTracker {
    public static final String CLASS_NAME = AppForegroundTracker.class.getCanonicalName();
    private static long lastBackPressTime = 0;

    private static int activityCount = 0;

    public static void onActivityResumed(Activity activity) {
        updateForegroundState(activity);
    }

    public static void onActivityDestroyed(Activity activity) {
        activityCount--;
    }

    public static void recordBackPress(Activity activity) {
        lastBackPressTime = System.currentTimeMillis();
    }

    public static void onActivityPaused(Activity activity) {
        updateForegroundState(activity);
    }

    public static void onActivityStopped(Activity activity) {
        updateForegroundState(activity);
    }

    // stores the foreground flag only when it changes; coming to the foreground also notifies DeviceUtils
    private static void updateForegroundState(Activity activity) {
        // Compares against the flag in app storage rather than a field, so every activity shares
        // one previous state.
        boolean before = AppController.getInstance().getStore().getStorage().wasAppInForeground();
        boolean after = isAppInForeground(activity);
        if (after != before) {
            if (after) {
                DeviceUtils.restartSpeedCheck(activity.getApplicationContext());
            }
            AppController.getInstance().getStore().getStorage().setAppInForeground(after);
        }
    }

    private static boolean isAppInForeground(Activity activity) {
        // The app counts as foreground only if some process with IMPORTANCE_FOREGROUND lists this
        // activity's package; a null process list gives false.
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

        if (appProcesses == null) {
            return false;
        }

        for (RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (String activeProcess : appProcess.pkgList) {
                    if (activeProcess.equals(activity.getPackageName())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
