package com.pririvia.co.common;

import android.content.Context;

import com.pririvia.app.AppController;
import com.pririvia.io.network.NetworkUtils;
import com.pririvia.io.network.files.FileUploader.UploadCategory;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Mobile data usage per day of the year, with today first. Entries older than 7 days are pruned,
 * and the object is persisted through local data under the Gson names below.
 */
public class DailyUsage {
    public static final String canonicalName = DailyUsage.class.getCanonicalName();
    /**
     * Loaded from storage once. An empty instance is used if nothing was saved.
     */
    private static DailyUsage instance;
    @SerializedName("days")
    private ArrayList<DayUsage> days = new ArrayList<>();
    @SerializedName("lastUT")
    private long lastUpdateTime = System.currentTimeMillis();


    /**
     * Gson builds instances through this constructor and then overwrites days with the stored
     * list.
     */
    public DailyUsage() {
        days = new ArrayList<>(7);
    }


    private static synchronized DailyUsage getInstance() {
        if (instance == null) {
            instance = AppController.getInstance().getStore().getStorage().getDailyUsage();
            if (instance == null)
                instance = new DailyUsage();
        }
        return instance;
    }


    public static void save() {
        getInstance().saveState();
    }


    /**
     * The byte count is divided by 3600 before weighting. For example, 36000 bytes passes 10.0 to
     * addUsage.
     */
    public static void recordUsage(UploadCategory category, int bytes) {
        //we're only recording data usage when sending it mobile
        if (!NetworkUtils.isOnWifi(AppController.getInstance().getContext()))
            getInstance().addUsage(category, bytes / 3600.0F);
    }


    /**
     * The score comes from weighted hours, not from data usage.
     */
    public static double getTodayScore(Context context) {
        return getInstance().getScoreForDay(getInstance().today(), context);
    }


    public static double getTodayUsage() {
        return getInstance().getUsageForDay(getInstance().today());
    }


    public static double getTotalUsage() {
        return getInstance().sumUsage();
    }


    public static double getWeeklyAverage(Context context) {
        return getInstance().averageUsage(context);
    }


    /**
     * Entries are matched by day of year only. A day with no entry returns 0.
     */
    public double getUsageForDay(int day) {
        double usage = 0;
        if (days != null) {
            for (DayUsage entry : days) {
                if (entry.getDayNumber() == day) {
                    usage = entry.getDataUsage();
                    break;
                }
            }
        }
        return usage;
    }


    public double getScoreForDay(int day, Context context) {
        double score = 0;
        if (days != null) {
            for (DayUsage entry : days) {
                if (entry.getDayNumber() == day) {
                    score = entry.computeHours(0.1F, 2.5F);
                    break;
                }
            }
        }
        return score;
    }


    public double sumUsage() {
        double sumUsage = 0;
        if (days != null)
            for (DayUsage usage : days)
                sumUsage += usage.getDataUsage();
        return sumUsage;
    }


    public double averageUsage(Context context) {
        double average = 0;
        if (days != null) {
            // The divisor is capped at 7 while the sum covers every entry.
            int nrOfDays = Math.min(days.size(), 7);
            double sumUsage = 0;
            for (DayUsage usage : days)
                sumUsage += usage.computeHours(0.1F, 2.5F);
            if (nrOfDays > 0)
                average = sumUsage / nrOfDays;
        }
        return average;
    }


    /**
     * Only an explicit save updates lastUpdateTime. addUsage persists without touching it.
     */
    private synchronized void saveState() {
        lastUpdateTime = System.currentTimeMillis();
        AppController.getInstance().getStore().getStorage().setDailyUsage(this);
    }


    /**
     * gpsTrail adds 0.36 times the size, so a size of 10 gives 3.6. status adds 0.0006 times the
     * size, and session adds a fixed 0.003. Other categories change nothing and save nothing.
     */
    private synchronized void addUsage(UploadCategory category, float fileSize) {
        float amount = 0;
        switch (category) {
            case gpsTrail:
                amount = 0.36F * fileSize;
                break;
            case status:
                amount = 0.0006F * fileSize;
                break;
            case session:
                amount = 0.003F;
                break;
            default:
                return;
        }
        // Pruning guarantees that index 0 is today, which keeps get(0) valid even when the list
        // was empty.
        pruneOldDays();
        //we always add the usage to the current day
        days.get(0).addData(amount);

        AppController.getInstance().getStore().getStorage().setDailyUsage(this);
    }


    /**
     * The list is newest first, so pruning walks from the tail and stops at the first entry newer
     * than keepSince. For example, on day 100 keepSince is 93, and entries for days 93 and earlier
     * are removed.
     */
    private void pruneOldDays() {
        Calendar d = Calendar.getInstance();
        // roll changes the day of the year without carrying into the year field.
        d.roll(Calendar.DAY_OF_YEAR, -7);
        int keepSince = d.get(Calendar.DAY_OF_YEAR);
        int len = days.size();
        boolean remove = true;
        while (len > 0 && remove) {
            DayUsage usage = days.get(len - 1);
            if (usage.getDayNumber() <= keepSince)
                days.remove(--len);
            else
                remove = false;
        }
        ensureToday();
    }


    /**
     * ensures that today exists in days
     */
    private void ensureToday() {
        int today = today();
        int len = days.size();
        // A new entry for today is inserted at the head only when the head is not already today.
        if (len == 0 || days.get(0).getDayNumber() != today) {
            DayUsage entry = new DayUsage(today);
            days.add(0, entry);
        }
    }


    /**
     * Day of the year in the default time zone, from 1 to 366.
     */
    int today() {
        Calendar d = Calendar.getInstance();
        return d.get(Calendar.DAY_OF_YEAR);
    }


    public static class DayUsage {
        @SerializedName("dN")
        private int dayNumber;
        @SerializedName("dataU")
        private float dataUsage;
        @SerializedName("bT")
        private long bootTime;
        @SerializedName("inTt")
        private long inTime;
        @SerializedName("chBT")
        private long changeBootTime;
        @SerializedName("chTT")
        private long changeTime;


        public DayUsage(int date) {
            dayNumber = date;
        }


        void addData(float usage) {
            dataUsage += usage;
        }


        public float getDataUsage() {
            return dataUsage;
        }


        public int getDayNumber() {
            return dayNumber;
        }


        /**
         * Millisecond differences become hours, with negative differences counted as 0. For
         * example, 7200000 ms weighted by 0.1 gives 0.2.
         */
        private double computeHours(float wbWeight, float wiWeight) {
            return ((Math.max(0L, bootTime - changeBootTime) / 3600000f) * wbWeight) +
                    ((Math.max(0L, inTime - changeTime) / 3600000f) * wiWeight);
        }
    }
}
