/*
 * Records a driving trip from GPS, accelerometer and gyroscope input and turns it into scored
 * events and a summary. startTrip and initTrip build three sample buffers with scoring-config
 * thresholds, register sensor listeners on their own handler threads and request GPS fixes. Each
 * fix passes through onLocationUpdate into handleGpsFix, which leaves acceleration, brake, turn
 * and speeding candidates in static fields, each group behind its own lock. The sensor threads
 * confirm those candidates against the accelerometer and gyroscope buffers and post report tasks
 * to the main handler. buildTripData condenses the buffers into a TripSession, and endTrip
 * releases sensors, threads, receivers and the wake lock.
 */
package com.pririvia.co.trip;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.pririvia.app.AppController;
import com.pririvia.app.DeviceUtils;
import com.pririvia.app.PubTransUpdateService;
import com.pririvia.app.SessionState;
import com.pririvia.app.config.ScoringConfig;
import com.pririvia.co.act.ActivityTracker;
import com.pririvia.co.act.WaDetector;
import com.pririvia.co.common.InfoCollector;
import com.pririvia.co.common.rese.drvpass.DrvPassCollector;
import com.pririvia.co.de.engine.DirectionsTask;
import com.pririvia.co.de.engine.EventLogger;
import com.pririvia.co.de.engine.GManipulator;
import com.pririvia.co.de.engine.GeoCircles;
import com.pririvia.co.de.eng.periodic.PeriodicPolicyHolder;
import com.pririvia.co.re.gps.AccelBuffer;
import com.pririvia.co.re.gps.GpsTracker;
import com.pririvia.co.re.gps.GyroBuffer;
import com.pririvia.hf.HfSensorsService;
import com.pririvia.sensor.highfreq.extra.DrivingStateDetector;
import com.pririvia.feed.SensorFeeder;
import com.pririvia.io.network.NetworkUtils;
import com.pririvia.io.network.light.request.HttpUtils;
import com.pririvia.io.storage.BTDeviceData;
import com.pririvia.io.storage.BasicBtDeviceInfo;
import com.pririvia.io.storage.BtStatisticCollector;
import com.pririvia.io.storage.FileStorage;
import com.pririvia.sdk.SDKConfig;
import com.pririvia.sdk.resources.RemoteConfig;
import com.pririvia.v3.model.BaseTripData;
import com.pririvia.v3.model.DrvLocation;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/** Service that keeps the trip alive and manages trip lifecycle. */
public class TripRecorderService extends Service implements DirectionsTask.DirectionsCallback {
    public static final String CLASS_NAME = TripRecorderService.class.getCanonicalName();

    // Acceleration event state.
    private static long accelFlag = 0L;
    /**
     * Candidate acceleration time taken from the GPS buffer in handleGpsFix and consumed by
     * checkAccelEvent on the accelerometer thread; 0 means no candidate is waiting. These event
     * fields are static, and nothing in this class resets them at trip start, so values from an
     * earlier trip stay until they are overwritten.
     */
    private static long pendingAccelTs = 0L;
    /**
     * Peak time of an acceleration that the accelerometer confirmed, written by checkAccelEvent
     * and consumed by checkGyroAngle with sensor type 1 on the gyroscope thread. It is guarded by
     * accelCheckLock rather than accelLock.
     */
    private static long pendingAccelCheckTs = 0L;
    /**
     * Location snapshot of the GPS fix that raised the acceleration candidate. accelTs is the
     * fix's arrival time relative to trip start (syncTsMs), so the report in onGyroSample adds
     * tripStartMs back to get wall-clock time.
     */
    private static long accelTs = 0L;
    private static float accelSpeed = 0.0F;
    private static float accelBearing = 0.0F;
    private static double accelLat = 0.0;
    private static double accelLon = 0.0;
    private static double accelAlt = 0.0;
    private static int accelType = 0;
    private static float accelValue = 0.0F;

    // Brake event state.
    private static long brakeFlag = 0L;
    /**
     * Candidate brake time from the GPS buffer, consumed once by checkBrakeEvent; it follows the
     * same handoff as pendingAccelTs.
     */
    private static long pendingBrakeTs = 0L;
    /**
     * Peak time of an accelerometer-confirmed brake, consumed by checkGyroAngle with sensor type 0
     * for the 3-second gyroscope check.
     */
    private static long pendingBrakeCheckTs = 0L;
    /**
     * Brake snapshot taken at the GPS fix that raised the brake candidate; brakeTs is relative to
     * trip start like accelTs.
     */
    private static long brakeTs = 0L;
    private static float brakeSpeed = 0.0F;
    private static float brakeBearing = 0.0F;
    private static double brakeLat = 0.0;
    private static double brakeLon = 0.0;
    private static float brakeAlt = 0.0F;
    private static int brakeType = 0;
    private static float brakeValue = 0.0F;

    // Turn event state.
    private static long turnFlag = 0L;
    /**
     * GPS turn window written by setTurnRange in handleGpsFix and read through takeTurnRange,
     * which packs both bounds into one long and clears them.
     */
    private static long turnStartTs = 0L;
    private static long turnEndTs = 0L;
    /**
     * Turn snapshot; turnTs is the GPS buffer's turn delivery time relative to trip start, not the
     * arrival time of the fix.
     */
    private static long turnTs = 0L;
    private static float turnSpeed = 0.0F;
    private static float turnBearing = 0.0F;
    private static double turnLat = 0.0;
    private static double turnLon = 0.0;
    private static float turnAlt = 0.0F;
    private static int turnType = 0;
    private static float turnValue = 0.0F;
    /**
     * Largest gyroscope delta angle found inside the GPS turn window by checkTurnEvent.
     */
    private static float turnAngle = 0.0F;

    // GPS turn event state.
    private static long gpsTurnFlag = 0L;
    /**
     * Copy of the turn snapshot written in the same handleGpsFix step; reportGpsTurnEvent files
     * such values as event kind 5.
     */
    private static long gpsTurnTs = 0L;
    private static float gpsTurnSpeed = 0.0F;
    private static float gpsTurnBearing = 0.0F;
    private static double gpsTurnLat = 0.0;
    private static double gpsTurnLon = 0.0;
    private static float gpsTurnAlt = 0.0F;
    private static int gpsTurnType = 0;

    // Speeding event state.
    private static long speedingFlag = 0L;
    /**
     * Speeding run data written by setSpeedingData when the GPS buffer reports the end of a
     * high-speed run. speedingSpeed holds the run's start speed and speedingPercent its maximum
     * speed.
     */
    private static long speedingEndTs = 0L;
    private static float speedingSpeed = 0.0F;
    private static float speedingPercent = 0.0F;
    private static long speedingStartTs = 0L;
    private static double speedingStartLat = 0.0;
    private static double speedingStartLon = 0.0;
    private static double speedingEndLat = 0.0;
    private static double speedingEndLon = 0.0;
    /**
     * 1, 2 or 3, derived in handleGpsFix from the run maximum.
     */
    private static int speedingLevel = 0;

    /**
     * Handler on the "end" thread made by scheduleEndTrip; its TripStopChecker runs there, and
     * endTrip quits the thread.
     */
    Handler endHandler;
    /**
     * Handler on the "rep" thread; each start_reporting_data intent replaces it.
     */
    Handler reportHandler;
    /**
     * Created in startTrip on the thread that runs onStartCommand, which for a service is the main
     * thread. Event report tasks from the sensor threads are posted here, and stopTripComponents
     * drops any still queued.
     */
    private Handler mainHandler;
    /**
     * Handler on the "btScan" thread created by initBtScan; stopBtScan clears its queue and quits
     * it.
     */
    private Handler btScanHandler;
    /**
     * Wall-clock time at which scheduleEndTrip ran.
     */
    long tripEndWallMs;
    private LatLng lastLatLng;
    /**
     * Directions result stored by onResult; once it is set, onLocationUpdate and
     * requestLocationRoute stop asking for more.
     */
    DirectionsTask.DirectionsResult activeLocationRequest;
    /**
     * Wall-clock start of the trip. Buffer and event timestamps are kept relative to it, and
     * reports add it back.
     */
    long tripStartMs;
    /**
     * Speed of the latest fix in mph, or raw speed in qool mode; broadcastTripUpdate reports it
     * only while lastSpeedTime is under 5 seconds old.
     */
    private float lastSpeed;
    private long lastSpeedTime;
    private SensorEventListener gyroListener;
    private SensorEventListener accelListener;
    private LocationListener locationListener;
    private Handler accelHandler;
    private Handler gyroHandler;
    /**
     * Uptime at trip start; the first accelerometer and gyroscope samples measure their base time
     * from it.
     */
    private long tripStartUptimeMs;
    /**
     * Sensor timestamp in nanoseconds of the last accelerometer sample that passed the rate
     * filter.
     */
    private long lastAccelSampleNs;
    /**
     * Trip-relative time in ms of the first accelerometer sample; later samples are placed at this
     * base plus their sensor-clock offset.
     */
    private long accelBaseTimeMs;
    private long gyroBaseTimeMs;
    /**
     * Set in initTrip when more than 4 MiB of storage is free and the extra buffer size is
     * configured; only then does onLocationUpdate feed extraAccelFilter.
     */
    boolean extraFilterActive;
    DrivingStateDetector extraAccelFilter;
    Handler extraHandler;
    private BroadcastReceiver screenReceiver;
    /**
     * Synthetic sample provider used only in simulated mode.
     */
    SensorSource sensorSource;
    /**
     * Sensor timestamp of the first accelerometer sample; it is written only once, so every later
     * offset is measured from it.
     */
    private long lastAccelNs;
    /**
     * Sensor timestamp of the first gyroscope sample, also written only once and used as the
     * origin for gyroscope offsets.
     */
    private long lastGyroNs;

    // Active sensor data for the trip.
    AccelBuffer accelData;
    GyroBuffer gyroData;
    GpsTracker gpsData;

    private ScoringConfig scoringConfig;
    ActivityTracker activityDetector;
    /**
     * Counts fixes above 20 km/h; resumeActivityDetection resets it when a walking session starts.
     */
    int fastEvents;
    /**
     * Counts fast fixes (above 20 km/h) that arrive within 3 seconds of the previous fast fix. Any
     * slow fix, or a fast fix after a longer gap, resets it to 0.
     */
    private int slowSpeedCount;
    /**
     * Wall-clock time of the latest fast fix from the second consecutive one onward.
     */
    long fastSinceMs;
    long lastFastMs;
    private boolean useSensorSource;
    boolean replayMode;
    /**
     * Bluetooth devices seen during the trip; buildTripData hands the map to the session.
     */
    ConcurrentHashMap<String, FoundDeviceData> foundDevices;
    private BroadcastReceiver btScanReceiver;
    private FlightDetector flightDetector;
    /**
     * Wall-clock time of the last scan request. It starts at 0, so the first eligible fast fix
     * scans at once.
     */
    private long lastBtScanMs;
    /**
     * initTrip sets this to false, and maybeStartBtScan posts scans only while it is true.
     */
    private boolean btScanEnabled;
    boolean ignoreBatteryFlag;
    /**
     * Created only when raw data is enabled. Raw-data marks are set only inside debugLog != null
     * checks, so no raw segments are saved without it.
     */
    TripDebugLog debugLog;
    SensorFeeder driveSimulator;
    private SensorFeeder.SensorListener simulatorListener;
    public TripDataSink tripDataSink;
    private LocationManager locationManager;
    BtStatisticCollector btStatistics;
    Location lastLocation;
    private SensorManager sensorManager;
    /**
     * Holds milliseconds: the minimum gap between accepted accelerometer samples. With the default
     * 30 Hz it is (int)(1000 / 30 × 0.76) = 25.
     */
    private int sensorDelayUs;
    boolean reportingData;
    private BroadcastReceiver locationReceiver;
    /**
     * True from startTrip until endTrip; read under stateLock by startTrip and scheduleEndTrip.
     */
    boolean tripRunning;
    private boolean started = false;
    private boolean stopping = false;
    private Handler uiHandler = new Handler();
    private PowerManager.WakeLock wakeLock = null;
    private PowerManager powerManager = null;
    /**
     * Receives every confirmed event through the report methods.
     */
    TripReportBuilder sensorStats = null;
    /**
     * Records every GPS point of the trip; its point list feeds directions, route and boat checks.
     */
    public GpsTrailRecorder tripDetector = null;
    /**
     * Serializes trip start, the running check in scheduleEndTrip and trip teardown.
     */
    final Object stateLock = new Object();
    /**
     * Set by the manual stop intent.
     */
    boolean stopRequested = false;
    /**
     * Number of directions requests made; onLocationUpdate stops asking once it reaches 5.
     */
    private int locationRequestCount = 0;
    /**
     * Set while a directions task is outstanding and cleared by onResult, so requests do not
     * overlap.
     */
    private AtomicBoolean locationRequestInFlight = new AtomicBoolean(false);
    /**
     * Counts fixes whose speed lies between 20 and 300 km/h inclusive.
     */
    private long speedCountSamples = 0L;
    private long speedSumSamples = 0L;
    /**
     * Running trip distance in miles, summed from consecutive fixes and broadcast by
     * broadcastTripUpdate.
     */
    private float distanceMiles = 0.0F;
    /**
     * Reset to 2 minutes on every fix faster than 20 km/h.
     */
    long stopTimeoutMs = 120 * 1000;  // 2 minutes
    long tripPeriodMs = 30 * 1000;
    long tripPeriodCount = 4;
    /**
     * Set by the "qool" start extra: accelerometer values are stored as given, and location speed
     * and time come straight from the caller instead of being converted.
     */
    public boolean qoolMode = false;
    /**
     * Period in ms passed to the drive simulator, derived from the "fr" extra.
     */
    private long replayPeriodMs = 1000L;
    /**
     * Set by the "qool_" start extra: sensor values are replaced with SensorSource samples.
     */
    public boolean simulatedMode = false;
    /**
     * Posted on extraHandler one second after a simulated start.
     */
    private Runnable replayTask = new StopCheckTask(this);
    /**
     * Number of brake candidates that produced an accelerometer peak during this trip.
     */
    int candidateBrakeCount = 0;
    /**
     * Registered for a local broadcast in initTrip; endTrip unregisters it and sets it to null, so
     * a second endTrip skips that step.
     */
    private BroadcastReceiver stopReceiver = new BtDeviceChangeReceiver(this);
    int fastEventsCount = 0;
    int[] sensorFreqs = {15, 9, 9, 15};
    int[] gyroFreqs = {10, 30, 30, 30};
    int[] accelFreqs = {10, 3, 3, 25, 3, 3, 3, 3, 25, 3, 3, 3, 30};
    int[] speedFreqs = {10, 9, 9, 25, 9, 9, 9, 25, 30};
    int[] gpsFreqs = {10, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
            7, 10};

    // Timestamps from which raw data is saved to the debug log.
    private long gpsRawMark = 0L;
    /**
     * Each mark is raised only, never lowered, by the set methods and cleared by the matching take
     * method once that stream's own time reaches it. Each stream has its own lock because GPS,
     * accelerometer and gyroscope data arrive on different threads.
     */
    private long accRawMark = 0L;
    private long gyroRawMark = 0L;
    private final Object gpsRawLock = new Object();
    private final Object accRawLock = new Object();
    private final Object gyroRawLock = new Object();
    /**
     * accelLock guards the acceleration snapshot, its type and value, and pendingAccelTs;
     * brakeLock does the same for brake data.
     */
    private final Object accelLock = new Object();
    private final Object brakeLock = new Object();
    private final Object turnLock = new Object();
    private final Object gpsTurnLock = new Object();
    private final Object speedingLock = new Object();
    /**
     * The confirmed-peak times have their own locks, apart from the snapshot locks.
     */
    private final Object accelCheckLock = new Object();
    private final Object brakeCheckLock = new Object();

    /**
     * Runs only when screen monitoring is on, the same condition registerScreenReceiver checks,
     * and ignores any failure such as the receiver not being registered.
     */
    private void unregisterScreenReceiver() {
        if (screenReceiver != null && SDKConfig.getInstance().isMonitorScreenState()) {
            try {
                unregisterReceiver(screenReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The listeners must exist before registration, since registerSensor hands them to the sensor
     * manager. Accelerometer and gyroscope callbacks each run on their own background thread,
     * while GPS updates arrive on the looper of the calling thread.
     */
    private void initSensorsAndThreads() {
        createSensorListeners();
        accelHandler = startHandlerThread("ac");
        gyroHandler = startHandlerThread("gy");
        registerSensor(Sensor.TYPE_ACCELEROMETER, accelHandler, accelListener);
        registerSensor(Sensor.TYPE_GYROSCOPE, gyroHandler, gyroListener);
        requestGpsUpdates();
    }

    /**
     * The receiver is created once and reused; it is registered with the system, not with
     * LocalBroadcastManager, for screen on and off.
     */
    private void registerScreenReceiver() {
        if (SDKConfig.getInstance().isMonitorScreenState()) {
            if (screenReceiver == null) {
                screenReceiver = new ScreenStateReceiver(this);
            }
            IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
            registerReceiver(screenReceiver, screenStateFilter);
        }
    }

    /**
     * Listeners are unregistered before their loopers are quit, so no callback is delivered to a
     * dead thread. locationManager must already have been set by requestGpsUpdates.
     */
    private void stopLocationAndSensors() {
        locationManager.removeUpdates(locationListener);
        sensorManager.unregisterListener(accelListener);
        sensorManager.unregisterListener(gyroListener);
        quitHandler(accelHandler);
        quitHandler(gyroHandler);
    }

    /**
     * The buffers take tripStartUptimeMs and tripStartMs as offsets, so startTrip must set both
     * before this runs. The config is read once per trip, and later config changes do not reach
     * the buffers.
     */
    private void initTripData() {
        scoringConfig = AppController.getInstance().getStore().getConfig().getAlgoParams();
        gyroData = new GyroBuffer();
        accelData = new AccelBuffer();
        gpsData = new GpsTracker();

        gpsData.reset();
        gpsData.ensureInitialized();

        // GPS candidate thresholds come first: deceleration, acceleration, turn angle and leg
        // distance, high speed, maximum accepted accuracy and minimum turn speed.
        float filteredBrakeValue = scoringConfig.getBrkCandGpsThreshold();
        gpsData.setDecelThreshold(filteredBrakeValue);
        float cornerBrakeValue = scoringConfig.getAccCandGpsThreshold();
        gpsData.setAccelThreshold(cornerBrakeValue);

        float turnValue = scoringConfig.getMinAngle();
        gpsData.setTurnAngleThreshold(turnValue);
        float turnCornerValue = scoringConfig.getLegDistanceM();
        gpsData.setTurnDistanceMeters(turnCornerValue);

        float speedValue = scoringConfig.getExSpeedGpsThreshold();
        gpsData.setHighSpeedThreshold(speedValue);
        int gpsAccuracy = scoringConfig.getMaxValidGpsAccuracy();
        gpsData.setMaxAccuracyMeters(gpsAccuracy);
        int speedStartThreshold = scoringConfig.getMinSpeedForLegDistCalc();
        gpsData.setTurnMinSpeed(speedStartThreshold);
        gpsData.setExtraOffset(tripStartUptimeMs);
        gpsData.setZoneOffsetMs(tripStartMs);

        // Gyroscope angle bounds and the window length used for turn and event angle checks.
        gyroData.reset();
        float brakeValue = scoringConfig.getMinAngleDeg();
        gyroData.setLowThreshold(brakeValue);
        float turnAngleValue = scoringConfig.getMaxAngleDeg();
        gyroData.setHighThreshold(turnAngleValue);
        long timeSpan = scoringConfig.getDeltaAngleDurMsec();
        gyroData.setWindowMs(timeSpan);
        gyroData.setStartOffset((double) tripStartUptimeMs);
        gyroData.setTimeOffset((double) tripStartMs);

        // Accelerometer brake and acceleration thresholds, and the minimum time between events.
        accelData.reset();
        accelData.init();
        float brakeValue2 = scoringConfig.getBrkThresholdInG();
        float accelValue = scoringConfig.getAccThresholdInG();
        accelData.setBrakeThreshold(brakeValue2);
        accelData.setAccelThreshold(accelValue);
        long duration = scoringConfig.getMinTimeBetweenEventsMsec();
        accelData.setDuration(duration);
        accelData.setStartUptime((double) tripStartUptimeMs);
        accelData.setStartTime((double) tripStartMs);
        // Raw-data mode switches all three buffers to saving and creates the debug log that gates
        // raw segment saving.
        if (AppController.getInstance().getStore().getConfig().isRawDataEnabled()) {
            gpsData.setSaveEnabled(1);
            gyroData.setSaveEnabled(1);
            accelData.setRawDataMode(1);
            debugLog = new TripDebugLog();
        }
    }

    /**
     * Quitting the looper discards messages still queued and ends the thread; a null handler is
     * ignored.
     */
    private void quitHandler(Handler handler) {
        if (handler != null) {
            handler.getLooper().quit();
        }
    }

    /**
     * Only the GPS provider is used, with a 0 ms and 0 m minimum, so every fix is delivered. If
     * GPS is off when the trip starts, no location listener is registered for this trip.
     */
    private void requestGpsUpdates() {
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, locationListener);
        }
    }

    /**
     * The sensor manager is fetched lazily and shared by both sensor registrations.
     */
    private void registerSensor(int sensorType, Handler handler, SensorEventListener listener) {
        if (sensorManager == null) {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        }
        List<Sensor> sensors = sensorManager.getSensorList(sensorType);
        // Only the first sensor of the type is used; if there is none, nothing is registered and
        // sensorDelayUs keeps its previous value.
        Sensor mainSensor = sensors.size() == 0 ? null : sensors.get(0);
        if (mainSensor != null) {
            // Sampling period in microseconds: at the default 30 Hz, 1000 / 30 × 1000 gives 33333
            // µs.
            int sensorUs = (int) (1000f / RemoteConfig.getInt("default_sensor_freq_hz", 30, getApplicationContext()) * 1000L);
            // The filter gap is 76% of the period in ms, so a sample about 33 ms after the last
            // one passes while one 20 ms after is dropped.
            sensorDelayUs = (int) ((1000f / RemoteConfig.getInt("default_sensor_freq_hz", 30, getApplicationContext())) * 0.76f);
            sensorManager.registerListener(listener, mainSensor, sensorUs, handler);
        }
    }

    /**
     * The thread keeps running until quitHandler quits its looper; the returned handler posts to
     * that thread.
     */
    protected Handler startHandlerThread(String name) {
        HandlerThread t = new HandlerThread(name, Process.THREAD_PRIORITY_BACKGROUND);
        t.start();
        return new Handler(t.getLooper());
    }

    /**
     * The result is an independent array, so later writes to the source array cannot change a
     * stored sample.
     */
    protected float[] copyValues(float[] values) {
        float[] ret = new float[values.length];
        System.arraycopy(values, 0, ret, 0, values.length);
        return ret;
    }

    /**
     * Converts m/s² to multiples of standard gravity; 9.80665 m/s² becomes 1.0.
     */
    private float toGForce(float accelG) {
        return accelG / SensorManager.GRAVITY_EARTH;
    }

    /**
     * Converts m/s to mph; 10 m/s gives 22.37 mph.
     */
    private float toMph(float ms) {
        return 2.23694f * ms;
    }

    /**
     * Converts m/s to km/h; 10 m/s gives 36 km/h.
     */
    private float toKmh(float ms) {
        return 3.6f * ms;
    }

    /**
     * Runs on the "ac" thread. Each sample is placed on the trip timeline, thinned to the
     * configured rate, stored, and then used to check a pending acceleration and a pending brake
     * candidate. Example: the first sample arrives 5000 ms after trip start, so base = 5000; a
     * sample whose sensor time is 40,000,000 ns later lands at 5040 ms.
     */
    void onAccelSample(float[] values, long timestamp) {
        if (accelData == null) {
            return;
        }
        long effectiveTimestamp;
        if (lastAccelSampleNs == 0L) {
            // The first accelerometer sample fixes the local base time.
            accelBaseTimeMs = SystemClock.uptimeMillis() - tripStartUptimeMs;
            effectiveTimestamp = accelBaseTimeMs;
            lastAccelNs = timestamp;
        } else {
            // Drop samples arriving faster than the configured rate.
            if ((timestamp - lastAccelSampleNs) / 1000000L < sensorDelayUs) {
                return;
            }
            // A negative offset, from a sensor clock earlier than the first sample's, is clamped
            // to the base time.
            long deltaMs = (timestamp - lastAccelNs) / 1000000L;
            effectiveTimestamp = (deltaMs < 0L ? 0L : deltaMs) + accelBaseTimeMs;
        }
        lastAccelSampleNs = timestamp;

        float[] vals = copyValues(values);

        // The synthetic sample gets its own rate check, but its place on the timeline still comes
        // from the real sensor timestamp; only the values are replaced.
        if (simulatedMode) {
            SensorSource.SensorSample sample = sensorSource.sampleAccel(useSensorSource);
            if ((sample.timestamp - lastAccelSampleNs) / 1000000L < sensorDelayUs) {
                return;
            }
            long simDeltaMs = (timestamp - lastAccelNs) / 1000000L;
            long clampedMs = simDeltaMs < 0L ? 0L : simDeltaMs;
            vals = copyValues(sample.values);
            effectiveTimestamp = clampedMs + accelBaseTimeMs;
        }

        // Outside qool mode each axis is divided by gravity, so the buffer holds multiples of g,
        // the unit of the 0.2, 0.4 and 0.45 bands in checkAccelEvent and checkBrakeEvent.
        if (qoolMode) {
            addAccelSample(accelData, effectiveTimestamp, vals[0], vals[1], vals[2]);
        } else {
            addAccelSample(accelData, effectiveTimestamp, toGForce(vals[0]), toGForce(vals[1]), toGForce(vals[2]));
        }
        // Each check consumes its GPS candidate once, so a candidate is evaluated against the
        // first accelerometer sample that follows it.
        checkAccelEvent(accelData);
        checkBrakeEvent(accelData);
    }

    /**
     * Runs on the "gy" thread. Unlike the accelerometer path it does no rate filtering. After
     * storing the sample it checks a GPS turn window, then the confirmed acceleration and brake
     * peaks, and finally saves any pending raw gyroscope segment.
     */
    void onGyroSample(float[] values, long timestamp) {
        if (gyroData == null) {
            return;
        }
        long effectiveTimestamp;
        if (lastGyroNs == 0L) {
            // The first gyroscope sample fixes the local base time.
            gyroBaseTimeMs = SystemClock.uptimeMillis() - tripStartUptimeMs;
            effectiveTimestamp = gyroBaseTimeMs;
            lastGyroNs = timestamp;
        } else {
            // Offsets are always measured from the first gyroscope timestamp; a negative offset is
            // clamped to the base time.
            long deltaMs = (timestamp - lastGyroNs) / 1000000L;
            effectiveTimestamp = (deltaMs < 0L ? 0L : deltaMs) + gyroBaseTimeMs;
        }

        float[] vals = copyValues(values);

        if (simulatedMode) {
            SensorSource.SensorSample sample = sensorSource.sampleGyro();
            long simDeltaMs = (sample.timestamp - lastGyroNs) / 1000000L;
            long clampedMs = simDeltaMs < 0L ? 0L : simDeltaMs;
            effectiveTimestamp = gyroBaseTimeMs + clampedMs;
            vals = copyValues(sample.values);
        }

        addGyroSample(gyroData, effectiveTimestamp, vals[0], vals[1], vals[2]);

        // A non-zero return means a GPS turn window contained a positive gyroscope peak; the
        // snapshot is then read through the turn getters and posted to the main handler.
        if (checkTurnEvent(gyroData) != 0L) {
            markTurnEvent();
            int eventType = getTurnEventType();
            float eventValue = getTurnEventValue();
            // Snapshot times are relative to trip start; adding tripStartMs gives wall-clock time
            // for the report.
            long eventTs = getTurnTs() + tripStartMs;
            float speed = getTurnSpeed();
            float bearing = getTurnBearing();
            double lat = getTurnLat();
            double lon = getTurnLon();
            double alt = getTurnAlt();
            mainHandler.post(new LocationStartTask(this, eventTs, speed, bearing, lat, lon, alt, eventType, eventValue));
        }

        // Type 1 consumes the acceleration peak from checkAccelEvent; the report is posted only if
        // the gyroscope angle around it stays at or below 10.
        if (checkGyroAngle(gyroData, 0L, 1) != 0L) {
            markAccelEvent();
            int eventType = getAccelEventType();
            float eventValue = getAccelEventValue();
            long eventTs = getAccelTs() + tripStartMs;
            float speed = getAccelSpeed();
            float bearing = getAccelBearing();
            double lat = getAccelLat();
            double lon = getAccelLon();
            double alt = getAccelAlt();
            mainHandler.post(new LocationUpdateTask(this, eventTs, speed, bearing, lat, lon, alt, eventType, eventValue));
        }

        // Type 0 does the same for brakes with a 3-second window instead of 5 seconds.
        if (checkGyroAngle(gyroData, 0L, 0) != 0L) {
            markBrakeEvent();
            int eventType = getBrakeEventType();
            float eventValue = getBrakeEventValue();
            long eventTs = getBrakeTs() + tripStartMs;
            float speed = getBrakeSpeed();
            float bearing = getBrakeBearing();
            double lat = getBrakeLat();
            double lon = getBrakeLon();
            double alt = getBrakeAlt();
            mainHandler.post(new LocationEndTask(this, eventTs, speed, bearing, lat, lon, alt, eventType, eventValue));
            // In raw mode a confirmed brake marks the same sample time on all three streams, so
            // each stream saves its own segment around the brake as its timeline passes that time.
            if (debugLog != null) {
                long brakeEventTs = getBrakeTs();
                if (brakeEventTs != 0L) {
                    long sampleTs = gyroData.markBreakEvent(brakeEventTs);
                    if (debugLog != null) {
                        long ts = gyroData.getBreakEventTs();
                        debugLog.logEvent(ts + tripStartMs, "BrkEvent");
                    }
                    setGpsRawMark(sampleTs);
                    setAccRawMark(sampleTs);
                    setGyroRawMark(sampleTs);
                }
            }
        }

        // While a mark is pending, every sample passes it to saveGyroSegment; takeGyroRawMark
        // clears it only once this sample's time reaches the mark.
        long mark = takeGyroRawMark(effectiveTimestamp);
        if (mark != 0L) {
            long result = gyroData.saveGyroSegment(mark, effectiveTimestamp);
            if (result > 0L) {
                long startTs = gyroData.getSaveStartTs();
                long endTs = gyroData.getSaveEndTs();
                long first = gyroData.getSaveDuration();
                long last = gyroData.getSaveCopiedCount();
                if (debugLog != null) {
                    debugLog.logGyroRecord((int) result, startTs + tripStartMs, tripStartMs + endTs, first, last);
                }
            }
        }
    }

    private void createSensorListeners() {
        accelListener = new AccelListener(this);
        gyroListener = new GyroListener(this);
        locationListener = new TripLocationListener(this);
    }

    /**
     * Runs on the main looper for each GPS fix. It updates distance and speed counters, feeds the
     * GPS buffer through handleGpsFix, tracks fast driving for Bluetooth scans and walking
     * detection, asks for directions, and appends the point to the trail.
     */
    void onLocationUpdate(Location location, long timestamp2) {
        if (location == null) {
            return;
        }
        // Distance uses meters × 0.000621371, so 1609.34 m adds 1 mile. Only the first fix can
        // take the other branch: if its time is before trip start, for example 3000 ms earlier, it
        // logs "-3000" and stores the clock gap in tripDetector.
        if (lastLocation != null) {
            distanceMiles += location.distanceTo(lastLocation) * 0.000621371f;
        } else if (location.getTime() - tripStartMs < 0L) {
            EventLogger.getInstance().logEvent(EventLogger.EventType.negative_time_offset, String.valueOf(location.getTime() - tripStartMs));
            tripDetector.setGpsDelta(System.currentTimeMillis() - location.getTime());
        }
        lastLocation = location;

        // timestamp is the fix's own time offset and timestampSys its arrival offset, both
        // relative to trip start; speed is in mph unless qool mode passes the raw value.
        long timestamp = location.getTime() - tripStartMs;
        float speed = toMph(location.getSpeed());
        long timestampSys = System.currentTimeMillis() - tripStartMs;
        if (qoolMode) {
            speed = location.getSpeed();
            timestampSys = timestamp2;
        }
        // The extra filter gets the speed truncated to an int, for example 29.9 becomes 29,
        // together with the absolute fix time.
        if (extraFilterActive && extraAccelFilter != null) {
            extraAccelFilter.addSample((int) speed, location.getTime());
        }
        handleGpsFix(gpsData, timestamp, timestampSys, speed, location.getBearing(), location.getAccuracy(), location.getLatitude(), location.getLongitude(), (float) location.getAltitude());
        // Fast-fix tracking uses km/h. Example: fast fixes at 0, 1 and 2 s make slowSpeedCount 1,
        // 2 and 3, with fastSinceMs set at 1 s and again at 2 s; a slow fix in between resets the
        // count.
        int spKmh = (int) toKmh(location.getSpeed());
        if (spKmh > 20) {
            if (lastFastMs == 0L || System.currentTimeMillis() - lastFastMs < 3000L) {
                slowSpeedCount++;
                if (slowSpeedCount >= 2) {
                    fastSinceMs = System.currentTimeMillis();
                }
            } else {
                slowSpeedCount = 0;
            }
            lastFastMs = System.currentTimeMillis();
            maybeStartBtScan();
            fastEvents++;
            // Each fast fix also restarts the stop timeout at 2 minutes.
            stopTimeoutMs = 2 * 60 * 1000;
        } else {
            slowSpeedCount = 0;
        }

        lastSpeedTime = System.currentTimeMillis();
        lastSpeed = speed;

        // The flight detector gets mph, or the raw speed in qool mode.
        flightDetector.update(speed);

        // Fixes between 20 and 300 km/h are counted, and all speeds from 0 to 300 km/h are summed.
        if (spKmh >= 20 && spKmh <= 300) {
            speedCountSamples += 1L;
        }
        if (spKmh >= 0 && spKmh <= 300) {
            speedSumSamples += (long) spKmh;
        }

        // lastLatLng is only assigned here, on the first fix, and is the destination of every
        // directions request. Later fixes retry while no result is held and fewer than 5 attempts
        // were made; replay modes never ask.
        if (lastLatLng == null) {
            lastLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            if (!replayMode) {
                requestLocationRoute();
            }
        } else if (!replayMode && activeLocationRequest == null && locationRequestCount < 5) {
            requestLocationRoute();
        }

        String tsd = DateFormat.format("MM-dd-yyyy,kk:mm:ss", new Date(location.getTime())).toString();
        // The trail always gets mph converted from the fix, even in qool mode, where the speed
        // used above is raw.
        tripDetector.addGpsPoint(location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getTime(), tsd, toMph(location.getSpeed()), location.getBearing(), location.getAccuracy());
    }

    /**
     * After storing the sample, in raw mode, a pending accelerometer mark is passed to saveRawData
     * on every sample until this stream's time reaches it; a positive result is logged with
     * wall-clock bounds.
     */
    private void addAccelSample(AccelBuffer buffer, long ts, float x, float y, float z) {
        buffer.addSample(ts, x, y, z);
        if (debugLog != null) {
            long mark = takeAccRawMark(ts);
            if (mark != 0L) {
                long result = buffer.saveRawData(mark, ts);
                if (result > 0L) {
                    long startTs = accelData.getRawStartTs();
                    long endTs = accelData.getRawEndTs();
                    long first = accelData.getRawFirst();
                    long last = accelData.getRawLast();
                    if (debugLog != null) {
                        debugLog.logAccelRecord((int) result, startTs + tripStartMs, tripStartMs + endTs, first, last);
                    }
                }
            }
        }
    }

    /**
     * ts is the fix-time offset and syncTsMs the arrival offset, both relative to trip start.
     * After processFix the method reads what the buffer detected and leaves candidates for the
     * sensor threads; candidate snapshots use the arrival time.
     */
    private void handleGpsFix(GpsTracker buffer, long ts, long syncTsMs, float speed, float bearing, float acc, double lat, double lon, float alt) {
        if (buffer == null) {
            return;
        }

        // Every detection getter below reflects this fix, so processFix must run first.
        buffer.processFix(ts, syncTsMs, speed, bearing, acc, lat, lon, alt);

        // Raw mode only: a GPS brake is labelled Strong or Multi when its time matches the
        // buffer's strong or multi brake time, and marks all three raw streams.
        if (debugLog != null) {
            long eventTs = buffer.checkBrakeEvent();
            if (simulatedMode) {
            }
            if (eventTs != 0L) {
                if (debugLog != null) {
                    long strongTs = gpsData.getStrongBrakeTime();
                    long multiTs = gpsData.getMultiBrakeTime();
                    if (strongTs == eventTs) {
                        debugLog.logEvent(tripStartMs + eventTs, "Strong");
                    } else if (multiTs == eventTs) {
                        debugLog.logEvent(tripStartMs + eventTs, "Multi");
                    }
                }
                setGpsRawMark(eventTs);
                setAccRawMark(eventTs);
                setGyroRawMark(eventTs);
            }
            // The GPS stream's own mark is checked against the arrival offset and passed to
            // requestSave until that time reaches it.
            long mark = takeGpsRawMark(syncTsMs);
            if (mark != 0L) {
                long result = buffer.requestSave(mark, syncTsMs);
                if (result > 0L) {
                    long startTs = gpsData.getLastSaveStart();
                    long endTs = gpsData.getLastSaveEnd();
                    long first = gpsData.getLastSaveDuration();
                    long last = gpsData.getLastSaveCopied();
                    if (debugLog != null) {
                        debugLog.logGpsRecord((int) result, startTs + tripStartMs, tripStartMs + endTs, first, last);
                    }
                }
            }
        }

        // The snapshot is written before the pending time is published, so by the time the
        // accelerometer thread finds the candidate its location is already in place.
        long accelEventTs = buffer.getAccelDeliveryTime();
        if (accelEventTs != 0L) {
            setAccelLocation(syncTsMs, speed, bearing, lat, lon, (double) alt);
            setPendingAccel(accelEventTs);
        }

        // Brake candidates follow the same order: location snapshot first, then the pending time.
        long brakeEventTs = buffer.getDecelDeliveryTime();
        if (brakeEventTs != 0L) {
            setBrakeLocation(syncTsMs, speed, bearing, lat, lon, alt);
            setPendingBrake(brakeEventTs);
        }

        if (buffer.getHighSpeedRunEnded() == 1) {
            // The run's start speed and maximum speed go into the speeding snapshot; the end
            // location and time come from the same finished run.
            long startTs = buffer.getRunStartDeliveryTime();
            float speed2 = buffer.getRunStartSpeed();
            float percent = buffer.getRunMaxSpeed();
            double startLat = buffer.getRunStartLatitude();
            double startLon = buffer.getRunStartLongitude();
            double startAlt = buffer.getRunStartAltitude();
            buffer.getRunEndSpeed();
            long endTs = buffer.getRunEndDeliveryTime();
            double endLat = buffer.getRunEndLatitude();
            double endLon = buffer.getRunEndLongitude();
            double endAlt = buffer.getRunEndAltitude();
            buffer.getRunDistance();
            buffer.getRunSampleCount();
            // Level 1 for a run maximum of 90 mph or more, level 2 from 85 up to 90, and level 3
            // below 85. For example, 87.5 maps to 2.
            setSpeedingData(endTs, speed2, percent, percent >= 90.0F ? 1 : percent >= 85.0F ? 2 : 3, startTs, startLat, startLon, endLat, endLon);
            markSpeedingEvent();
            mainHandler.post(new SnapshotTask(this));
        }

        // A turn needs both a start and an end delivery time. The snapshot uses this fix's
        // bearing, not the buffer's turn bearing.
        long turnStart = buffer.getTurnDeliveryTime();
        long turnEnd = buffer.getTurnEndDeliveryTime();
        if (turnStart != 0L && turnEnd != 0L) {
            float turnSpeed = buffer.getTurnSpeed();
            buffer.getTurnBearing();
            double turnLat = buffer.getTurnLatitude();
            double turnLon = buffer.getTurnLongitude();
            float turnAlt = buffer.getTurnAltitude();
            // The turn and GPS-turn snapshots get identical values.
            setTurnLocation(turnStart, turnSpeed, bearing, turnLat, turnLon, turnAlt);
            setGpsTurnLocation(turnStart, turnSpeed, bearing, turnLat, turnLon, turnAlt);
            markGpsTurnEvent();
            mainHandler.post(new SampleTask(this));
            // The range is published last, so checkTurnEvent on the gyroscope thread only sees it
            // once the snapshot is complete.
            setTurnRange(turnStart, turnEnd);
        }

        if (turnStart != 0L && turnEnd != 0L) {
            long tripMax1 = buffer.getTurnDeliveryTime();
            long tripMidMax = buffer.getTurnFixTime();
            long tripMin1 = buffer.getTurnEndDeliveryTime();
            long tripMidMin = buffer.getTurnEndFixTime();
            buffer.getTurnSpeed();
            buffer.getTurnLatitude();
            buffer.getTurnLongitude();
            long accelErrosTsL = (long) buffer.adjustToZone(tripMax1);
            long accelErrosAccL = (long) buffer.adjustToZone(tripMidMax);
            long accelMinTs0 = (long) buffer.adjustToZone(tripMin1);
            long accelMidTs0 = (long) buffer.adjustToZone(tripMidMin);
        }
    }

    private void addGyroSample(GyroBuffer buffer, long ts, float x, float y, float z) {
        buffer.processGyroSample(ts, x, y, z);
    }

    /**
     * Consumes the pending accelerometer-confirmed peak for sensor type 1 (acceleration, 5000 ms
     * window) or any other type (brake, 3000 ms window) and confirms it only if the largest
     * gyroscope angle in the window is at most 10. Example: 7.5 returns the peak time, 12 returns
     * 0. startTs does not affect the result.
     */
    long checkGyroAngle(GyroBuffer buffer, long startTs, int sensorType) {
        long window;
        long eventTs;
        if (sensorType == 1) {
            window = 5000L;
            eventTs = takePendingAccelCheck();
        } else {
            window = 3000L;
            eventTs = takePendingBrakeCheck();
        }
        // The pending time is cleared even when it is then rejected, so each peak is checked only
        // once.
        if (eventTs == 0L) {
            return 0L;
        }
        float maxAngle = buffer.recordEventAngle(eventTs, window, sensorType);
        long resTs = maxAngle <= 10.0F ? eventTs : 0L;
        String maxA = "+";
        if (maxAngle >= 10.0F) {
            maxA = "-";
        }
        String s = " maxGyroAngle: " + String.format("%.2f", maxAngle);
        long tsL = eventTs - window < 0L ? 0L : eventTs - window;
        s += " from : " + buffer.formatAdjustedTimeOfDay(eventTs) + " ( " + (long) buffer.adjustTimestamp(eventTs) + " ) ";
        s += " to : " + buffer.formatAdjustedTimeOfDay(tsL) + " ( " + (long) buffer.adjustTimestamp(tsL) + " ) ";
        s = maxA + " " + s;
        s += " LatLon: " + (lastLocation == null ? "NA" : String.format("%.10f", lastLocation.getLatitude())) + " , " + (lastLocation == null ? "NA" : String.format("%.10f", lastLocation.getLongitude()));
        return resTs;
    }

    /**
     * Consumes the GPS turn window and returns the buffer's last event time when the gyroscope
     * shows a positive peak delta angle inside it, recording type 3, value 0.3 and that angle;
     * otherwise returns 0.
     */
    long checkTurnEvent(GyroBuffer buffer) {
        long distance = 0L;
        long range = takeTurnRange(1);
        // Unpacks takeTurnRange's layout: start in the low 31 bits, end in bits 32 to 62.
        long startTs = range & 0x7fffffffL;
        long endTs = range >> 32 & 0x7fffffffL;
        if (startTs != 0L && endTs != 0L && startTs != 0L && endTs != 0L) {
            float maxAngle = buffer.getPeakDeltaAngle(startTs, endTs);
            if (maxAngle > 0.0F) {
                distance = buffer.getLastEventTime();
                if (buffer.adjustTimestamp(distance) > 0.0) {
                }
                setTurnEventInfo(3, 0.3F, maxAngle);
            }
        }
        return distance;
    }

    /**
     * Consumes the GPS acceleration candidate, asks the buffer for the peak after it, and grades
     * it: below 0.4 g type 3, 0.4 up to 0.45 type 2, 0.45 or more type 1. Example: 0.3 gives 3,
     * 0.42 gives 2, 0.5 gives 1. The peak time is handed to the gyroscope check and returned; 0
     * means no candidate or no peak.
     */
    long checkAccelEvent(AccelBuffer buffer) {
        int eventType = 3;
        long distance = 0L;
        long accelTsL = takePendingAccel();
        if (accelTsL != 0L) {
            float maxLin = buffer.getAccelPeak(accelTsL);
            if (maxLin > 0.0F) {
                distance = buffer.getPeakTs();
                if (!(maxLin >= 0.2f) || !(maxLin < 0.4f)) {
                    if (maxLin >= 0.4f && maxLin < 0.45f) {
                        eventType = 2;
                    } else if (maxLin >= 0.45f) {
                        eventType = 1;
                    }
                }
                setAccelEventInfo(eventType, maxLin);
                setPendingAccelCheck(distance);
            }
        }
        return distance;
    }

    /**
     * Brake counterpart of checkAccelEvent, with the same three bands applied to getBrakePeak.
     * Every positive peak increments candidateBrakeCount and becomes the pending gyroscope brake
     * check.
     */
    long checkBrakeEvent(AccelBuffer buffer) {
        long brakeCandidateTs = takePendingBrake();
        if (brakeCandidateTs == 0L) {
            return 0L;
        }

        long distance = 0L;
        float maxLin = buffer.getBrakePeak(brakeCandidateTs);
        if (maxLin > 0.0F) {
            distance = buffer.getPeakTs();

            int eventType = 3;
            if (maxLin >= 0.2f && maxLin < 0.4f) {
                eventType = 3;
            } else if (maxLin >= 0.4f && maxLin < 0.45f) {
                eventType = 2;
            } else if (maxLin >= 0.45f) {
                eventType = 1;
            }
            setBrakeEventInfo(eventType, maxLin);
            setPendingBrakeCheck(distance);

            candidateBrakeCount++;
            String linearVal = String.format("%.3f", -1.0F * maxLin);
            String deltaSpdMPH = String.format("%.1f", maxLin * 9.81f * 3.6f * -1.0F * 0.621f);

            long tsL6 = (long) buffer.getTimeValue(distance);
            String tsd = buffer.formatTime(distance);
            long aTsL = (long) buffer.getTimeValue(brakeCandidateTs);
            String atsd = buffer.formatTime(brakeCandidateTs);
            String latText = lastLocation == null ? "NA" : String.format("%.10f", lastLocation.getLatitude());
            String lonText = lastLocation == null ? "NA" : String.format("%.10f", lastLocation.getLongitude());
            String s = " #CandidateBrk: " + candidateBrakeCount +
                    "  TSD_GPS: " + atsd +
                    "  ( " + aTsL + " )" +
                    "  Spd: NA" +
                    "  DeltaSpd: NA" +
                    " TSD(maxNormL): " + tsd +
                    "  maxNormL: " + linearVal +
                    "  LinearPeackDeltaSpdMPH: " + deltaSpdMPH;
            s += "  LatLon: " + latText + " , " + lonText;
        }
        return distance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Stops at once without a client id. An intent without an action starts a trip, optionally in
     * a replay mode chosen by its extras; action intents act only while a trip runs, otherwise the
     * service stops itself. START_NOT_STICKY keeps the system from recreating the service after it
     * is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!DeviceUtils.isClientIdSet()) {
            stopSelf();
            return START_NOT_STICKY;
        }

        if (intent == null || intent.getAction() == null) {
            if (intent != null) {
                // "qool_" selects simulated mode, fed by a ReplayDataSource, with replayTask
                // posted one second later on the main looper.
                if (intent.getBooleanExtra("qool_", false)) {
                    simulatedMode = true;
                    sensorSource = new ReplayDataSource();
                    sensorSource.init();
                    extraHandler = new Handler();
                    extraHandler.postDelayed(replayTask, 1000L);
                } else if (intent.getBooleanExtra("qool", false)) {
                    qoolMode = true;
                    int freq = intent.getIntExtra("fr", 1);
                    // Integer division: fr 4 gives 250 ms, fr 3 gives 333 ms, and fr 0 throws
                    // ArithmeticException.
                    replayPeriodMs = 1000 / freq;
                    ArrayList feeders = new ArrayList<>();
                    driveSimulator = feeders.isEmpty() ? null : (SensorFeeder) feeders.get(0);
                    if (driveSimulator == null) {
                    }
                    simulatorListener = new TripListener(this);
                }
            }
            startTrip(intent);
        } else if (tripRunning) {
            // The manual stop only records the request, logs it outside SDK mode and stops the
            // drive simulator; teardown happens elsewhere.
            if (intent.getAction().equals("stop_driving_manual")) {
                if (!SDKConfig.getInstance().isSdkMode()) {
                    EventLogger.getInstance().logEvent(EventLogger.EventType.trip_stop_manual);
                }
                stopRequested = true;

                if (qoolMode && driveSimulator != null) {
                    driveSimulator.stop();
                }
            } else if (intent.getAction().equals("start_reporting_data")) {
                // Each such intent starts a new "rep" thread after quitting the previous one, and
                // endTrip quits the current one.
                reportingData = true;
                quitHandler(reportHandler);
                reportHandler = startHandlerThread("rep");
                reportHandler.post(new PeriodicUpdateTask(this));
            }
        } else {
            // Any action received while no trip runs stops the service.
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /**
     * Sends distance in miles and the last speed over a local broadcast; the speed is replaced by
     * -1 once the last fix is 5 seconds old or older.
     */
    final void broadcastTripUpdate() {
        Intent it = new Intent("update_trip_data");
        it.putExtra("b_k_distance", distanceMiles);
        if (System.currentTimeMillis() - lastSpeedTime < 5000L) {
            it.putExtra("b_k_speed", lastSpeed);
        } else {
            it.putExtra("b_k_speed", -1f);
        }
        LocalBroadcastManager.getInstance(TripRecorderService.this).sendBroadcast(it);
    }

    /**
     * Holds stateLock for the whole start, and a second call while a trip runs returns without
     * effect.
     */
    private void startTrip(Intent intent) {
        synchronized (stateLock) {
            if (tripRunning) {
                return;
            }
            // Both start clocks must be set before initTrip, because initTripData passes them to
            // the buffers as offsets.
            tripStartMs = System.currentTimeMillis();
            tripStartUptimeMs = SystemClock.uptimeMillis();
            mainHandler = new Handler();

            initTrip(intent);

            EventLogger.getInstance().logEvent(EventLogger.EventType.trip_start, "");

            // tripRunning must be true before scheduleEndTrip, which returns early otherwise; it
            // takes stateLock again, which is allowed because this thread already holds it.
            tripRunning = true;
            startForegroundNotification();
            scheduleEndTrip();
            AppController.getInstance().getStore().getStorage().setCurrentTrip(null);

            InfoCollector.startCollect(this, false);
            if (qoolMode && driveSimulator != null) {
                driveSimulator.start(simulatorListener, replayPeriodMs, tripStartMs);
            }
        }
    }

    /**
     * Sets up everything a trip needs. Buffers are built in initTripData before
     * initSensorsAndThreads registers listeners, so early callbacks find them, and the trail
     * recorder and report builder are started with tripStartMs first.
     */
    private void initTrip(Intent intent) {
        // 4 × 1024 × 1024 = 4,194,304 bytes of free storage are required, plus a positive
        // configured buffer size.
        extraFilterActive = FileStorage.getAvailableBytes() > 4 * 1024 * 1024 && AppController.getInstance().getStore().getConfig().getExtraBufferMinSize() > 0;
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The partial wake lock is acquired only if none exists yet, so the CPU stays on while the
        // screen is off.
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyClassNameDebug");
            wakeLock.acquire();
        }

        btScanEnabled = false;
        registerScreenReceiver();
        ignoreBatteryFlag = DeviceUtils.isPlayServicesAvailable(getApplicationContext());

        // Defaults: flight after 10 consecutive fixes at 150 or more.
        flightDetector = new FlightDetector(RemoteConfig.getInt("flight_speed_count", 10, getApplicationContext()), RemoteConfig.getInt("flight_speed_mph", 150, getApplicationContext()));
        replayMode = qoolMode || simulatedMode;
        initBtScan();

        tripDataSink = new TripDataSink();

        activityDetector = new ActivityTracker();
        tripDetector = new GpsTrailRecorder(getApplicationContext());
        distanceMiles = 0.0F;
        sensorStats = new TripReportBuilder(getApplicationContext());

        LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver, new IntentFilter("com.pririvia.co.b_t_s_c_n"));

        BTDeviceData deviceData = AppController.getInstance().getStore().getStorage().getBtDeviceConnection();
        // The stored Bluetooth connection is recorded twice: as it stood before the trip, with its
        // own time, and as the trip's start state at the current time.
        tripDataSink.record(BtEvents.Type.before_trip, deviceData, deviceData.getTime());
        tripDataSink.record(BtEvents.Type.start_trip, deviceData, System.currentTimeMillis());

        // Statistics are skipped once disabled. Expiry after the configured number of days
        // disables them permanently, while an unexpired collector counts this trip and the
        // connected device, when it has a non-empty address.
        if (!AppController.getInstance().getStore().getStorage().isBtStatisticsDisabled()) {
            btStatistics = AppController.getInstance().getStore().getStorage().getBtStatistics();
            if (btStatistics == null) {
                btStatistics = new BtStatisticCollector();
                AppController.getInstance().getStore().getStorage().setBtStatistics(btStatistics);
            }
            if (!btStatistics.isExpired(RemoteConfig.getInt("default_bt_stat_days", 0, getApplicationContext()))) {
                btStatistics.incrementTrips();
                if (deviceData.isConnected()) {
                    BasicBtDeviceInfo connectedInfo = new BasicBtDeviceInfo(deviceData.getAddress(), deviceData.getName(), deviceData.isHeadphones());
                    if (connectedInfo.getAddress() != null && connectedInfo.getAddress().length() != 0) {
                        btStatistics.updateDevice(connectedInfo);
                    }
                }
            } else {
                AppController.getInstance().getStore().getStorage().setBtStatisticsDisabled(true);
                btStatistics = null;
            }
        }

        tripDetector.start(tripStartMs);
        sensorStats.startTrip(tripStartMs, qoolMode || simulatedMode);

        // Sensors are started after every other part of the trip is ready.
        initTripData();
        initSensorsAndThreads();
        SessionState.getInstance().startTracking(sensorStats.getTripStartTime());
        Intent it = new Intent("t_st_br");
        LocalBroadcastManager.getInstance(this).sendBroadcast(it);

        PeriodicPolicyHolder.dispatch(2);
        DrvPassCollector.start(this, tripStartMs);
        HfSensorsService.start(this, tripStartMs);

        if (extraFilterActive) {
            extraAccelFilter = new DrivingStateDetector(0, 5, 3);
        }
    }

    /**
     * Scan results arrive as local broadcasts, and scan requests run on their own "btScan" thread.
     */
    private void initBtScan() {
        foundDevices = new ConcurrentHashMap<>();
        btScanHandler = startHandlerThread("btScan");
        btScanReceiver = new BtScanResultReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(btScanReceiver, new IntentFilter("action_bt_sc_res"));
    }

    private void maybeStartBtScan() {
        // The interval is in minutes: the default 10 means at least 600,000 ms between scans. Only
        // fast fixes call this.
        if (btScanEnabled && lastBtScanMs + RemoteConfig.getInt("bt_scan_delta_time_min", 10, getApplicationContext()) * 60000 <= System.currentTimeMillis()) {
            lastBtScanMs = System.currentTimeMillis();
            btScanHandler.post(new BtScanStarter(this));
        }
    }

    /**
     * Any failure while tearing down the scan thread or receiver is printed and ignored.
     */
    final void stopBtScan() {
        try {
            if (btScanHandler != null) {
                btScanHandler.removeCallbacksAndMessages(null);
                quitHandler(btScanHandler);
            }
            LocalBroadcastManager.getInstance(this).unregisterReceiver(btScanReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends a walking-detection session only when walking detection is enabled and a session is
     * active.
     */
    final void pauseActivityDetection() {
        if (SDKConfig.getInstance().isDetectWalking() && activityDetector.isActive()) {
            activityDetector.endSession();
        }
    }

    /**
     * Starting a new walking session clears the fast-fix counter.
     */
    final void resumeActivityDetection() {
        if (SDKConfig.getInstance().isDetectWalking() && !activityDetector.isActive()) {
            fastEvents = 0;
            activityDetector.startSession();
        }
    }

    final void stopWaDetector() {
        pauseActivityDetection();

        Intent it = new Intent(TripRecorderService.this, WaDetector.class);
        it.setAction("com.pririvia.co.act.stop_upd");
        startService(it);
    }

    private void startWaDetector() {
        Intent it = new Intent(TripRecorderService.this, WaDetector.class);
        it.setAction("com.pririvia.co.act.start_upd");
        startService(it);
    }

    /**
     * Requires a running trip; startTrip calls it while holding stateLock.
     */
    private void scheduleEndTrip() {
        synchronized (stateLock) {
            if (!tripRunning) {
                return;
            }
        }

        tripEndWallMs = System.currentTimeMillis();
        endHandler = startHandlerThread("end");
        startWaDetector();
        activityDetector.startCounter();
        // The first TripStopChecker runs on the "end" thread 2 seconds after scheduling.
        endHandler.postDelayed(new TripStopChecker(this), 1000 * 2);
    }

    final void triggerPubTransUpdate() {
        PubTransUpdateService.requestUpdate(getApplicationContext(), true);
    }

    /**
     * Adds the four size estimates and checks that more than 2,048,000 bytes would remain.
     * estimateDebugLogSize reads debugLog without a null check, so debugLog must exist when this
     * runs.
     */
    final boolean hasEnoughMemory() {
        long needed = estimateRawDataSize() + estimateDataSize() + estimateRawDebugSize() + estimateDebugLogSize();
        long[] memory = com.pririvia.co.DeviceUtils.getMemoryInfo();
        long potential = memory[2] - memory[0] - needed;
        EventLogger.getInstance().logEvent(EventLogger.EventType.debug, "poten:" + potential);
        return potential > 2048000L;
    }

    /**
     * Estimates the summary size: 73 bytes per GPS speed sample plus 123 bytes per elapsed second,
     * doubled. Example: a 600-second trip with 600 samples gives (43,800 + 73,800) × 2 = 235,200.
     */
    private long estimateDataSize() {
        long gpsSize = 73L * gpsData.sumSpeedHistAll();
        long seconds = (System.currentTimeMillis() - tripStartMs) / 1000L;
        long sensorSize = 96L * seconds * 3L;
        return (gpsSize + 40L * seconds + 40L * seconds + seconds * 43L) * 2L;
    }

    /**
     * Assumes every entry in a list is as long as its first one. Example: 50 events whose first
     * line is 30 characters count as 1500, and each record list adds first length × count.
     */
    private long estimateDebugLogSize() {
        int size = debugLog.events.size();
        int total;
        if (size > 0) {
            total = debugLog.events.get(0).length() * size + 0;
        } else {
            total = 0;
        }
        if (debugLog.records.size() > 0) {
            for (String key : debugLog.records.keySet()) {
                List list = debugLog.records.get(key);
                if (list != null && list.size() > 0) {
                    int count = list.size();
                    total += ((String) list.get(0)).length() * count;
                }
            }
        }
        return total;
    }

    /**
     * Allows 32 bytes per accelerometer and gyroscope sample, 48 per GPS sample and 8 more per
     * sample of any kind. Example: 1000 + 1000 + 100 samples give 32,000 + 32,000 + 4,800 + 16,800
     * = 85,600.
     */
    private long estimateRawDataSize() {
        int accSize = (int) accelData.getRawSize();
        int gyroSize = (int) gyroData.getCopiedSamples();
        int gpsSize = (int) gpsData.getSavedSampleTotal();
        return 0L + accSize * 4 * 8 + gyroSize * 4 * 8 + gpsSize * 6 * 8 + (accSize + gyroSize + gpsSize) * 8;
    }

    /**
     * Text size of the raw data in debug-log form, at 22, 28 and 38 per accelerometer, gyroscope
     * and GPS sample, doubled; 0 unless raw mode and a debug log are both present.
     */
    private long estimateRawDebugSize() {
        return AppController.getInstance().getStore().getConfig().isRawDataEnabled() && debugLog != null
                ? ((int) accelData.getRawSize() * 22 + (int) gyroData.getCopiedSamples() * 28 + (int) gpsData.getSavedSampleTotal() * 38) * 2 : 0L;
    }

    /**
     * Stores sample count and duration for each raw stream; needs debugLog, which initTripData
     * creates under the raw-data setting.
     */
    final void fillDebugLogStats() {
        int accSize = (int) accelData.getRawSize();
        int gyroSize = (int) gyroData.getCopiedSamples();
        long[] gps = {(int) gpsData.getSavedSampleTotal(), gpsData.getSavedDuration()};
        debugLog.measures.put("Gps", gps);
        long[] acc = {accSize, accelData.getRawDuration()};
        debugLog.measures.put("Acc", acc);
        long[] gyro = {gyroSize, gyroData.getCopiedDuration()};
        debugLog.measures.put("Gyro", gyro);
    }

    /**
     * Returns null unless raw data is enabled; otherwise copies every saved raw sample of the
     * three buffers into one set and records per-stream totals in the debug log.
     */
    final RawDataSet buildRawDataSet() {
        RawDataSet dataSet;
        if (!AppController.getInstance().getStore().getConfig().isRawDataEnabled()) {
            dataSet = null;
        } else {
            int accSize = (int) accelData.getRawSize();
            int gyroSize = (int) gyroData.getCopiedSamples();
            int gpsSize = (int) gpsData.getSavedSampleTotal();
            dataSet = new RawDataSet(accSize, gyroSize, gpsSize);
            // The first sample carries an absolute timestamp, the rest carry deltas.
            if (accSize > 0) {
                dataSet.addAccSample(accelData.getTs(0) + tripStartMs, accelData.getX(0, 4), accelData.getY(0, 4), accelData.getZ(0, 4));
                for (int i = 1; i < accSize; i++) {
                    dataSet.addAccSample(accelData.getTsDelta(i), accelData.getX(i, 4), accelData.getY(i, 4), accelData.getZ(i, 4));
                }
            }
            if (gyroSize > 0) {
                dataSet.addGyroSample(gyroData.getSaveTimestamp(0) + tripStartMs, gyroData.getSaveGyroX(0, 5), gyroData.getSaveGyroY(0, 5), gyroData.getSaveGyroZ(0, 5));
                for (int i = 1; i < gyroSize; i++) {
                    dataSet.addGyroSample(gyroData.getSaveTimestampDelta(i), gyroData.getSaveGyroX(i, 5), gyroData.getSaveGyroY(i, 5), gyroData.getSaveGyroZ(i, 5));
                }
            }
            if (gpsSize > 0) {
                dataSet.addGpsSample(gpsData.getSavedFixTime(0) + tripStartMs, gpsData.getSavedDeliveryTime(0) + tripStartMs, gpsData.getSavedSpeed(0, 1), gpsData.getSavedLatitude(0, 6), gpsData.getSavedLongitude(0, 6), gpsData.getSavedAccuracy(0));
                for (int i = 1; i < gpsSize; i++) {
                    dataSet.addGpsSample(gpsData.getSavedFixTimeDelta(i), gpsData.getSavedDeliveryTimeDelta(i), gpsData.getSavedSpeed(i, 1), gpsData.getSavedLatitude(i, 6), gpsData.getSavedLongitude(i, 6), gpsData.getSavedAccuracy(i));
                }
            }
            fillDebugLogStats();
        }
        return dataSet;
    }

    /**
     * Starts from driver, switches to airplane once the flight detector has latched, and overrides
     * both with bicycle when the trip lasted longer than the configured minutes with low maximum
     * and moderate average speed. A boat result from the map check overrides everything. Flags are
     * written into map as it goes, and train is always 2.
     */
    private BaseTripData.UserRole detectUserRole(HashMap map) {
        boolean flight = flightDetector.isFlight();
        BaseTripData.UserRole driver = BaseTripData.UserRole.driver;
        if (flight) {
            driver = BaseTripData.UserRole.airplain;
        }
        map.put("flight", flight ? 1 : 0);
        float avgSpeed = gpsData.getAverageSpeed();
        float maxSpeed = gpsData.getMaxSpeed();
        int bicycle;
        if (System.currentTimeMillis() - tripStartMs
                > RemoteConfig.getInt("bicycle_trip_duration_min", 20, getApplicationContext()) * 60000
                && maxSpeed < RemoteConfig.getInt("bicycle_max_speed_limit", 30, getApplicationContext())
                && avgSpeed > RemoteConfig.getInt("bicycle_min_speed", 5, getApplicationContext())
                && avgSpeed < RemoteConfig.getInt("bicycle_max_speed", 20, getApplicationContext())) {
            driver = BaseTripData.UserRole.bicycle;
            bicycle = 1;
        } else {
            bicycle = 0;
        }
        map.put("bicycle", bicycle != 0 ? 1 : 0);
        LinkedList<LinkedList<Double>> points = tripDetector.getLatLongs();
        int size = points.size();
        ArrayList samples = new ArrayList<>(5);
        // Five sample indices spread along the trail: for 40 points they are 20, 10, 30, 5 and 35.
        // An empty trail makes get(0) throw IndexOutOfBoundsException.
        int half = size / 2;
        samples.add(new LatLng(points.get(half).get(0).doubleValue(), points.get(half).get(1).doubleValue()));
        int quarter = size / 4;
        samples.add(new LatLng(points.get(quarter).get(0).doubleValue(), points.get(quarter).get(1).doubleValue()));
        int threeQuarters = size * 3 / 4;
        samples.add(new LatLng(points.get(threeQuarters).get(0).doubleValue(), points.get(threeQuarters).get(1).doubleValue()));
        int eighth = size / 8;
        samples.add(new LatLng(points.get(eighth).get(0).doubleValue(), points.get(eighth).get(1).doubleValue()));
        int sevenEighths = size * 7 / 8;
        samples.add(new LatLng(points.get(sevenEighths).get(0).doubleValue(), points.get(sevenEighths).get(1).doubleValue()));
        // countTiles does blocking network reads, so the calling thread waits on up to five image
        // downloads.
        int boat = new BoatDetector(samples).countTiles(this);
        // Only a result of exactly 1 means boat; 0 and 2 keep the earlier role.
        BaseTripData.UserRole role = boat == 1 ? BaseTripData.UserRole.boat : driver;
        map.put("boat", boat);
        map.put("train", 2);
        return role;
    }

    /**
     * Trims the accelerometer, gyroscope and GPS turn data after the last fast fix, so data from
     * the slow tail is not counted, then fills a TripSession from the buffers. The trimming
     * changes the buffers, and later reads see the trimmed data.
     */
    TripSession buildTripData(DrvLocation location, int status) {
        long lastFixTs = gpsData.getLastFastDeliveryTime();
        accelData.trimAfter(lastFixTs);
        gyroData.discountEventsSince(lastFixTs);
        gpsData.removeTurnsSince(lastFixTs);
        TripSession session = new TripSession(getApplicationContext(), tripDetector, tripDataSink);
        HashMap map = new HashMap<>();
        // detectUserRole fills map before it is stored as the transport flags.
        session.setUserRole(detectUserRole(map));
        session.setTransportFlags(map);
        session.setScoringConfig(scoringConfig);
        session.setActivityTracker(activityDetector);
        session.setLocation(location);
        session.setMovingSampleCount((int) gpsData.getDrivingSeconds());
        session.setMedianSpeed(gpsData.getFastAverageSpeed());
        session.setMaxSpeed(gpsData.getMaxSpeed());
        session.setAvgSpeed(gpsData.getAverageSpeed());
        session.setAccuracy0to15((int) gpsData.sumAccuracyHistogram(0, 15));
        session.setAccuracy16to30((int) gpsData.sumAccuracyHistogram(16, 30));
        session.setAccuracy31to50((int) gpsData.sumAccuracyHistogram(31, 50));
        session.setAccuracy51to65((int) gpsData.sumAccuracyHistogram(51, 65));
        session.setAccuracy66to100((int) gpsData.sumAccuracyHistogram(66, 100));
        session.setAccuracy101to1000((int) gpsData.sumAccuracyHistogram(101, 1000));
        session.setLastAltitude((double) gpsData.getReferenceAltitude());
        session.setLastLatitude(gpsData.getReferenceLatitude());
        session.setLastLongitude(gpsData.getReferenceLongitude());
        session.setEndTime(gpsData.getLastFastDeliveryTime() + tripStartMs);
        session.setAvgAccuracy(gpsData.weightedMeanAccuracy());
        // Driving distance is in miles: 1.5 miles become (int) 2414.01 = 2414 m.
        session.setDistanceMeters((int) (gpsData.getDrivingDistance() * 1609.34F));
        long accuracySamples = gpsData.sumAccuracyHistAll();
        long goodSamples = gpsData.sumAccuracyHistogram(0, 49);
        long poorSamples = gpsData.sumAccuracyHistogram(50, 1000);
        // Good accuracy means 0 to 49 and poor 50 to 1000: 80 good of 100 samples gives 80%. With
        // no samples both become NaN, from 0 / 0 in float.
        session.setGoodAccuracyPercent(goodSamples * 100.0F / accuracySamples);
        session.setPoorAccuracyPercent(poorSamples * 100.0F / accuracySamples);
        session.setHighSpeedCount((int) gpsData.getHighSpeedSampleTotal());
        session.setSpeed0to15((int) gpsData.sumSpeedHistogram(0, 15));
        session.setSpeed16to35((int) gpsData.sumSpeedHistogram(16, 35));
        session.setSpeed36to55((int) gpsData.sumSpeedHistogram(36, 55));
        session.setSpeed56to75((int) gpsData.sumSpeedHistogram(56, 75));
        session.setSpeed76to1000((int) gpsData.sumSpeedHistogram(76, 1000));
        session.setSampleCount((int) gpsData.sumSpeedHistAll());
        session.setLowSpeedCount((int) gpsData.getSlowSeconds());
        session.setAccuracySampleCount((int) gpsData.sumAccuracyHistAll());
        session.setAccelEventCount((int) gyroData.getCountS());
        session.setBrakeEventCount((int) gyroData.getCountT());
        session.setCornerEventCount((int) gyroData.getCountU());
        session.setStopCount((int) gpsData.getTurnEventCount());
        session.setFoundDevices(foundDevices);
        // Candidate counts come from the accelerometer buffer and confirmed counts from the
        // gyroscope buffer.
        long accelEvents = accelData.getAccelEventCount();
        long brakeEvents = accelData.getBrakeEventCount();
        long gyroEvents = gyroData.getCountU();
        long confirmedAccelEvents = gyroData.getCountS();
        long confirmedBrakeEvents = gyroData.getCountT();
        float accuracy = gpsData.weightedMeanAccuracy();
        session.setAccelEvents(accelEvents);
        session.setBrakeEvents(brakeEvents);
        session.setGyroEvents(gyroEvents);
        session.setConfirmedAccelEvents(confirmedAccelEvents);
        session.setConfirmedBrakeEvents(confirmedBrakeEvents);
        session.setAccuracy(accuracy);
        session.setStatus(status);
        return session;
    }

    @Override
    public void onDestroy() {
        endTrip();
        super.onDestroy();
    }

    private void startForegroundNotification() {
        Notification notification = AppController.getInstance().getStore().getNotifier().buildNotification(this);
        startForeground(AppController.getInstance().getStore().getNotifier().getPriority(), notification);
    }

    /**
     * Teardown runs under stateLock. Components are stopped while tripRunning is still true,
     * because stopTripComponents only halts sensors when it is; tripRunning is cleared afterwards.
     * Quitting null handlers and the nulled stopReceiver make a repeated call harmless for those
     * steps.
     */
    private void endTrip() {
        synchronized (stateLock) {
            quitHandler(endHandler);
            quitHandler(reportHandler);
            if (stopReceiver != null) {
                try {
                    LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
                } catch (Exception e) {
                }
                stopReceiver = null;
            }
            stopTripComponents();
            stopForeground(true);
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            tripRunning = false;

            SessionState.getInstance().stopTracking();
            Intent it = new Intent("t_sto_br");
            LocalBroadcastManager.getInstance(this).sendBroadcast(it);

            unregisterScreenReceiver();
        }
    }

    /**
     * Freezes the three buffers before stopping their sources, then drops every queued report on
     * the main handler.
     */
    final void stopTripComponents() {
        if (tripRunning) {
            if (gpsData != null) {
                gpsData.setPaused(1);
            }
            if (gyroData != null) {
                gyroData.setMode(1);
            }
            if (accelData != null) {
                accelData.finish(1);
            }
            stopLocationAndSensors();
            mainHandler.removeCallbacksAndMessages(null);
        }
        if (locationReceiver != null) {
            unregisterReceiver(locationReceiver);
            locationReceiver = null;
        }
    }

    /**
     * Sends the trail points that GeoCircles picks for the given location; if none are picked,
     * nothing is sent.
     */
    void requestRouteFromLocation(DrvLocation loc) {
        LatLng[] locs = GeoCircles.pickLatLngs(tripDetector.getLatLongs(), loc);
        if (locs.length == 0) return;
        Bundle extras = new Bundle();
        extras.putParcelableArray("com.pririvia.core.dt.GM.EXTRA_LO_KEY", locs);
        extras.putInt("com.pririvia.core.dt.GM.EXTRA_TYPE_KEY", 105);
        GManipulator.startAction("com.pririvia.core.dt.GM.UP_BY_T", extras, getApplicationContext());
    }

    void sendLatLngToManipulator(LatLng latLng) {
        Bundle extras = new Bundle();
        extras.putParcelable("com.pririvia.core.dt.GM.EXTRA_LO_KEY", latLng);
        extras.putInt("com.pririvia.core.dt.GM.EXTRA_TYPE_KEY", 1);
        GManipulator.startAction("com.pririvia.core.dt.GM.UP_BY_T", extras, getApplicationContext());
    }

    /**
     * Synchronized with onResult. Skips replay modes, a missing destination, a request in flight
     * and a result already held. The route runs from the last stored trip location to this trip's
     * first fix.
     */
    private synchronized void requestLocationRoute() {
        if (simulatedMode || qoolMode || lastLatLng == null || locationRequestInFlight.get() || activeLocationRequest != null) {
            return;
        }
        // The flag is set and the attempt counted before the task starts, so concurrent fixes
        // cannot start a second request.
        locationRequestInFlight.set(true);
        locationRequestCount++;
        DrvLocation loc = AppController.getInstance().getStore().getStorage().getLastTripLocation();
        if (loc != null) {
            new DirectionsTask(loc.toLatLng(), lastLatLng, 100, this).execute(null, null);
        }
    }

    /**
     * Keeps only a result that has points and clears the in-flight flag in every case, so an empty
     * result lets onLocationUpdate try again, up to 5 attempts in total.
     */
    @Override
    public synchronized void onResult(DirectionsTask.DirectionsResult result) {
        if (result != null && result.getPoints() != null) {
            activeLocationRequest = result;
        }
        // Example: a first result without points leaves activeLocationRequest null, so the next
        // fix requests again.
        locationRequestInFlight.set(false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Keeps the latest positive mark: 5000 followed by 4000 stays 5000, and 0 or negative values
     * are ignored. The accelerometer and gyroscope setters follow the same rule.
     */
    private void setGpsRawMark(long mark) {
        synchronized (gpsRawLock) {
            if (mark > 0L && mark >= this.gpsRawMark) {
                this.gpsRawMark = mark;
            }
        }
    }

    private void setAccRawMark(long mark) {
        synchronized (accRawLock) {
            if (mark > 0L && mark >= this.accRawMark) {
                this.accRawMark = mark;
            }
        }
    }

    private void setGyroRawMark(long mark) {
        synchronized (gyroRawLock) {
            if (mark > 0L && mark >= this.gyroRawMark) {
                this.gyroRawMark = mark;
            }
        }
    }

    /**
     * Returns the mark on every call and clears it once ts reaches it. With mark 5000: take(4900)
     * returns 5000 and keeps it, take(5000) returns 5000 and clears it, and the next call returns
     * 0. The accelerometer and gyroscope versions behave the same way.
     */
    private long takeGpsRawMark(long ts) {
        synchronized (gpsRawLock) {
            long mark = this.gpsRawMark;
            if (this.gpsRawMark != 0L && ts >= this.gpsRawMark) {
                this.gpsRawMark = 0L;
            }
            return mark;
        }
    }

    private long takeAccRawMark(long ts) {
        synchronized (accRawLock) {
            long mark = this.accRawMark;
            if (this.accRawMark != 0L && ts >= this.accRawMark) {
                this.accRawMark = 0L;
            }
            return mark;
        }
    }

    private long takeGyroRawMark(long ts) {
        synchronized (gyroRawLock) {
            long mark = this.gyroRawMark;
            if (this.gyroRawMark != 0L && ts >= this.gyroRawMark) {
                this.gyroRawMark = 0L;
            }
            return mark;
        }
    }

    /**
     * Written on the main looper from handleGpsFix and read on the gyroscope thread; the lock
     * keeps the six values consistent with one another.
     */
    void setAccelLocation(long accelTs, float accelSpeed, float accelBearing, double accelLat, double accelLon, double accelAlt) {
        synchronized (accelLock) {
            TripRecorderService.accelTs = accelTs;
            TripRecorderService.accelSpeed = accelSpeed;
            TripRecorderService.accelBearing = accelBearing;
            TripRecorderService.accelLat = accelLat;
            TripRecorderService.accelLon = accelLon;
            TripRecorderService.accelAlt = accelAlt;
        }
    }

    void setAccelEventInfo(int accelType, float accelValue) {
        synchronized (accelLock) {
            TripRecorderService.accelType = accelType;
            TripRecorderService.accelValue = accelValue;
        }
    }

    /**
     * Files an acceleration as event kind 1; brakes use 2, turns 3 and GPS turns 5.
     */
    void reportAccelEvent(long ts, float speed, float bearing, double lat, double lon, double alt, int type, float value) {
        if (sensorStats != null) {
            sensorStats.addEvent(1, ts, speed, bearing, lat, lon, alt, type, value);
        }
    }

    int getAccelEventType() {
        synchronized (accelLock) {
            return accelType;
        }
    }

    float getAccelEventValue() {
        synchronized (accelLock) {
            return accelValue;
        }
    }

    long getAccelTs() {
        synchronized (accelLock) {
            return accelTs;
        }
    }

    float getAccelSpeed() {
        synchronized (accelLock) {
            return accelSpeed;
        }
    }

    float getAccelBearing() {
        synchronized (accelLock) {
            return accelBearing;
        }
    }

    double getAccelLat() {
        synchronized (accelLock) {
            return accelLat;
        }
    }

    double getAccelLon() {
        synchronized (accelLock) {
            return accelLon;
        }
    }

    double getAccelAlt() {
        synchronized (accelLock) {
            return accelAlt;
        }
    }

    void setPendingAccel(long pendingAccelTs) {
        synchronized (accelLock) {
            TripRecorderService.pendingAccelTs = pendingAccelTs;
        }
    }

    /**
     * Read and clear happen under one lock, so each candidate is consumed by exactly one call.
     */
    long takePendingAccel() {
        synchronized (accelLock) {
            long ts = TripRecorderService.pendingAccelTs;
            TripRecorderService.pendingAccelTs = 0L;
            return ts;
        }
    }

    /**
     * This handoff from the accelerometer thread to the gyroscope thread uses accelCheckLock.
     */
    void setPendingAccelCheck(long pendingAccelCheckTs) {
        synchronized (accelCheckLock) {
            TripRecorderService.pendingAccelCheckTs = pendingAccelCheckTs;
        }
    }

    long takePendingAccelCheck() {
        synchronized (accelCheckLock) {
            long ts = TripRecorderService.pendingAccelCheckTs;
            TripRecorderService.pendingAccelCheckTs = 0L;
            return ts;
        }
    }

    /**
     * Sets the acceleration flag only; nothing in this class clears it.
     */
    void markAccelEvent() {
        synchronized (accelLock) {
            accelFlag = 1L;
        }
    }

    void setBrakeLocation(long brakeTs, float brakeSpeed, float brakeBearing, double brakeLat, double brakeLon, float brakeAlt) {
        synchronized (brakeLock) {
            TripRecorderService.brakeTs = brakeTs;
            TripRecorderService.brakeSpeed = brakeSpeed;
            TripRecorderService.brakeBearing = brakeBearing;
            TripRecorderService.brakeLat = brakeLat;
            TripRecorderService.brakeLon = brakeLon;
            TripRecorderService.brakeAlt = brakeAlt;
        }
    }

    void reportBrakeEvent(long ts, float speed, float bearing, double lat, double lon, double alt, int type, float value) {
        if (sensorStats != null) {
            sensorStats.addEvent(2, ts, speed, bearing, lat, lon, alt, type, value);
        }
    }

    void setBrakeEventInfo(int brakeType, float brakeValue) {
        synchronized (brakeLock) {
            TripRecorderService.brakeType = brakeType;
            TripRecorderService.brakeValue = brakeValue;
        }
    }

    int getBrakeEventType() {
        synchronized (brakeLock) {
            return brakeType;
        }
    }

    float getBrakeEventValue() {
        synchronized (brakeLock) {
            return brakeValue;
        }
    }

    long getBrakeTs() {
        synchronized (brakeLock) {
            return brakeTs;
        }
    }

    float getBrakeSpeed() {
        synchronized (brakeLock) {
            return brakeSpeed;
        }
    }

    float getBrakeBearing() {
        synchronized (brakeLock) {
            return brakeBearing;
        }
    }

    double getBrakeLat() {
        synchronized (brakeLock) {
            return brakeLat;
        }
    }

    double getBrakeLon() {
        synchronized (brakeLock) {
            return brakeLon;
        }
    }

    float getBrakeAlt() {
        synchronized (brakeLock) {
            return brakeAlt;
        }
    }

    void setPendingBrake(long pendingBrakeTs) {
        synchronized (brakeLock) {
            TripRecorderService.pendingBrakeTs = pendingBrakeTs;
        }
    }

    /**
     * Read-and-clear for brake candidates, with the same once-only rule as takePendingAccel.
     */
    long takePendingBrake() {
        synchronized (brakeLock) {
            long ts = TripRecorderService.pendingBrakeTs;
            TripRecorderService.pendingBrakeTs = 0L;
            return ts;
        }
    }

    void setPendingBrakeCheck(long pendingBrakeCheckTs) {
        synchronized (brakeCheckLock) {
            TripRecorderService.pendingBrakeCheckTs = pendingBrakeCheckTs;
        }
    }

    long takePendingBrakeCheck() {
        synchronized (brakeCheckLock) {
            long ts = TripRecorderService.pendingBrakeCheckTs;
            TripRecorderService.pendingBrakeCheckTs = 0L;
            return ts;
        }
    }

    void markBrakeEvent() {
        synchronized (brakeLock) {
            brakeFlag = 1L;
        }
    }

    /**
     * Both bounds are stored together under turnLock, so takeTurnRange never sees one without the
     * other.
     */
    void setTurnRange(long turnStartTs, long turnEndTs) {
        synchronized (turnLock) {
            TripRecorderService.turnStartTs = turnStartTs;
            TripRecorderService.turnEndTs = turnEndTs;
        }
    }

    void markTurnEvent() {
        synchronized (turnLock) {
            turnFlag = 1L;
        }
    }

    void setTurnLocation(long turnTs, float turnSpeed, float turnBearing, double turnLat, double turnLon, float turnAlt) {
        synchronized (turnLock) {
            TripRecorderService.turnTs = turnTs;
            TripRecorderService.turnSpeed = turnSpeed;
            TripRecorderService.turnBearing = turnBearing;
            TripRecorderService.turnLat = turnLat;
            TripRecorderService.turnLon = turnLon;
            TripRecorderService.turnAlt = turnAlt;
        }
    }

    void reportTurnEvent(long ts, float speed, float bearing, double lat, double lon, double alt, int type, float value) {
        if (sensorStats != null) {
            sensorStats.addEvent(3, ts, speed, bearing, lat, lon, alt, type, value);
        }
    }

    /**
     * Type and value are fixed by checkTurnEvent at 3 and 0.3; the angle is the measured peak.
     */
    void setTurnEventInfo(int turnType, float turnValue, float turnAngle) {
        synchronized (turnLock) {
            TripRecorderService.turnType = turnType;
            TripRecorderService.turnValue = turnValue;
            TripRecorderService.turnAngle = turnAngle;
        }
    }

    int getTurnEventType() {
        synchronized (turnLock) {
            return turnType;
        }
    }

    float getTurnEventValue() {
        synchronized (turnLock) {
            return turnValue;
        }
    }

    long getTurnTs() {
        synchronized (turnLock) {
            return turnTs;
        }
    }

    float getTurnSpeed() {
        synchronized (turnLock) {
            return turnSpeed;
        }
    }

    float getTurnBearing() {
        synchronized (turnLock) {
            return turnBearing;
        }
    }

    double getTurnLat() {
        synchronized (turnLock) {
            return turnLat;
        }
    }

    double getTurnLon() {
        synchronized (turnLock) {
            return turnLon;
        }
    }

    float getTurnAlt() {
        synchronized (turnLock) {
            return turnAlt;
        }
    }

    void markGpsTurnEvent() {
        synchronized (gpsTurnLock) {
            gpsTurnFlag = 1L;
        }
    }

    void setGpsTurnLocation(long gpsTurnTs, float gpsTurnSpeed, float gpsTurnBearing, double gpsTurnLat, double gpsTurnLon, float gpsTurnAlt) {
        synchronized (gpsTurnLock) {
            TripRecorderService.gpsTurnTs = gpsTurnTs;
            TripRecorderService.gpsTurnSpeed = gpsTurnSpeed;
            TripRecorderService.gpsTurnBearing = gpsTurnBearing;
            TripRecorderService.gpsTurnLat = gpsTurnLat;
            TripRecorderService.gpsTurnLon = gpsTurnLon;
            TripRecorderService.gpsTurnAlt = gpsTurnAlt;
        }
    }

    void reportGpsTurnEvent(long ts, float speed, float bearing, double lat, double lon, double alt, int type, float value) {
        if (sensorStats != null) {
            sensorStats.addEvent(5, ts, speed, bearing, lat, lon, alt, type, value);
        }
    }

    long getGpsTurnTs() {
        synchronized (gpsTurnLock) {
            return gpsTurnTs;
        }
    }

    float getGpsTurnSpeed() {
        synchronized (gpsTurnLock) {
            return gpsTurnSpeed;
        }
    }

    float getGpsTurnBearing() {
        synchronized (gpsTurnLock) {
            return gpsTurnBearing;
        }
    }

    double getGpsTurnLat() {
        synchronized (gpsTurnLock) {
            return gpsTurnLat;
        }
    }

    double getGpsTurnLon() {
        synchronized (gpsTurnLock) {
            return gpsTurnLon;
        }
    }

    float getGpsTurnAlt() {
        synchronized (gpsTurnLock) {
            return gpsTurnAlt;
        }
    }

    void markSpeedingEvent() {
        synchronized (speedingLock) {
            speedingFlag = 1L;
        }
    }

    /**
     * Every field is written under one lock, so the report reads one run's values together.
     */
    void setSpeedingData(long speedingEndTs, float speedingSpeed, float speedingPercent, int speedingLevel, long speedingStartTs, double speedingStartLat, double speedingStartLon, double speedingEndLat, double speedingEndLon) {
        synchronized (speedingLock) {
            TripRecorderService.speedingEndTs = speedingEndTs;
            TripRecorderService.speedingSpeed = speedingSpeed;
            TripRecorderService.speedingPercent = speedingPercent;
            TripRecorderService.speedingStartTs = speedingStartTs;
            TripRecorderService.speedingStartLat = speedingStartLat;
            TripRecorderService.speedingStartLon = speedingStartLon;
            TripRecorderService.speedingEndLat = speedingEndLat;
            TripRecorderService.speedingEndLon = speedingEndLon;
            TripRecorderService.speedingLevel = speedingLevel;
        }
    }

    /**
     * Files a speeding run with its level and start and end points.
     */
    void reportSpeedingEvent(long endTs, float speed, float percent, int level, long startTs, double startLat, double startLon, double endLat, double endLon) {
        if (sensorStats != null) {
            sensorStats.addExSpeedEvent(endTs, speed, percent, level, startTs, startLat, startLon, endLat, endLon);
        }
    }

    int getSpeedingLevel() {
        synchronized (speedingLock) {
            return speedingLevel;
        }
    }

    long getSpeedingEndTs() {
        synchronized (speedingLock) {
            return speedingEndTs;
        }
    }

    long getSpeedingStartTs() {
        synchronized (speedingLock) {
            return speedingStartTs;
        }
    }

    float getSpeedingSpeed() {
        synchronized (speedingLock) {
            return speedingSpeed;
        }
    }

    float getSpeedingPercent() {
        synchronized (speedingLock) {
            return speedingPercent;
        }
    }

    double getSpeedingStartLat() {
        synchronized (speedingLock) {
            return speedingStartLat;
        }
    }

    double getSpeedingStartLon() {
        synchronized (speedingLock) {
            return speedingStartLon;
        }
    }

    double getSpeedingEndLat() {
        synchronized (speedingLock) {
            return speedingEndLat;
        }
    }

    double getSpeedingEndLon() {
        synchronized (speedingLock) {
            return speedingEndLon;
        }
    }

    /** Returns the turn range packed as end (high 32 bits) and start (low 32 bits); clears it when asked. */
    long takeTurnRange(int clear) {
        synchronized (turnLock) {
            // Both bounds are cut to 31 bits, which keeps offsets up to 2,147,483,647 ms. Example:
            // start 1000 and end 4000 pack to (4000 << 32) | 1000.
            long start = turnStartTs & 0x7fffffffL;
            long packed = (0x7fffffffL & turnEndTs) << 32 | start;
            // Only 1 clears the range; any other value leaves it for a later call.
            if (clear == 1) {
                turnStartTs = 0L;
                turnEndTs = 0L;
            }
            return packed;
        }
    }

    /**
     * Raw export filled by buildRawDataSet: sensors holds accelerometer samples, sensorsAlt
     * gyroscope samples and gpsRecords GPS fixes. In each list the first entry has an absolute
     * time and the rest have deltas.
     */
    public static class RawDataSet {
        public ArrayList<RawSensorData> sensors;
        public ArrayList<RawSensorData> sensorsAlt;
        public ArrayList<RawGpsData> gpsRecords;

        public RawDataSet(int c, int c1, int g) {
            this.sensors = new ArrayList<>(c);
            this.sensorsAlt = new ArrayList<>(c1);
            this.gpsRecords = new ArrayList<>(g);
        }

        /**
         * Each list is checked for null before clearing, since the fields are public.
         */
        public void clear() {
            if (this.sensors != null) this.sensors.clear();
            if (this.sensorsAlt != null) this.sensorsAlt.clear();
            if (this.gpsRecords != null) this.gpsRecords.clear();
        }

        public void addAccSample(long ts, double x, double y, double z) {
            this.sensors.add(new RawSensorData(ts, x, y, z));
        }

        public void addGyroSample(long ts, double x, double y, double z) {
            this.sensorsAlt.add(new RawSensorData(ts, x, y, z));
        }

        public void addGpsSample(long ts, long tsd, double s, double lat, double lon, int ac) {
            this.gpsRecords.add(new RawGpsData(ts, tsd, s, lat, lon, ac));
        }

        /**
         * ts is the fix time and tsd the delivery time; in the first record both are wall-clock
         * times, later ones are deltas.
         */
        public static class RawGpsData {
            public long ts;
            public long tsd;
            public double speed;
            public double lat;
            public double lon;
            public int ac;

            public RawGpsData(long ts, long tsd, double speed, double lat, double lon, int ac) {
                this.ts = ts;
                this.tsd = tsd;
                this.speed = speed;
                this.lat = lat;
                this.lon = lon;
                this.ac = ac;
            }

            @Override
            public String toString() {
                return "RawGpsData{" +
                        "ts=" + ts +
                        ", tsd=" + tsd +
                        ", speed=" + speed +
                        ", lat=" + lat +
                        ", lon=" + lon +
                        ", ac=" + ac +
                        '}';
            }
        }

        /**
         * One three-axis sample with the same absolute-then-delta time rule as RawGpsData.
         */
        public static class RawSensorData {
            public long ts;
            public double x;
            public double y;
            public double z;

            public RawSensorData(long ts, double x, double y, double z) {
                this.ts = ts;
                this.x = x;
                this.y = y;
                this.z = z;
            }

            @Override
            public String toString() {
                return "RawSensorData{ts=" + ts + ", x=" + x + ", y=" + y + ", z=" + z + '}';
            }
        }
    }

    /**
     * Text log of raw-data saves and detection events. The records map and event logging are
     * guarded by lock, but measures are not.
     */
    static class TripDebugLog {
        /**
         * All formatting happens while lock is held, which matters because SimpleDateFormat is not
         * thread-safe; times are shown in the device's default zone.
         */
        private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        private final Object lock = new Object();
        public LinkedList<String> events = new LinkedList<>();
        public LinkedHashMap<String, LinkedList<String>> records = new LinkedHashMap<>();
        public HashMap<String, long[]> measures = new HashMap<>(3);

        public void clear() {
            events.clear();
            synchronized (lock) {
                records.clear();
            }
            measures.clear();
        }

        /**
         * Each line reads "ts,event,HH:mm:ss", for example a brake at time T becomes
         * "T,BrkEvent,<time of T>".
         */
        void logEvent(long ts, String event) {
            synchronized (lock) {
                if (events == null) {
                    events = new LinkedList<>();
                }
                if (timeFormat == null) {
                    timeFormat = new SimpleDateFormat("HH:mm:ss");
                }
                events.add(ts + "," + event + "," + timeFormat.format(ts));
            }
        }

        /**
         * Appends "size,start,end,t1,t2,HH:mm:ss of start,HH:mm:ss of end" under saveAccRD. The
         * callers pass wall-clock start and end times in the second and third arguments.
         */
        void logAccelRecord(int size, long dur, long totalDuration, long t1, long t2) {
            if (timeFormat == null) {
                timeFormat = new SimpleDateFormat("HH:mm:ss");
            }
            synchronized (lock) {
                if (records == null) {
                    records = new LinkedHashMap<>();
                }
                if (records.get("saveAccRD") == null) {
                    records.put("saveAccRD", new LinkedList<>());
                }
                records.get("saveAccRD").add(size + "," + dur + "," + totalDuration + "," + t1 + "," + t2 + "," + timeFormat.format(dur) + "," + timeFormat.format(totalDuration));
            }
        }

        void logGyroRecord(int size, long dur, long totalDuration, long t1, long t2) {
            if (timeFormat == null) {
                timeFormat = new SimpleDateFormat("HH:mm:ss");
            }
            synchronized (lock) {
                if (records == null) {
                    records = new LinkedHashMap<>();
                }
                if (records.get("saveGyroRD") == null) {
                    records.put("saveGyroRD", new LinkedList<>());
                }
                records.get("saveGyroRD").add(size + "," + dur + "," + totalDuration + "," + t1 + "," + t2 + "," + timeFormat.format(dur) + "," + timeFormat.format(totalDuration));
            }
        }

        void logGpsRecord(int size, long dur, long totalDuration, long t1, long t2) {
            synchronized (lock) {
                if (records.get("saveGpsRD") == null) {
                    records.put("saveGpsRD", new LinkedList<>());
                }
                records.get("saveGpsRD").add(size + "," + dur + "," + totalDuration + "," + t1 + "," + t2 + "," + timeFormat.format(dur) + "," + timeFormat.format(totalDuration));
            }
        }
    }

    /**
     * Latches airplane mode once countThreshold consecutive fixes reach speedThreshold; after that
     * update does nothing.
     */
    private static class FlightDetector {
        private int counter;
        private boolean flight;
        private int countThreshold;
        private int speedThreshold;

        private FlightDetector(int countThreshold, int speedThreshold) {
            this.countThreshold = countThreshold;
            this.speedThreshold = speedThreshold;
        }

        /**
         * Example with 10 and 150: nine fixes at 150 or more followed by one at 149 reset the
         * counter; ten in a row set flight for the rest of the trip.
         */
        void update(float speed) {
            if (!flight) {
                if (speed >= speedThreshold) {
                    counter++;
                } else {
                    counter = 0;
                }
                flight = counter >= countThreshold;
            }
        }

        public boolean isFlight() {
            return flight;
        }
    }

    /**
     * Inner class, so each instance holds the service; it decides from map images whether the
     * sample points lie on water.
     */
    private class BoatDetector {
        private int result;
        private List<LatLng> points;
        private int waterCount;

        private BoatDetector(List<LatLng> points) {
            this.points = points;
            waterCount = 0;
        }

        /**
         * Returns 2 when there is no network, no points or a second download failure. Otherwise it
         * returns 1 when more than 80% of the sampled pixels are water, and 0 if not.
         */
        public int countTiles(Context context) {
            if (!NetworkUtils.isNetworkAvailable(context)) {
                return 2;
            }
            if (this.points == null || this.points.size() == 0) {
                return 2;
            }
            // Failures count across the whole loop, not consecutively, so any two failed points
            // end the check.
            int tryCount = 0;
            for (LatLng p : this.points) {
                try {
                    fetchTile(p.latitude, p.longitude);
                } catch (IOException e) {
                    tryCount++;
                    if (tryCount == 2) {
                        result = 2;
                        break;
                    }
                }
            }
            if (result != 2) {
                // Each point gives three pixels: with 5 points the limit is 0.8 × 5 × 3 = 12, so
                // at least 13 water pixels mean water.
                result = waterCount > 0.8f * this.points.size() * 3.0f ? 1 : 0;
            }
            return result;
        }

        /**
         * Requests a 40 × 40 map image at zoom 15 with labels, transit, places, roads and borders
         * hidden, then counts water pixels along the upper third of the image. If the connection
         * is null, nothing is counted and no exception is thrown.
         */
        private void fetchTile(double lat, double lon) throws IOException {
            StringBuilder url = new StringBuilder(AppController.getInstance().getStore().getConfig().getDomain() + "maps/api/staticmap?size=40x40");
            url.append("&");
            url.append("center=").append(lat).append(",").append(lon);
            url.append("&").append("maptype=roadmap");
            url.append("&").append("sensor=false");
            url.append("&").append("zoom=15");
            url.append("&").append("style=feature:water%7Ccolor:0x00FF0000");
            url.append("&").append("style=element:labels%7Cvisibility:off");
            url.append("&").append("style=feature:transit%7Cvisibility:off");
            url.append("&").append("style=feature:poi%7Cvisibility:off");
            url.append("&").append("style=feature:road%7Cvisibility:off");
            url.append("&").append("style=feature:administrative%7Cvisibility:off");

            // A network or read failure escapes as IOException, which countTiles counts as a
            // failed point.
            HttpURLConnection connection = HttpUtils.openGet(url.toString(), 500, 1000);
            InputStream tilesStream = null;
            if (connection != null) {
                tilesStream = connection.getInputStream();
                if (tilesStream == null) {
                    throw new IOException("problem to fetch tile");
                }
                byte[] data = readAll(tilesStream);
                if (data.length > 0) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bitmap == null) {
                        return;
                    }
                    int[] pixels = new int[3];
                    // For a 40 × 40 image the pixels sampled are (13, 13), (20, 13) and (26, 13).
                    pixels[0] = bitmap.getPixel(bitmap.getWidth() / 3, bitmap.getHeight() / 3);
                    pixels[1] = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 3);
                    pixels[2] = bitmap.getPixel(bitmap.getWidth() * 2 / 3, bitmap.getHeight() / 3);
                    // Water is styled pure green, so red and blue channels are zero there.
                    for (int p : pixels) {
                        if ((p & 0xff00ff) == 0) {
                            waterCount++;
                        }
                    }
                }
            }
            if (tilesStream != null) {
                try {
                    tilesStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        /**
         * Reads byte by byte until end of stream and always closes the stream, so the later close
         * in fetchTile repeats it; null input yields an empty array.
         */
        private byte[] readAll(InputStream in) throws IOException {
            if (in == null) {
                return new byte[0];
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                while (true) {
                    int dat = in.read();
                    if (dat < 0) {
                        break;
                    }
                    bytes.write(dat);
                }
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            return bytes.toByteArray();
        }
    }

    /**
     * One Bluetooth device seen during the trip, with the time of each sighting.
     */
    public static class FoundDeviceData {
        private int counter;
        private Vector<Long> timestamps = new Vector<>();
        private BluetoothDevice device;

        public FoundDeviceData(BluetoothDevice device) {
            this.device = device;
        }

        /**
         * counter always equals the number of timestamps added here.
         */
        synchronized void addTimestamp(long ts) {
            timestamps.add(ts);
            counter++;
        }

        public Vector<Long> getTimestamps() {
            return timestamps;
        }

        @Override
        public String toString() {
            return "FoundDeviceData{" +
                    "counter=" + counter +
                    ", device=" + device.getAddress() +
                    '}';
        }
    }

    /**
     * Line-driven location source: each line holds five comma-separated numbers (latitude,
     * longitude, altitude, accuracy, speed), and bearing is fixed at 55. init leaves the list
     * empty, so hasNext is false and nextLocation returns null until lines exist.
     */
    private static class ReplayDataSource extends SensorSource {
        long lastTs;
        private ArrayList<String> lines;
        private int index = 0;

        public ReplayDataSource() {
            super();
        }

        @Override
        public void init() {
            lines = new ArrayList<>();
            index = 0;
        }

        /**
         * Fewer than five fields throw ArrayIndexOutOfBoundsException and a non-number throws
         * NumberFormatException.
         */
        private double[] nextValues() {
            double[] values;
            if (lines != null && index < lines.size()) {
                String line = lines.get(index);
                index++;
                String[] parts = TextUtils.split(line, ",");
                values = new double[5];
                for (int i = 0; i < values.length; i++) {
                    values[i] = Double.parseDouble(parts[i].trim());
                }
            } else {
                values = null;
            }
            return values;
        }

        /**
         * The first location is stamped with the current wall time and each later one 1000 ms
         * after the previous.
         */
        @Override
        public SensorSource.SimulatedLocation nextLocation() {
            SensorSource.SimulatedLocation location = null;
            double[] values = nextValues();
            if (values != null) {
                if (lastTs == 0L) {
                    lastTs = System.currentTimeMillis();
                } else {
                    lastTs += 1000L;
                }
                location = new SensorSource.SimulatedLocation(values[0], values[1], values[2], (float) values[3], 55.0F, (float) values[4], lastTs);
            }
            return location;
        }

        @Override
        public boolean hasNext() {
            return lines != null && index < lines.size();
        }
    }

    /**
     * Default synthetic source: constant accelerometer and zero gyroscope values stamped with
     * wall-clock time in nanoseconds, and a fixed location.
     */
    static class SensorSource {
        private float[] levels = new float[10];

        private SensorSource() {
            levels[0] = 50.0F;
            levels[1] = 40.0F;
            levels[2] = 43.0F;
            levels[3] = 45.0F;
            levels[4] = 47.0F;
            levels[5] = 49.0F;
            levels[6] = 50.0F;
            levels[7] = 50.0F;
            levels[8] = 50.0F;
            levels[9] = 50.0F;
        }

        public void init() {
        }

        /**
         * tilted puts 0.5 on the x axis; y is 0 and z is 1.
         */
        public SensorSample sampleAccel(boolean tilted) {
            float[] values = new float[3];
            if (tilted) {
                values[0] = 0.5F;
            } else {
                values[0] = 0.0F;
            }
            values[1] = 0.0F;
            values[2] = 1.0F;
            return new SensorSample(values, System.currentTimeMillis() * 1000000L);
        }

        public SensorSample sampleGyro() {
            float[] values = {0.0F, 0.0F, 0.0F};
            return new SensorSample(values, System.currentTimeMillis() * 1000000L);
        }

        public boolean hasNext() {
            return true;
        }

        public SimulatedLocation nextLocation() {
            return new SimulatedLocation(35.345346, 48.2335346, 1.25, 8.0F, 55.0F, 21.0F, System.currentTimeMillis());
        }

        /**
         * Plain holder for simulated position fields, turned into a Location by toLocation.
         */
        static class SimulatedLocation {
            private Location location;
            double latitude;
            double longitude;
            double altitude;
            float accuracy;
            float bearing;
            float speed;
            long time;

            private SimulatedLocation(double latitude, double longitude, double altitude, float accuracy, float bearing, float speed, long time) {
                this.latitude = latitude;
                this.longitude = longitude;
                this.altitude = altitude;
                this.accuracy = accuracy;
                this.bearing = bearing;
                this.speed = speed;
                this.time = time;
            }

            /**
             * Builds a new Location with an empty provider name from the stored fields; if a
             * location object is already held, only its speed is updated.
             */
            public Location toLocation() {
                Location result;
                if (location != null) {
                    location.setSpeed(speed);
                    result = location;
                } else {
                    result = new Location("");
                    result.setLatitude(latitude);
                    result.setLongitude(longitude);
                    result.setAltitude(altitude);
                    result.setSpeed(speed);
                    result.setBearing(bearing);
                    result.setAccuracy(accuracy);
                    result.setTime(time);
                }
                return result;
            }
        }

        /**
         * Stores the given array itself; onAccelSample and onGyroSample copy the values before
         * using them.
         */
        static class SensorSample {
            float[] values;
            long timestamp;

            private SensorSample(float[] values, long timestamp) {
                this.values = values;
                this.timestamp = timestamp;
            }
        }
    }
}
