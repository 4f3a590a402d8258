/*
 * Shows trips grouped by day on top of SectionedCursorAdapter. Each cursor row becomes a
 * TripHistoryItemView bound to a TripHistoryDataItem read from that row, while the base class
 * places the day headers and footers this class formats. Header text turns an epoch-millisecond
 * date string into Today, Yesterday or an MM-dd-yyyy date. Footers report stretches of at least 20
 * minutes returned by HeartbeatGaps for that day.
 */
package com.velsavan.bestdriver.v3.model;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.pririvia.co.common.HeartbeatGaps;
import com.velsavan.bestdriver.v3.widget.history.TripHistoryItemView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DailyHistoryAdapter extends SectionedCursorAdapter {

    public DailyHistoryAdapter(Context context, Cursor cursor, int headerLayout, int footerLayout, int dateColumn) {
        super(context, cursor, headerLayout, footerLayout, dateColumn);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return new TripHistoryItemView(parent.getContext());
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Only item views are bound here; header and footer text is filled in by the base class
        // getView.
        if (view instanceof TripHistoryItemView) {
            TripHistoryDataItem dataItem = new TripHistoryDataItem(cursor);
            ((TripHistoryItemView) view).bind(dataItem);
        }
    }

    @Override
    protected String formatSectionTitle(String sectionTitle) {
        // The title is the raw date column value in epoch milliseconds, and only DAY_OF_YEAR is
        // compared with today's, so day 149 against today's day 150 gives Yesterday.
        Date date = new Date(Long.parseLong(sectionTitle));
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        long day1 = c.get(Calendar.DAY_OF_YEAR);
        c.setTime(new Date());
        long currDay2 = c.get(Calendar.DAY_OF_YEAR);
        String result;
        if (day1 == currDay2) {
            result = "Today";
        } else if (currDay2 - day1 == 1) {
            result = "Yesterday";
        } else {
            result = new SimpleDateFormat("MM-dd-yyyy").format(date);
        }
        return result;
    }

    @Override
    public String formatSectionFooter(String sectionFooter) {
        String result;
        // A null footer yields empty text, which the base class shows with zero text size.
        if (sectionFooter == null) {
            result = "";
        } else {
            Date date = new Date(Long.parseLong(sectionFooter));
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            long daily = HeartbeatGaps.getGap(c.get(Calendar.DAY_OF_YEAR));
            // 20 minutes is 1,200,000 ms; a gap of 5,400,000 ms passes this check and reads as 1h
            // 30m.
            if (daily < (1000 * 60 * 20)) {
                result = "";
            } else {
                result = "* Automatic trip capture was inactive for " + formatDuration(daily) + "\n"
                        + "  Possible reasons: low battery, low GPS accuracy...";
            }
        }
        return result;
    }

    /**
     * Durations of 24 hours or more print as 24h, and anything under a minute prints as 1m; 30,000
     * ms gives 0 hours and 0 minutes, hence 1m.
     */
    private String formatDuration(long duration) {
        long seconds = duration / 1000;
        int hours = (int)(seconds / 3600);
        int minutes = (int)((seconds / 60) % 60);

        StringBuilder sb = new StringBuilder();
        String result;
        if (hours >= 24) {
            result = "24h ";
        } else {
            if (hours > 0) {
                sb.append(hours).append("h ");
            }
            if (minutes > 0 || hours > 0) {
                sb.append(minutes).append("m ");
            }
            if (hours == 0 && minutes == 0) {
                sb.append("1m ");
            }
            result = sb.toString();
        }
        return result;
    }
}
