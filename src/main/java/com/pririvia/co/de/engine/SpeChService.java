/*
 * Runs a time-limited GPS speed check that decides whether a drive has begun. A start intent,
 * normally sent by startWithAction under a partial wake lock, creates a TripRecord and session
 * tags, pauses SessionState and tests the preconditions. If they pass, GPS updates are requested,
 * and a timeout plus a one-minute GPS check are posted on the main-thread Handler.
 * onLocationChanged feeds each speed into SpeedTracker and then ends the check as a trip, extends
 * the deadline while the device moves fast away from home, or stops on low battery. Each stop in
 * this class goes through stopSelf, and onDestroy undoes registrations, resumes SessionState,
 * releases the wake lock and finishes the record.
 */
package com.pririvia.co.de.engine;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;

import com.pririvia.app.AppController;
import com.pririvia.app.SessionState;
import com.pririvia.co.DeviceUtils;
import com.pririvia.co.act.FalseAlarmDetector;
import com.pririvia.co.trip.SpeedTracker;
import com.pririvia.sdk.SDKConfig;
import com.pririvia.v3.model.DrvLocation;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Acts as its own LocationListener and GpsStatus.Listener, so stopLocationUpdates removes this
 * instance from both.
 */
public class SpeChService extends Service implements LocationListener, GpsStatus.Listener {
    public static final String className = SpeChService.class.getCanonicalName();
    private static PowerManager.WakeLock wakeLock = null; // keeps the CPU running while the service works
    private Handler handler;
    private BroadcastReceiver localReceiver; // Local receiver of our broadcast
    BroadcastReceiver gpsStateReceiver = null; // Receiver of the system GPS broadcasts
    private boolean tracking; // true while a speed check is running

    // Tracking information
    private LatLng homeLatLng; // current coordinates of home
    TripRecord tripLog; // record of the data collected during one check
    /**
     * Read from the start intent and forwarded unchanged in the trip-start broadcast.
     */
    private boolean manualStart;

    /**
     * Speed of the first location in km/h, or -1 when that location has no speed.
     */
    private int speedKmh;
    private LatLng startLatLng;
    private long firstFixTime;
    long checkStartTime; // time when the pick up was started
    long deadline; // time when the check times out
    private long startTime;

    /**
     * Set when GPS becomes fixed; clearing it through setTripActive also clears gpsFixed.
     */
    boolean tripActive = false;
    boolean gpsFixed = false; // true when gps fix is confirmed
    private long lastGpsCheckTime = 0; // time when GPS checks were started last time
    public LocationManager locationManager = null;
    int updateCount = 0;
    int satelliteCount = 0;
    int fixedSatelliteCount = 0;
    /**
     * Held for all of onStartCommand and onDestroy, so a start and a teardown never interleave.
     */
    final Object serviceLock = new Object();
    /**
     * Guards only the satellite counters written by refreshSatellites and resetSatellites.
     */
    private Object stateLock = new Object();

    /**
     * Posted 60 s after scheduleChecks; both runnables are given this service.
     */
    private Runnable gpsCheckRunnable = new ServiceRunnable(this); // runnable for gps check
    private Runnable timeoutRunnable = new SpeChTimeoutTask(this); // timeout stopper for GPS check
    private void placeholder() {}

    void resetSatellites() {
        synchronized (stateLock) {
            this.satelliteCount = 0;
            this.fixedSatelliteCount = 0;
        }
    }

    void setSatelliteCount(int satelliteCount) {
        synchronized (stateLock) {
            this.satelliteCount = satelliteCount;
        }
    }

    void setFixedSatelliteCount(int fixedSatelliteCount) {
        synchronized (stateLock) {
            this.fixedSatelliteCount = fixedSatelliteCount;
        }
    }

    /**
     * Only a change from not fixed to fixed restarts the timeout. scheduleTimeout grants up to 120
     * s, capped at 300 s after checkStartTime, and deadline follows that value. The event is
     * recorded only when more than 30 s were granted. It writes to tripLog, so it expects
     * onStartCommand to have created it.
     */
    public void setGpsFixed(boolean gpsFixed) {
        if (gpsFixed && !this.gpsFixed) {
            long timeout = scheduleTimeout();
            deadline = System.currentTimeMillis() + timeout;
            if (timeout / 1000 > 30) {
                tripLog.appendEvent("become_not_fixed");
            }
        }
        this.gpsFixed = gpsFixed;
        if (this.gpsFixed) {
            tripActive = true;
        }
    }

    public void setTripActive(boolean tripActive) {
        this.tripActive = tripActive;
        if (!this.tripActive) {
            gpsFixed = false;
        }
    }

    // Sleep mode preventing method
    private synchronized static PowerManager.WakeLock getWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager mgr = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, SpeChService.class.getCanonicalName());
            wakeLock.setReferenceCounted(false);
        }
        return wakeLock;
    }

    // Service starter from other piece of code with some action
    public static void startWithAction(String action, Bundle bundle, Context context) {
        // Does nothing when speed detection is off in SDKConfig, so no wake lock is taken either.
        if (SDKConfig.getInstance().isDetectSpeed()) {
            Intent intent = new Intent(context, SpeChService.class);
            intent.setAction(action);
            if (bundle != null) intent.putExtras(bundle);
            startServiceWithWakeLock(context, intent);
        }
    }

    // Service starter with wakelock to prevent pause in service execution
    private static void startServiceWithWakeLock(Context context, Intent intent) {
        // Acquired before startService so the CPU stays awake until onStartCommand runs; onDestroy
        // releases it.
        PowerManager.WakeLock wakeLock = getWakeLock(context.getApplicationContext());
        wakeLock.acquire();
        context.startService(intent);
    }

    /**
     * Tags from every start during one check, sorted and without duplicates; the set is created
     * only when a new check begins.
     */
    SortedSet<String> sessionTags;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (serviceLock) {
            // Read on every start, including those that arrive while a check runs, so their tags
            // are merged into the current session.
            String tdgTriggeredIds = intent.getStringExtra("com.pririvia.dt.TDGTrTriggeredIds");

            // Only the first start begins a check; later starts until onDestroy only add tags.
            if (!tracking) {
                EventLogger.getInstance().logEvent(EventLogger.EventType.speed_start, "");
                tracking = true;

                tripLog = new TripRecord();
                if (tdgTriggeredIds != null) {
                    tripLog.startReason = "transition_exit";
                } else {
                    tripLog.startReason = "ui_or_post_trip";
                }

                sessionTags = Collections.synchronizedSortedSet(new TreeSet<String>());
                addSessionTags(tdgTriggeredIds);
                // SessionState is paused here and resumed in onDestroy.
                SessionState.getInstance().pause();
                startTime = System.currentTimeMillis();
                checkStartTime = System.currentTimeMillis();

                // keep the CPU awake while checking
                PowerManager.WakeLock mediumPriorityWakeLock = getWakeLock(this.getApplicationContext());
                // Acquires again when the lock is not held or the intent is a redelivery; with no
                // reference counting, a repeated acquire still needs only one release.
                if (!mediumPriorityWakeLock.isHeld() || (flags & START_FLAG_REDELIVERY) != 0) {
                    mediumPriorityWakeLock.acquire();
                }
                checkStartConditions(intent);
            } else {
                addSessionTags(tdgTriggeredIds);
            }
            // do not recreate the service after it is killed
            return Service.START_NOT_STICKY;
        }
    }

    private void addSessionTags(String tdgTriggeredIds) {
        if (tdgTriggeredIds != null) {
            // For example, a:b:a becomes a and b in the set.
            String[] tags = tdgTriggeredIds.split(":");
            sessionTags.addAll(Arrays.asList(tags));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Checks if it's all right to start doing GPS measures
     *
     * @param intent intent launch by service start
     */
    void checkStartConditions(Intent intent) {
        try {
            // Check num 1: is it allowed in settings to perform detection at all?
            if (!AppController.getInstance().getStore().getNotifier().isActive(getApplicationContext())) {
                EventLogger.getInstance().logEvent(EventLogger.EventType.speed_stop_checking, "susp");

                tripLog.endReason = "detection_off";
                stopSelf();
            } else if (SessionState.getInstance().isTracking()) {
                EventLogger.getInstance().logEvent(EventLogger.EventType.speed_stop_checking, "intr");

                tripLog.endReason = "in_trip";
                stopSelf();
            } else if (!DeviceUtils.isBatteryOk(getApplicationContext())) {
                // Low battery is also stored as a mode before stopping.
                AppController.getInstance().getStore().getStorage().setLowBatteryMode(true);
                EventLogger.getInstance().logEvent(EventLogger.EventType.speed_stop_checking, "start,low bat");
                tripLog.endReason = "low_battery";
                stopSelf();
            } else if (intent == null || intent.getAction() == null) {
                EventLogger.getInstance().logEvent(EventLogger.EventType.speed_stop_checking, "int null");

                tripLog.endReason = "null_intent";
                stopSelf();
            } else {
                String action = intent.getAction();
                if (action != null) {

                    // False-alarm detection starts for any non-null action, while GPS tracking
                    // starts only for the two actions below.
                    FalseAlarmDetector.startDetection(this);

                    // start GPS for a location or bluetooth trigger
                    if (action.contains("startgps")) {
                        EventLogger.getInstance().logEvent(EventLogger.EventType.speed_start, "reason:loc");
                        startTracking(1);
                    } else if (action.equals("st_by_bt")) {
                        EventLogger.getInstance().logEvent(EventLogger.EventType.speed_start, "reason:BT connected");
                        startTracking(2);
                    }

                    manualStart = intent.getBooleanExtra("u_m_std", false);

                    // Home is the stored last trip end; when none is stored, onLocationChanged
                    // uses the first fix instead.
                    DrvLocation lastTripEnd = AppController.getInstance().getStore().getStorage().getLastTripLocation();
                    homeLatLng = lastTripEnd != null ? lastTripEnd.toLatLng() : null;

                    placeholder();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the listener and pending callbacks before registering and scheduling again, so
     * repeated starts never leave two timeouts or two listeners.
     */
    private void startTracking(int scheduleTimeoutRatio) {
        // this 2 lines of code reset everything to have fresh run
        stopLocationUpdates();
        requestGpsUpdates();
        cancelChecks();

        scheduleChecks(scheduleTimeoutRatio);
    }

    // registers the receivers
    @Override
    public void onCreate() {
        super.onCreate();
        // The Handler is created here on the main thread, so the timeout and GPS-check runnables
        // run there.
        handler = new Handler();

        updateCount = 0;

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Local receiver for the trigger broadcasts
        localReceiver = new SpeChTriggerReceiver(this);
        // Receivers are registered once per service instance, before the first onStartCommand, and
        // unregistered in onDestroy.
        IntentFilter localFilter = new IntentFilter("ge_en_tr");
        localFilter.addAction("u_m_s_s_d");
        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver,
                localFilter);

        // Registration of mobile phone LocationManager status changes receiver
        if (gpsStateReceiver == null) {
            gpsStateReceiver = new GpsStateReceiver(this);
        }
        // Fixing GPS ON, OFF and fix ON
        IntentFilter systemFilters = new IntentFilter();
        systemFilters.addAction("android.location.GPS_ENABLED_CHANGE");
        systemFilters.addAction("android.location.GPS_FIX_CHANGE");
        registerReceiver(gpsStateReceiver, systemFilters);
    }

    // unregisters the receivers and finishes the record
    @Override
    public void onDestroy() {
        // Callbacks and receivers are removed first, so no timeout or fix event runs against the
        // finished record. endTime must be set before finish, because finish derives
        // durationSeconds from it.
        synchronized (serviceLock) {

            // disable again false alarm detector
            FalseAlarmDetector.stopDetection(getApplicationContext());

            handler.removeCallbacks(gpsCheckRunnable);
            handler.removeCallbacks(timeoutRunnable);

            if (localReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
                localReceiver = null;
            }

            if (gpsStateReceiver != null) {
                unregisterReceiver(gpsStateReceiver);
                gpsStateReceiver = null;
            }
            SessionState.getInstance().resume();
            tracking = false;

            tripLog.endTime = System.currentTimeMillis();
            // release the wakelock
            PowerManager.WakeLock mediumPriorityWakeLock = getWakeLock(this.getApplicationContext());
            if (mediumPriorityWakeLock.isHeld()) {
                mediumPriorityWakeLock.release();
            }
            tripLog.finish();
            super.onDestroy();
        }
    }

    /**
     * Schedules the timeout after sessionAge periods of two minutes and the GPS check after one minute.
     *
     * @param sessionAge
     */
    private void scheduleChecks(int sessionAge) {
        // deadline mirrors the posted timeout, for example 240000 ms for ratio 2;
        // onLocationChanged reads it to decide whether to prolong the check.
        deadline = System.currentTimeMillis() + 120000 * sessionAge;

        handler.postDelayed(timeoutRunnable, 120000 * sessionAge);
        handler.postDelayed(gpsCheckRunnable, 60000);
    }

    /**
     * Cancels the scheduled timeout and GPS check
     */
    final void cancelChecks() {
        handler.removeCallbacks(timeoutRunnable);
        handler.removeCallbacks(gpsCheckRunnable);
    }

    Location lastLocation;

    @Override
    public void onLocationChanged(Location location) {
        try {
            updateCount++;
            // --- 1 --- if any GPS data available we perform some check
            boolean stop = false;
            if (location != null) {
                // sets the start coordinates on the first location
                if (startLatLng == null) {
                    firstFixTime = System.currentTimeMillis();
                    startLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                    // with no stored trip end the check measures from where it started
                    if (homeLatLng == null) {
                        homeLatLng = startLatLng;
                    }

                    if (location.hasSpeed()) {
                        // getSpeed is in m/s, and /1000*3600 gives km/h, so 10 m/s becomes 36.
                        speedKmh = (int) (location.getSpeed() / 1000f * 3600f);
                    } else {
                        speedKmh = -1;
                    }
                    // distance between the user location and home
                    double dist = DeviceUtils.distanceMeters(new LatLng(location.getLatitude(), location.getLongitude()), homeLatLng);
                    EventLogger.getInstance().logEvent(EventLogger.EventType.speed_start_dist, dist + "");
                    tripLog.startDistance = (int) dist;
                }
                lastLocation = location;

                long elapsedSeconds = (long) ((System.currentTimeMillis() - lastGpsCheckTime) / 1000.0F);
                if (location.hasSpeed()) {
                    speedSamples++;
                    int kmh = (int) (location.getSpeed() / 1000f * 3600f);
                    speedTracker.addSample(kmh);
                    // The test is strictly above 20 km/h: 5.6 m/s is 20.16 km/h, truncated to 20,
                    // and is not counted.
                    if (kmh > 20) {
                        fastSamples++;
                    }
                }
                tripLog.movingSampleCount = speedSamples;
                if (updateCount < 2) {
                }

                // Only this count decides a trip. At 10 or more, location updates stop and the
                // check ends below with endReason trip.
                int fast30 = speedTracker.evaluate(30, 20);
                speedTracker.evaluate(300, 15);
                if (fast30 >= 10) {
                    stopLocationUpdates();

                    stop = true;
                    // On low battery the location goes to GManipulator instead of announcing the
                    // trip; both branches still end the check.
                    if (!DeviceUtils.isBatteryOk(getApplicationContext())) {
                        sendLocationUpdate(location);
                        EventLogger.getInstance().logEvent(EventLogger.EventType.speed_stop_checking, "has sp,low bat");

                    } else {
                        Intent intent = new Intent("com.pririvia.dt.TStD");
                        intent.putExtra("u_m_std", manualStart);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    }
                }
                // Prolonging needs more than 2000 m from home, under 90 s left and a current
                // window under 5 minutes. If the check started at t0 with a 120 s timeout, an
                // update at t0+60 s moves the deadline to t0+180 s; scheduleTimeout caps later
                // extensions at t0+300 s.
                if (speedTracker.isSustained(20)) {
                    double distance = DeviceUtils.distanceMeters(new LatLng(location.getLatitude(), location.getLongitude()), homeLatLng);
                    long remainTime = deadline - System.currentTimeMillis();
                    if (distance > 2000 && remainTime < 90 * 1000 && deadline - checkStartTime < 5 * 60 * 1000) {
                        if (DeviceUtils.isBatteryOk(getApplicationContext())) {
                            tripLog.appendEvent("spd_sequence");
                            deadline = scheduleTimeout() + System.currentTimeMillis();
                            EventLogger.getInstance().logEvent(EventLogger.EventType.speed_prolong_seq, "");

                        } else {
                            stopLocationUpdates();
                            cancelChecks();
                            sendLocationUpdate(location);
                            EventLogger.getInstance().logEvent(EventLogger.EventType.speed_stop_checking, "low bat");

                            tripLog.endReason = "prolong_battery";
                            stopSelf();
                            // Returns so the stop block below cannot overwrite endReason with trip
                            // when fast30 was also reached.
                            return;
                        }
                    }
                }
            }
            // Ends the check as a trip, cancelling the timeout and GPS check so neither fires
            // after stopSelf.
            if (stop) {
                EventLogger.getInstance().logEvent(EventLogger.EventType.speed_stop_trip_started);
                stopLocationUpdates();
                cancelChecks();

                tripLog.endReason = "trip";
                stopSelf();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the fix as a LatLng with type 2 to GManipulator; a null location sends nothing.
     */
    void sendLocationUpdate(Location location) {
        if (location != null) {
            Bundle extras = new Bundle();
            extras.putParcelable("com.pririvia.core.dt.GM.EXTRA_LO_KEY", new LatLng(location.getLatitude(), location.getLongitude()));
            extras.putInt("com.pririvia.core.dt.GM.EXTRA_TYPE_KEY", 2);
            GManipulator.startAction("com.pririvia.core.dt.GM.UP_BY_T", extras, getApplicationContext());
        }
    }

    /**
     * Replaces any pending timeout with one ending at most 300 s after checkStartTime. If the
     * check started 240 s ago, 240 + 120 = 360 exceeds 300, so the timeout is 300 - 240 = 60 s;
     * before 180 s it is the full 120 s. The delay is returned so callers can set deadline.
     */
    final long scheduleTimeout() {
        handler.removeCallbacks(timeoutRunnable);
        long timeout = 120 * 1000;
        if (System.currentTimeMillis() + 120 * 1000 - checkStartTime > 300 * 1000) {
            timeout = checkStartTime + 300 * 1000 - System.currentTimeMillis();
        }
        handler.postDelayed(timeoutRunnable, timeout);
        return timeout;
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

    @Override
    public void onGpsStatusChanged(int event) {
        switch (event) {
            case GpsStatus.GPS_EVENT_STOPPED:
                long startTime = System.currentTimeMillis();
                DateFormat.format("MM-dd-yyyy,kk:mm:ss", new Date(startTime)).toString();
                break;
            // Only satellite status events update shared state, through refreshSatellites.
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                refreshSatellites();
                break;
            case GpsStatus.GPS_EVENT_STARTED:
                startTime = System.currentTimeMillis();
                DateFormat.format("MM-dd-yyyy,kk:mm:ss", new Date(startTime)).toString();
                break;
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                GpsStatus gpsStatus = locationManager.getGpsStatus(null);
                if (gpsStatus != null) {
                    long timeToFixFirst = gpsStatus.getTimeToFirstFix();
                    timeToFixFirst /= 1000;
                }
                break;
        }

    }

    // counts the visible satellites and those used in the fix
    public void refreshSatellites() {
        try {
            if (locationManager != null) {
                GpsStatus gpsStatus = locationManager.getGpsStatus(null);
                if (gpsStatus != null) {
                    Iterable<GpsSatellite> iterableSatellites = gpsStatus.getSatellites();
                    Iterator<GpsSatellite> iterator = iterableSatellites.iterator();
                    int counter = 0;
                    int usedInFixCounter = 0;
                    // Every reported satellite counts toward the first total; only non-null
                    // satellites used in the fix count toward the second.
                    while (iterator.hasNext()) {
                        counter++;
                        GpsSatellite next = iterator.next();
                        if (next != null && next.usedInFix()) {
                            usedInFixCounter++;
                        }
                    }
                    setSatelliteCount(counter);
                    setFixedSatelliteCount(usedInFixCounter);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopLocationUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            // GpsStatus listeners are not supported after Android 11 (R).
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) locationManager.removeGpsStatusListener(this);
        }
    }

    /**
     * Updates that carried a speed over the service's lifetime; requestGpsUpdates does not reset
     * this count, and it is copied into tripLog.movingSampleCount.
     */
    int speedSamples;

    /**
     * Updates above 20 km/h; the stop decision uses speedTracker instead.
     */
    int fastSamples;

    SpeedTracker speedTracker = new SpeedTracker();

    /**
     * Restarts the measurement window. lastGpsCheckTime and speedTracker are reset even when GPS
     * is off, but the listener is registered only while the GPS provider is enabled. With minTime
     * and minDistance 0, every fix is delivered.
     */
    public void requestGpsUpdates() {
        lastGpsCheckTime = System.currentTimeMillis();
        speedTracker.reset();
        if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            resetSatellites();
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) locationManager.addGpsStatusListener(this);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        }
    }

    /**
     * One record per check: created in onStartCommand, filled in by the service, and turned into a
     * comma-separated line when onDestroy calls finish.
     */
    static class TripRecord {
        String startReason; // reason the GPS pick up was started
        String endReason; // reason the GPS pick up was finished
        int startDistance; // distance from the first location to home
        long durationSeconds; // time the service is running measured in seconds
        int configValue;

        long startTime; // timestamp when GPS Pick Up started
        long endTime; // timestamp when GPS Pick Up finished

        String startTimeText;
        String endTimeText;
        int movingSampleCount;

        String lastEvent;

        String extra;

        public TripRecord() {
            // Config value and start time are captured at construction, which happens when a check
            // begins.
            configValue = SDKConfig.getInstance().getTripType();
            startTime = System.currentTimeMillis();
            startTimeText = timeFormat.format(startTime);
        }

        void appendEvent(String event) {
            // Keeps only the latest event, prefixed with its time, so an earlier event is
            // overwritten.
            lastEvent = timeFormat.format(System.currentTimeMillis())+"-"+ event;
        }

        void finish() {
            // Integer division truncates, so 61500 ms gives 61 s.
            durationSeconds = (endTime - startTime) / 1000;
            endTimeText = timeFormat.format(endTime);
            save(toRecordLine());
        }

        private String toRecordLine() {
            // Twelve fields in fixed order; strings that were never set are written as null.
            StringBuilder sb = new StringBuilder();
            sb.append(configValue).append(",");
            sb.append(startTime).append(",");
            sb.append(endTime).append(",");
            sb.append(startTimeText).append(",");
            sb.append(endTimeText).append(",");
            sb.append(durationSeconds).append(",");
            sb.append(startDistance).append(",");
            sb.append(movingSampleCount).append(",");
            sb.append(startReason).append(",");
            sb.append(endReason).append(",");
            sb.append(lastEvent).append(",");
            sb.append(extra);
            return sb.toString();
        }

        private synchronized void save(String message) {
        }

        /**
         * Time first, then day and month, with no year.
         */
        private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss dd.MM");
    }
}
