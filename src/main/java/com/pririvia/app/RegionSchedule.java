package com.pririvia.app;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The region schedule fetched by CalendarManager: places to watch, each for one region and one
 * weekday. Stored as {"entries":[{"region":"usca","day":2,"location_num":17,"lat":..,"lon":..}]}.
 */
public class RegionSchedule {

    @SerializedName("entries")
    private List<RegionEntry> entries;

    /**
     * Entries of that weekday (Calendar.DAY_OF_WEEK) whose region matches, ignoring case. Never
     * null.
     */
    public List<RegionEntry> getEntries(int dayOfWeek, String region) {
        List<RegionEntry> result = new ArrayList<RegionEntry>();
        if (entries != null) {
            for (RegionEntry entry : entries) {
                if (entry.day == dayOfWeek && region.equalsIgnoreCase(entry.region)) {
                    result.add(entry);
                }
            }
        }
        return result;
    }

    public static class RegionEntry {
        @SerializedName("region")
        private String region;
        @SerializedName("day")
        private int day;
        @SerializedName("location_num")
        private int locationNum;
        @SerializedName("lat")
        private double lat;
        @SerializedName("lon")
        private double lon;

        public int getLocationNum() {
            return locationNum;
        }

        public double getLat() {
            return lat;
        }

        public double getLon() {
            return lon;
        }
    }
}
