/*
 * Shared base for the periodic policies that PolicyExecutorService runs: it holds the helpers a
 * poll cycle calls and a two-stage location lookup. startTracking asks LocationFetcher for a fix
 * under a three-minute timeout. onLocation disconnects the fetcher and either hands the fix to
 * onLocationUpdated or falls back to the network provider. That provider's first update arrives in
 * onLocationChanged, and a disabled provider leads straight to onNoLocation. Subclasses supply
 * those two hooks and decide when to call stopSelfService. Alarms use broadcast PendingIntents
 * matched by action alone, so arming an action again replaces its pending alarm and cancelAlarm
 * can find it.
 */
package com.pririvia.co.de.eng.periodic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.pririvia.app.AppController;
import com.pririvia.app.AppUpdateManager;
import com.pririvia.app.CalendarManager;
import com.pririvia.co.DeviceUtils;
import com.pririvia.co.common.remote.EndpointManager;
import com.pririvia.co.common.remote.GCMManagerService;
import com.pririvia.co.de.engine.GManipulator;
import com.pririvia.co.de.engine.LocationFetcher;
import com.pririvia.co.de.engine.TripUpdsService;
import com.pririvia.sdk.SDKConfig;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public abstract class BasicPeriodicPolicy implements LocationListener, LocationFetcher.LocationCallback, PeriodicOperationsPolicy {
    /**
     * The running service, set by attachService; until then stopSelfService does nothing.
     */
    private Service service;
    public static final String CLASS_NAME = BasicPeriodicPolicy.class.getCanonicalName();
    LocationFetcher tracker;
    /**
     * Created lazily by getHandler; onLocation, onLocationChanged and requestNetworkLocation use
     * this field directly, so startTracking must have run first.
     */
    private Handler handler;
    /**
     * One runnable serves both lookup stages, so a single removeCallbacks clears whichever timeout
     * is pending.
     */
    private Runnable timeoutTask = new PollTimeoutTask(this);

    protected Context getContext() {
        return AppController.getInstance().getContext();
    }

    protected void stopTripUpdates() {
        TripUpdsService.requestUpdate(getContext(), false);
    }

    protected void checkAppUpdate() {
        if(!SDKConfig.getInstance().isSdkMode()) {
            AppUpdateManager.startIfDue(getContext());
        }
    }

    protected void stopBackgroundTasks() {
        AppController.getInstance().getStore().getNotifier().startTracking(getContext());
    }

    protected void updateBatteryState() {
        DeviceUtils.updateBatteryState(getContext());
    }

    protected void onCycleEnd() {

    }

    protected void startBackgroundTasks() {
        AppController.getInstance().getStore().getNotifier().startTracking(getContext());
    }

    /**
     * The current-poll wait flag is checked first, so when both flags are set only the UP_F_LO_UP
     * action fires; with neither set nothing is sent.
     */
    protected void sendLocationToApp(LatLng latLng) {
        if(AppController.getInstance().getStore().getStorage().isWaitingForCurPollingLocation()) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.pririvia.core.dt.GM.EXTRA_LO_KEY", latLng);
            GManipulator.startAction("com.pririvia.core.dt.GM.UP_F_LO_UP", bundle, getContext());
        } else if(AppController.getInstance().getStore().getStorage().isWaitingForPollingLocation()) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.pririvia.core.dt.GM.EXTRA_LO_KEY", latLng);
            GManipulator.startAction("com.pririvia.core.dt.GM.UP_F_LO_AF_BO", bundle, getContext());
        }
    }

    /**
     * A null location still dispatches the calendar action, just with an empty bundle.
     */
    protected void sendCalendarLocation(Location location) {
        Bundle bundle = new Bundle();
        if(location != null) {
            bundle.putParcelable("cal_bu_loc", new LatLng(location.getLatitude(), location.getLongitude()));
        }
        CalendarManager.dispatchAction("com.pririvia.app.Ca.UP_LO", bundle, getContext());
    }

    private synchronized Handler getHandler() {
        if(handler == null) {
            // new Handler() binds to the calling thread's Looper, so the first caller of
            // startTracking must run on a Looper thread, and every timeout then runs there.
            handler = new Handler();
        }
        return handler;
    }

    protected void startTracking() {
        tracker = new LocationFetcher(getContext(), this);
        // The timeout is posted before connect. If the fetcher reports during connect,
        // onLocation can still remove it.
        getHandler().postDelayed(timeoutTask, 3*DateUtils.MINUTE_IN_MILLIS);
        tracker.connect();
    }

    @Override
    public void onLocation(Location location) {
        if(tracker != null) {
            tracker.disconnect();
        }
        // The timeout is removed even for a null result; requestNetworkLocation then posts a fresh
        // 180000 ms one for the second stage.
        handler.removeCallbacks(timeoutTask);
        if(location != null) {
            onLocationUpdated(location);
        }
        else {
            requestNetworkLocation();
        }
    }

    /**
     * Non-null only while a network-provider request is registered, so onLocationChanged can
     * unregister it.
     */
    LocationManager locationManager = null;

    @Override
    public void onLocationChanged(Location location) {
        handler.removeCallbacks(timeoutTask);
        // Unregistering on the first update makes the request one-shot; with minTime 0 and
        // minDistance 0 it would otherwise keep reporting.
        locationManager.removeUpdates(this);
        onLocationUpdated(location);
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    private void requestNetworkLocation() {
        locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0f, this);
            handler.postDelayed(timeoutTask, 3*DateUtils.MINUTE_IN_MILLIS);
        }
        else {
            locationManager = null;
            onNoLocation();
        }
    }

    protected void sendTypedLocation(int type, LatLng latLng) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.pririvia.core.dt.GM.EXTRA_LO_KEY", latLng);
        bundle.putInt("com.pririvia.core.dt.GM.EXTRA_TYPE_KEY", type);
        GManipulator.startAction("com.pririvia.core.dt.GM.UP_BY_T", bundle, getContext());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
    }

    @Override
    public void attachService(Service service) {
        this.service = service;
    }

    /**
     * The policy travels as the "policy_extra" Parcelable, but writeToParcel writes nothing, so
     * none of this object's field values are carried to the service.
     */
    protected void startPolicyExecutor() {
        Intent intent = new Intent(getContext(), PolicyExecutorService.class);
        intent.putExtra("policy_extra", this);
        PolicyExecutorService.startWithWakeLock(getContext(), intent);
    }

    protected void stopSelfService() {
        if(service != null)
            service.stopSelf();
    }

    /**
     * The first argument is passed as the AlarmManager type and the trigger is offset from
     * elapsedRealtime, so only the ELAPSED_REALTIME types fit; callers use 2
     * (ELAPSED_REALTIME_WAKEUP) and 3 (ELAPSED_REALTIME). Example: triggerFromNow 120000 fires two
     * minutes of uptime from now.
     */
    public static void scheduleAlarm(int alarmManagerId, long triggerFromNow, String br, Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 and an Intent that differs only in extras map to the same PendingIntent,
        // so a second alarm for the same action replaces the first; flags 0 keeps the extras
        // already stored.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(br).putExtra("ex_p_name", context.getPackageName()), 0);
        final long nextTriggerTime = SystemClock.elapsedRealtime() + triggerFromNow;
        // From API 19 set() may be deferred and batched, so setExact keeps the trigger time.
        if(Build.VERSION.SDK_INT >= 19) {
            alarmManager.setExact(alarmManagerId, nextTriggerTime, pendingIntent);
        }
        else {
            alarmManager.set(alarmManagerId, nextTriggerTime, pendingIntent);
        }
    }

    // cancels both launch alarms
    protected void scheduleAlarms() {
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        cancelLaunchAlarm(alarmManager, getContext());
        cancelLaunchAlarm2(alarmManager, getContext());
    }

    public static void cancelLaunchAlarm(AlarmManager alarmManager, Context context) {
        cancelAlarm(alarmManager,  context, "com.pririvia.dt.LaunchService");
    }

    public static void cancelLaunchAlarm2(AlarmManager alarmManager, Context context) {
        cancelAlarm(alarmManager,  context, "com.pririvia.dt.LaunchService2");
    }

    /**
     * FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing is created
     * just to be cancelled; the missing package extra does not matter because extras are ignored
     * when matching.
     */
    private static void cancelAlarm(AlarmManager alarmManager, Context context, String br) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(br), PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    protected void refreshGcm() {
        if(com.pririvia.app.DeviceUtils.isClientIdSet() && GCMManagerService.needsRegistration()) {
            GCMManagerService.requestRegistration(getContext());
        }
    }

    protected void refreshEndpoint() {
        EndpointManager.triggerIfDue(getContext(), false);
    }

    @Override
    public void resetState() {
        scheduleAlarms();
        // Zeroing the poll time makes the next runPollCycle see a gap larger than its limit, and a
        // poll alarm time of -1 fails the time > 0 test in rescheduleOrExecute, so the next launch
        // polls at once.
        AppController.getInstance().getStore().getStorage().setLastLocationTimeUpdate(0L);
        AppController.getInstance().getStore().getStorage().setPollTime(0L);
        AppController.getInstance().getStore().getStorage().setPollAlarmTime(-1L);
        AppController.getInstance().getStore().getStorage().setPollLocations(new ArrayList());
    }

    protected abstract void onLocationUpdated(Location location);

    /**
     * Called when LocationFetcher returned null and the network provider is disabled.
     */
    protected abstract void onNoLocation();
}
