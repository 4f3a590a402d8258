package com.pririvia.co.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import com.pririvia.app.AppController;
import com.pririvia.co.DeviceUtils;
import com.pririvia.co.de.engine.EventLogger;
import com.pririvia.co.de.engine.EventLogger.EventType;
import com.pririvia.sdk.DrivewaySDKInterpreter;

public class TimeEventsReceiver extends BroadcastReceiver {
    public static final String canonicalName = TimeEventsReceiver.class.getCanonicalName();


    @Override
    public void onReceive(Context c, Intent in) {
        // Time events are ignored until the SDK is initialized.
        if (!DrivewaySDKInterpreter.isInitialized())
            return;
        DeviceUtils.reportAppLaunch(17);
        long drift;
        if (in != null && !TextUtils.isEmpty(in.getAction())) {
            if (in.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                drift = computeClockDrift();
                // Only a drift of 1 s or more is logged with the new zone.
                if (drift > 0) {
                    String tzName = in.getStringExtra("time-zone");
                    EventLogger.getInstance().logEvent(EventType.app_timezone_change, tzName + ",dt:" + drift);
                }
            } else if (in.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
                drift = computeClockDrift();
                // computeClockDrift returns only 0 or at least 1000, so this matches drift > 0.
                if (Math.abs(drift) > 0) {
                    EventLogger.getInstance().logEvent(EventType.app_time_change, "dt:" + drift);
                }
            }
        }
        computeClockDrift();
    }


    /**
     * Computes the clock drift since the last check
     */
    private long computeClockDrift() {
        long timeAtBoot = AppController.getInstance().getStore().getStorage().getPingTimeEl();
        long timeAtLastCheck = AppController.getInstance().getStore().getStorage().getPingTimeEp();
        AppController.getInstance().getStore().getStorage().recordPingTimes();
        long elapsedTimeSinceBoot = SystemClock.elapsedRealtime();

        // Wall-clock time elapsed minus monotonic time elapsed since the stored points. For
        // example, a wall clock that moved 65000 ms while elapsedRealtime moved 5000 ms gives
        // 60000. The result is meaningful only if both stored values were taken at the same
        // moment.
        long newDrift = (System.currentTimeMillis() - timeAtLastCheck) - (elapsedTimeSinceBoot - timeAtBoot);
        // Negative drifts also become 0, so callers only ever see 0 or 1000 ms and more.
        if (newDrift < 1000) //drifts under 1 sec are ignored
            newDrift = 0;
        return newDrift;
    }
}
