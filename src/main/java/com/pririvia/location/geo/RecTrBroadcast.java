package com.pririvia.location.geo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.pririvia.co.DeviceUtils;

/**
 * Hands the geofencing intent to RecTrIntentService under a wake lock, with an explicit component
 * in this package. The service must call completeWakefulIntent to release the lock.
 */
public class RecTrBroadcast extends WakefulBroadcastReceiver {

    public static final String CLASS_TAG = RecTrBroadcast.class.getCanonicalName();
    @Override
    public void onReceive(Context context, Intent intent){
        ComponentName comp = new ComponentName(context.getPackageName(), RecTrIntentService.class.getName());
        DeviceUtils.reportAppLaunch(21);
        startWakefulService(context, intent.setComponent(comp));
        setResultCode(Activity.RESULT_OK);
    }
}
