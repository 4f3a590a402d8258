package com.pririvia.co.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

import com.pririvia.app.AppController;
import com.pririvia.sdk.resources.RemoteConfig;
import com.google.gson.annotations.SerializedName;

/**
 * keeps track of the gaps between successful status beats, per day of the year
 */

public class HeartbeatGaps {
    /**
     * Gaps sum the milliseconds from a failed beat to the next successful one. They are keyed by
     * day of the year, with no year stored.
     */
    private static HeartbeatGaps instance;
    /**
     * Transient, so not serialized. It is created on first use after loading.
     */
    private transient Calendar calendar;
    private transient SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy");
    @SerializedName("lastBeatTime")
    private long lastBeatTime = System.currentTimeMillis();
    @SerializedName("gaps")
    private LinkedHashMap<Integer, Integer> gaps = new LinkedHashMap<>();


    private static synchronized HeartbeatGaps getInstance() {
        if (instance == null) {
            instance = AppController.getInstance().getStore().getStorage().getHeartbeatGaps();
            if (instance == null)
                instance = new HeartbeatGaps();
        }
        return instance;
    }


    /**
     * record a beat
     *
     * @param everythingOk true if status was sent and it was ok,false otherwise
     */
    public static void recordBeat(boolean everythingOk) {
        // Beats are recorded only when the remote flag "g_obs" is true. It defaults to false.
        if (RemoteConfig.getBoolean("g_obs", false, AppController.getInstance().getContext()))
            getInstance().updateBeat(everythingOk);
    }


    /**
     * gets the recorded gap for given day
     *
     * @param day day of the year
     * @return gap in milliseconds
     */
    public static int getGap(int day) {
        return getInstance().getGapFor(day);
    }


    /**
     * Days with no recorded gap return 0.
     */
    private int getGapFor(int day) {
        if (gaps == null || !gaps.containsKey(day))
            return 0;
        return gaps.get(day);
    }


    public synchronized void updateBeat(boolean everythingOk) {
        if (everythingOk) {
            // Holds 0 when no failure is pending. Each failure overwrites the time, so a gap
            // counts from the most recent failure.
            long lastSend = AppController.getInstance().getStore().getStorage().getBeatFailureTime();
            long now = System.currentTimeMillis();
            // Gaps of 60 s or less are not recorded, though the failure time is still cleared.
            if (lastSend != 0 && now - lastSend > 60 * 1000) {
                if (calendar == null)
                    calendar = Calendar.getInstance();
                if (gaps == null)
                    gaps = new LinkedHashMap<>();
                calendar.setTime(new Date(now));
                int currentYear = calendar.get(Calendar.YEAR);
                int currentDay = calendar.get(Calendar.DAY_OF_YEAR);

                calendar.setTime(new Date(lastSend));
                int lastYear = calendar.get(Calendar.YEAR);
                int lastDay = calendar.get(Calendar.DAY_OF_YEAR);
                int delta;

                delta = (int) (now - lastSend);
                // On a new year, the old entry for today's day number is dropped before new time
                // is added to it.
                if (currentYear != lastYear)
                    gaps.remove(currentDay);//clean up old year on current time

                if (currentDay == lastDay) {
                    addGap(currentDay, delta);
                } else {
                    // A gap that spans midnight is split. The first day gets time up to 23:59:59,
                    // and each later day is counted from 00:00:00. For example, a failure at
                    // 23:00:00.000 on day 10 and success at 01:00:00.000 on day 11 gives 3599000
                    // ms to day 10 and 3600000 ms to day 11.
                    while (calendar.get(Calendar.DAY_OF_YEAR) != currentDay) {
                        int day = calendar.get(Calendar.DAY_OF_YEAR);
                        calendar.set(Calendar.HOUR_OF_DAY, 23);
                        calendar.set(Calendar.MINUTE, 59);
                        calendar.set(Calendar.SECOND, 59);
                        addGap(day, (int) (calendar.getTimeInMillis() - lastSend));
                        calendar.roll(Calendar.DAY_OF_YEAR, true);
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        lastSend = calendar.getTimeInMillis();
                    }
                    addGap(currentDay, (int) (now - lastSend));
                }
            }
            // Cleared after every successful beat, whether or not a gap was recorded.
            AppController.getInstance().getStore().getStorage().setBeatFailureTime(0L);

        } else {
            long now = System.currentTimeMillis();
            AppController.getInstance().getStore().getStorage().setBeatFailureTime(now);
        }
    }


    /**
     * Repeated gaps on the same day add up.
     */
    private void addGap(int day, int duration) {
        if (gaps.get(day) == null) {
            gaps.put(day, duration);
        } else {
            gaps.put(day, gaps.get(day) + duration);
        }
    }
}
