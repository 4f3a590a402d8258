package com.pririvia.app;

import android.app.Notification;
import android.content.Context;

import com.pririvia.v3.model.BaseTripData;
import com.pririvia.v3.model.DrvLocation;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Hooks the engine calls on the host: notifications, trip creation and trip posting.
 */
public interface TripNotifier<T extends BaseTripData> {

    class Sample {
        public long timestamp;
        public int count;
    }

    int getPriority();

    void startTracking(Context context);

    boolean isActive(Context context);

    Notification buildNotification(Context context);

    void setActive(boolean active, Context context);

    String getTitle2();

    String getLabel();

    int getCount();

    String getName();

    int getStatus();

    JSONObject getTripJson();

    void processEntries(List<Sample> samples, Context context);

    T createTrip(long startTime, long endTime, double totalDistance, DrvLocation firstLocation, int grade);

    void setTracking(boolean tracking, boolean isSecondary, Context context);

    void setEnabled(boolean enabled, Context context);

    void stopTracking(Context context);

    void pause(Context context);

    void resume(Context context);

    void notifyUpdate(String status, String label, Context context);

    void postTrip(Map postParams, T tripData, Context context, int tryLater, int failCount, String statusField);

    void notifyEvent(String event, Context context);

    String buildTitle(Context context);

    void refreshAllNotifications(Context context);

    void cancelLowBatteryNotification(Context context);
}
