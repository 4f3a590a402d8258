/*
 * Holds one scored detection: a score, a detection timestamp, a display description and a new/read
 * flag. An event comes either from trip data, where the description is built from the trip start
 * clock time, a duration and a distance, or from a cursor row whose columns 1 to 4 hold time,
 * description, score and flag. makeRead clears the flag, and getDateDay formats the detection time
 * as a day string.
 */
package com.pririvia.v3.model;

import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DetectionEvent {
    private String description;
    private int score;
    private long detectionTime;
    private boolean isNew;

    public DetectionEvent() {
    }

    /**
     * The description shows startTime, the trip start, not detectionTime; timeSegment is in
     * milliseconds and distance is printed in miles.
     */
    public DetectionEvent(int score, long detectionTime, long startTime, long timeSegment, double distance) {
        this.score = score;
        this.detectionTime = detectionTime;
        isNew = true;
        Date tripStartDate = new Date(startTime);
        buildDescription(tripStartDate, timeSegment, distance);
    }

    /**
     * Columns are read by position, so the query must return time, description, score and flag as
     * columns 1 to 4; column 0 is skipped, and any non-zero flag counts as new.
     */
    public DetectionEvent(Cursor cursor) {
        detectionTime = cursor.getLong(1);
        description = cursor.getString(2);
        score = cursor.getInt(3);
        isNew = cursor.getInt(4) != 0;
    }

    public void buildDescription(Date tripStartDate, long timeSegment, double distance) {
        // Lowercased twelve-hour clock time: a 14:05 start prints as "02:05 pm".
        StringBuilder stringBuilder = new StringBuilder(new SimpleDateFormat("hh:mm a", Locale.US).format(tripStartDate).toLowerCase(Locale.US));
        stringBuilder.append(", ");
        stringBuilder.append(formatTimeSegment(timeSegment));
        stringBuilder.append(", ");
        // Distance is raised to at least 1.0, so 0.3 prints "1.0 miles" while 12.46 prints "12.5
        // miles".
        stringBuilder.append(String.format(Locale.US, "%.1f", Math.max(distance, 1.0))).append(" miles");
        description = stringBuilder.toString();
    }

    /**
     * Example: 3,900,000 ms is 3900 s, which gives 1 hour and 5 minutes, so "1h5min"; 7,200,000 ms
     * gives "2h0min"; anything under 60 s becomes "1min".
     */
    protected String formatTimeSegment(long timeSegment) {
        long timeInSeconds = timeSegment / 1000;
        int hourSegment = (int) (timeInSeconds / 3600);
        int minuteSegment = (int) (timeInSeconds / 60 % 60);
        StringBuilder result = new StringBuilder();
        if (hourSegment > 0) {
            result.append(hourSegment).append("h");
        }
        if (minuteSegment > 0 || hourSegment > 0) {
            result.append(minuteSegment).append("min");
        }
        if (hourSegment == 0 && minuteSegment == 0)
            result.append("1min");
        return result.toString();
    }

    public String getDateDay() {
        // Uses the default locale and time zone, unlike buildDescription, which fixes Locale.US.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
        return dateFormat.format(new Date(detectionTime));
    }

    public void makeRead() {
        isNew = false;
    }

    public String getDescription() {
        return description;
    }

    public int getScore() {
        return score;
    }

    public long getDetectionTime() {
        return detectionTime;
    }

    public boolean isNew() {
        return isNew;
    }
}
