/*
 * Location-polling policy. runAction turns a launch alarm into a poll, and attachService runs
 * runPollCycle inside PolicyExecutorService. The cycle does its maintenance calls, then fetches a
 * location whose result returns through onLocationUpdated or onNoLocation; both end in
 * scheduleNextPoll, which arms the next pair of alarms and stops the service. A fix is classified
 * against stored geofences and the last trip location using a persisted window of recent samples.
 * State that must outlive the service is kept in app storage, since nothing is written to the
 * parcel.
 */
package com.pririvia.co.de.eng.periodic;

import android.app.Service;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.pririvia.app.AppController;
import com.pririvia.app.SessionState;
import com.pririvia.co.DeviceUtils;
import com.pririvia.co.de.engine.EventLogger;
import com.pririvia.location.geo.GWrapper;
import com.pririvia.v3.model.DrvLocation;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MonotonicPeriodicPolicy extends BasicPeriodicPolicy {

    public static final String CLASS_NAME2 = MonotonicPeriodicPolicy.class.getCanonicalName();
    /**
     * Defaults: move threshold and cluster radius 2000, compared with distanceMeters results;
     * window 1800000 ms (30 min); poll 120000 ms and wake 180000 ms. sampleCount stays 0 until
     * runPollCycle sets it.
     */
    private int moveThreshold, clusterRadius, windowMs, pollIntervalMs, wakeIntervalMs, sampleCount;

    public MonotonicPeriodicPolicy() {
        super();
        moveThreshold = 2000;
        clusterRadius = 2000;
        windowMs = 1800000;
        pollIntervalMs = 120000;
        wakeIntervalMs = 180000;
    }

    @Override
    public void runAction(int v) {
        // Values 1, 3 and 4 may defer the poll if its alarm is not yet due, with 3 and 4 first
        // reporting launch codes 10 and 11; 2 starts the executor unconditionally; any other value
        // is ignored.
        switch (v) {
            case 1:
                rescheduleOrExecute();
                break;
            case 2:
                startPolicyExecutor();
                break;
            case 3:
                DeviceUtils.reportAppLaunch(10);
                rescheduleOrExecute();
                break;
            case 4:
                DeviceUtils.reportAppLaunch(11);
                rescheduleOrExecute();
                break;
        }
    }

    /**
     * Reads nothing from the parcel and restores the same defaults as the no-argument constructor.
     */
    public MonotonicPeriodicPolicy(Parcel in) {
        moveThreshold = 2000;
        clusterRadius = 2000;
        windowMs = 1800000;
        pollIntervalMs = 120000;
        wakeIntervalMs = 180000;
    }

    private void rescheduleOrExecute() {
        long time = AppController.getInstance().getStore().getStorage().getPollAlarmTime();
        // A stored alarm time still in the future means this launch came early, so the alarms are
        // re-armed for the remaining time instead of polling now; 0, or -1 after resetState,
        // always polls.
        if(time > 0 && System.currentTimeMillis() < time) {
            scheduleAlarms();
            long remaining = AppController.getInstance().getStore().getConfig().getPollingFrequency()*1000;
            // The delay is capped at one polling interval. Example: frequency 300 s gives 300000
            // ms; an alarm due in 120000 ms keeps 120000, one due in 600000 ms is cut to 300000.
            if(time - System.currentTimeMillis() <= remaining) {
                remaining = time - System.currentTimeMillis();
            }
            scheduleAlarm(2, remaining, "com.pririvia.dt.LaunchService", getContext());
            AppController.getInstance().getStore().getStorage().setPollAlarmTime(System.currentTimeMillis()+remaining);
            scheduleAlarm(3, remaining+60000, "com.pririvia.dt.LaunchService2", getContext());
            EventLogger.getInstance().logEvent(EventLogger.EventType.debug, "reschedule:"+remaining);
        }
        else {
            startPolicyExecutor();
        }
    }

    @Override
    public void attachService(Service service) {
        super.attachService(service);
        runPollCycle();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    private void runPollCycle() {
        // A zero or negative interval disables polling; the service just stops.
        pollIntervalMs = AppController.getInstance().getStore().getConfig().getPollingFrequency()*1000;
        if(pollIntervalMs <= 0) {
            stopSelfService();
            return;
        }
        // Example: frequency 120 s gives poll 120000, wake 180000 and gap limit 300000 ms.
        wakeIntervalMs = pollIntervalMs + 60000;
        long totalTimeout = pollIntervalMs + 180000;
        super.stopBackgroundTasks();
        if(AppController.getInstance().getStore().getStorage().isSpeedCheckDeferred()){
            AppController.getInstance().getStore().getStorage().setSpeedCheckDeferred(false);
            AppController.getInstance().getStore().getStorage().setSpeedCheckPending(true);
        }
        // Integer division: 1800000 / 120000 gives 15 samples; a poll interval above 1800000 gives
        // 0.
        sampleCount = windowMs / pollIntervalMs;
        long since = System.currentTimeMillis() - AppController.getInstance().getStore().getStorage().getPollTime();
        // More than poll interval + 3 min since the last completed poll is logged as a gap, with
        // the previously planned alarm time.
        if(since > totalTimeout) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss dd-MM");
            long prev = AppController.getInstance().getStore().getStorage().getPollAlarmTime();
            EventLogger.getInstance().logEvent(EventLogger.EventType.app_polling_gap, since+","+dateFormat.format(new Date(prev)));
        }
        // Both launch alarms are cancelled here and re-armed by scheduleNextPoll once the location
        // stage ends.
        scheduleAlarms();
        stopTripUpdates();
        refreshGcm();
        refreshEndpoint();
        updateDisplayState();
        checkAppUpdate();
        startBackgroundTasks();
        onCycleEnd();
        updateBatteryState();
        // Kept last: it starts the asynchronous lookup, and the cycle finishes later in
        // onLocationUpdated or onNoLocation.
        startTracking();
    }

    @Override
    protected void onLocationUpdated(Location location) {
        if (location != null) {
            AppController.getInstance().getStore().getStorage().setLastLocationTimeUpdate(System.currentTimeMillis());
            // Outside a tracking session the fix goes through the geofence and transition checks;
            // during one it is sent straight as type 104.
            if (!SessionState.getInstance().isTracking()) {
                recordLocation(location);
            } else {
                sendTypedLocation(104, new LatLng(location.getLatitude(), location.getLongitude()));
            }
            sendLocationToApp(new LatLng(location.getLatitude(), location.getLongitude()));
            sendCalendarLocation(location);
        }
        // Runs for null as well, then the next poll is scheduled whatever the outcome.
        EventLogger.getInstance().recordLocation(location);
        scheduleNextPoll();
    }

    @Override
    protected void onNoLocation() {
        scheduleNextPoll();
    }

    private void recordLocation(Location location) {
        if (!SessionState.getInstance().isPaused()) {
            // Both checks are evaluated before the test, so the sample window in
            // isTransitionDetected is updated even when the location is already far.
            boolean isFar = isFarFromGeofences(location);
            boolean isTransition = isTransitionDetected(location);
            if (isFar || isTransition) {
                DrvLocation drvLocation;
                int v;
                // A fix less accurate than 400 is dropped and the intervals reset to 120000/180000
                // ms; these only affect the alarms armed by scheduleNextPoll in this cycle, since
                // runPollCycle recomputes them next time.
                if (location.getAccuracy() > 400.0F) {
                    pollIntervalMs = 120000;
                    wakeIntervalMs = 180000;
                    return;
                }
                // Type 3 is far and transition, 2 far only, 1 transition only; types 3 and 1 also
                // store this point as the last trip location, which isTransitionDetected measures
                // against.
                if (isFar && isTransition) {
                    v = 3;
                    drvLocation = new DrvLocation(location.getLatitude(), location.getLongitude(), location.getAltitude());
                    AppController.getInstance().getStore().getStorage().setLastTripLocation(drvLocation);
                } else if (isFar) {
                    v = 2;
                } else {
                    v = 1;
                    drvLocation = new DrvLocation(location.getLatitude(), location.getLongitude(), location.getAltitude());
                    AppController.getInstance().getStore().getStorage().setLastTripLocation(drvLocation);
                }
                sendTypedLocation(v, new LatLng(location.getLatitude(), location.getLongitude()));
            }
        } else {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            List<GWrapper> geofenceLocations = AppController.getInstance().getStore().getStorage().getGWrappers();
            for (GWrapper geofenceLocation : geofenceLocations) {
            }
        }
    }

    private boolean isFarFromGeofences(Location location) {
        boolean isFarFromGeofences = false;
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        List<GWrapper> geofenceLocations = AppController.getInstance().getStore().getStorage().getGWrappers();
        // -1 marks no geofence seen yet; an empty list leaves it at -1, which is never over 5000,
        // so the result is false.
        double closestDistanceMeters = -1;
        for (GWrapper geofenceLocation : geofenceLocations) {
            double distanceMeters = DeviceUtils.distanceMeters(latLng, geofenceLocation.getPoint());
            if (!(closestDistanceMeters < 0.0) && !(closestDistanceMeters > distanceMeters)) continue;
            closestDistanceMeters = distanceMeters;
        }
        // Example: nearest geofences at 6200 and 7000 give 6200 > 5000, so far is true and the
        // point is logged.
        if (closestDistanceMeters > 5000) {
            isFarFromGeofences = true;
            EventLogger.getInstance().logEvent(EventLogger.EventType.polling_cur_geo_upd, latLng.latitude + "," + latLng.longitude);
        }
        return isFarFromGeofences;
    }

    private boolean isTransitionDetected(Location location) {
        boolean isTransition = false;
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        DrvLocation lastTripEndGeofenceLocation = AppController.getInstance().getStore().getStorage().getLastTripLocation();
        // Without a last trip location the check flags it as missing and returns false before
        // touching the sample window.
        if(lastTripEndGeofenceLocation == null) {
            AppController.getInstance().getStore().getStorage().setTripEndLocationMissing(true);
            return isTransition;
        }
        LatLng lastTripEndGeofenceLocationLatLng = lastTripEndGeofenceLocation.toLatLng();
        List<LatLng> recentLocations = AppController.getInstance().getStore().getStorage().getPollLocations();
        // A sliding window: append the newest, drop the oldest while past sampleCount, then
        // persist.
        recentLocations.add(latLng);
        // Example: with sampleCount 15 and 15 stored points, adding one gives 16 and the oldest is
        // dropped.
        while (recentLocations.size() > sampleCount) {
            recentLocations.remove(0);
        }
        if (pollIntervalMs > 120000) {
        }
        AppController.getInstance().getStore().getStorage().setPollLocations(recentLocations);
        // The current point must be more than moveThreshold from the last trip location before the
        // window is examined.
        if (lastTripEndGeofenceLocationLatLng != null && DeviceUtils.distanceMeters(latLng, lastTripEndGeofenceLocationLatLng) > moveThreshold) {
            // a transition when all recent samples lie within the cluster radius of each other
            if (recentLocations.size() == sampleCount) {
                // The window must be full; every ordered pair is compared, and the labelled break
                // stops at the first pair further apart than clusterRadius.
                isTransition = true;
                samples: for (int i = 0; i < recentLocations.size(); i++) {
                    LatLng ll = recentLocations.get(i);
                    for (int j = 0; j < recentLocations.size(); j++) {
                        if (j != i) {
                            LatLng ll2 = recentLocations.get(j);
                            if (DeviceUtils.distanceMeters(ll, ll2) > clusterRadius) {
                                isTransition = false;
                                break samples;
                            }
                        }
                    }
                }
                if (isTransition) {
                    EventLogger.getInstance().logEvent(EventLogger.EventType.polling_end_geo_upd, lastTripEndGeofenceLocationLatLng.latitude + "," + lastTripEndGeofenceLocationLatLng.longitude + "-" + latLng.latitude + "," + latLng.longitude);
                }

            }
        }
        return isTransition;
    }

    private void updateDisplayState() {
        boolean display = DeviceUtils.isScreenOn2(getContext());
        // The display event is logged only when storage reports that the screen state changed.
        boolean changed = AppController.getInstance().getStore().getStorage().updateScreenState(display);
        if(changed) {
            EventLogger.getInstance().logEvent(EventLogger.EventType.display_state_changed, (display ? "1" : "0"));
        }
    }

    private void scheduleNextPoll() {
        AppController.getInstance().getStore().getStorage().setPollTime(System.currentTimeMillis());
        scheduleNextAlarm();
        scheduleWakeAlarm();
        stopSelfService();
    }

    private void scheduleNextAlarm() {
        // Type 2 is ELAPSED_REALTIME_WAKEUP; the due time is stored in wall-clock ms so
        // rescheduleOrExecute can tell an early launch.
        BasicPeriodicPolicy.scheduleAlarm(2, pollIntervalMs, "com.pririvia.dt.LaunchService", getContext());
        AppController.getInstance().getStore().getStorage().setPollAlarmTime(System.currentTimeMillis()+pollIntervalMs);
    }

    private void scheduleWakeAlarm() {
        // Type 3 is ELAPSED_REALTIME, which does not wake the device; this backup fires
        // wakeIntervalMs after now.
        scheduleAlarm(3, wakeIntervalMs, "com.pririvia.dt.LaunchService2", getContext());
    }

    public static final Parcelable.Creator<MonotonicPeriodicPolicy> CREATOR = new MonotonicPeriodicPolicyCreator();
}
