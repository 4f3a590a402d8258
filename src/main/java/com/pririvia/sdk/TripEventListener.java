/*
 * The SDK's TripNotifier. Most callbacks do nothing; trip start and end become local broadcasts
 * instead of notifications. postTrip stores the finished trip and, when detectSpeed is on,
 * broadcasts it; buildNotification broadcasts a trip start and returns null. getTripJson builds an
 * identity object from the stored driver GUID, the package name and the carrier id.
 */
package com.pririvia.sdk;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pririvia.app.AppController;
import com.pririvia.app.TripNotifier;
import com.pririvia.v3.model.BaseTripData;
import com.pririvia.v3.model.DrvLocation;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TripEventListener implements TripNotifier<BaseTripData> {
    @Override
    public boolean isActive(Context context) {
        // Activity is tied to the detectSpeed flag from SDKConfig.
        return SDKConfig.getInstance().isDetectSpeed();
    }

    @Override
    public void setEnabled(boolean enabled, Context context) {

    }

    @Override
    public void setTracking(boolean tracking, boolean isSecondary, Context context) {

    }

    @Override
    public void cancelLowBatteryNotification(Context context) {

    }

    @Override
    public void notifyUpdate(String status, String label, Context context) {

    }

    @Override
    public void postTrip(Map postParams, BaseTripData tripData, Context context, int tryLater, int failCount, String statusField) {
        // The trip is saved before and regardless of the broadcast, so it is stored even when
        // detectSpeed is off.
        AppController
                .getInstance()
                .getStore()
                .getStorage()
                .saveTrip(tripData, false);
        if (SDKConfig.getInstance().isDetectSpeed()) {
            // Sent through LocalBroadcastManager, so only receivers registered with it in this
            // process get it.
            Intent intent = new Intent("com.pririvia.sdk.TRIP_STOPPED");
            intent.putExtra("extra.TRIP_INFO", tripData.toSDKObject());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    @Override
    public int getStatus() {
        // Reports the configured app id as the status.
        return SDKConfig.getInstance().getAppId();
    }

    @Override
    public String getName() {
        return "4";
    }

    @Override
    public String getTitle2() {
        return null;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public void notifyEvent(String event, Context context) {

    }

    @Override
    public void refreshAllNotifications(Context context) {

    }

    @Override
    public void setActive(boolean active, Context context) {

    }

    @Override
    public void pause(Context context) {

    }

    @Override
    public void startTracking(Context context) {

    }

    @Override
    public void stopTracking(Context context) {

    }

    @Override
    public void resume(Context context) {

    }

    @Override
    public void processEntries(List<Sample> samples, Context context) {
       
    }

    @Override
    public Notification buildNotification(Context context) {
        // Sent whenever the notification is built, without checking detectSpeed, so each build
        // gives one more start broadcast.
        Intent intent = new Intent("com.pririvia.sdk.TRIP_STARTED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        // Returns no notification; the broadcast is the only effect.
        return null;
    }

    @Override
    public BaseTripData createTrip(long startTime, long endTime, double totalDinstance, DrvLocation firstLocation, int grade) {
        return new com.pririvia.v3.model.BaseTripData(startTime, endTime, totalDinstance, firstLocation, grade);
    }

    @Override
    public JSONObject getTripJson() {
        JSONObject obj;
        try {
            String driverGuid = AppController.getInstance().getStore().getStorage().getDriveGuid();
            String carrierId = AppController.getInstance().getStore().getStorage().getCarrierId();
            // Example: a null or empty GUID gives null; GUID "g" with a null carrier gives
            // {"driverGUID":"g","bundle":<package>} without carrierID. An empty carrier id is
            // still added, since only null is checked.
            if (!TextUtils.isEmpty(driverGuid)) {
                obj = new JSONObject();
                obj.put("driverGUID", driverGuid);
                obj.put("bundle", AppController.getInstance().getContext().getPackageName());
                if (carrierId != null)
                    obj.put("carrierID", carrierId);
            } else
                obj = null;

        } catch (JSONException e) {
            e.printStackTrace();
            obj = null;
        }
        return obj;
    }

    @Override
    public String buildTitle(Context context) {
        return null;
    }

}
