/*
 * A process-wide configuration singleton. The constructor sets defaults, initialize overlays the
 * JSON saved in SharedPreferences and then the caller's JSON, and saveConfig writes the whole
 * object back as JSON. getInstance throws until initialize has run, so initialize must come first.
 * The getters expose the feature flags to the SDK; tripType and nextRunTime are written by
 * BGLoader and persisted with the rest.
 */
package com.pririvia.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.pririvia.app.AppController;
import com.velsavan.bestdriver.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

/**
 * Holds the SDK version, sampling interval and feature flags.
 */
public class SDKConfig {
    public static final String TAG = SDKConfig.class.getCanonicalName();
    private static final String PREFS_NAME = "sdk_conf";
    private static final String PREF_CONFIG = "conf";
    /**
     * Created once inside initialize; both initialize and getInstance hold the class lock.
     */
    private static SDKConfig instance;
    /**
     * Written and read by Gson under the JSON key "appId", like every non-transient field here.
     */
    public int appId;
    /**
     * transient, so Gson neither saves nor reads it; it always comes from the resource string.
     */
    private transient String sdkVersion;
    private int sampleInterval;
    private FeatureFlags features;
    /**
     * 0 until BGLoader stores 1, 2 or 3.
     */
    private int tripType;
    /**
     * Epoch milliseconds; 0 makes BGLoader due on its first check.
     */
    private long nextRunTime;

    private SDKConfig(Context context) {
        sdkVersion = context.getResources().getString(R.string.lib_sdk_ver);
        sampleInterval = 30;

        features = new FeatureFlags();
        features.pushNotifications = true;
        features.frequentLocation = true;
        features.checkDeviceServices = true;
        features.monitorBatteryLevel = true;
        features.compensationRoute = true;
        features.monitorScreenState = true;
        features.newVersionChecker = true;
        features.reportCrashes = true;
        features.pauseTripRecording = true;
        features.sdkMode = false;
        features.sendSos = true;
        features.tripTypes = true;
        features.sendTripsOver3G = true;
        features.updateTripEnd = false;
        features.usePingLogger = true;
        // Replaces the TripDetectionFlags that FeatureFlags creates in its field initializer.
        FeatureFlags.TripDetectionFlags detectionFlags = new FeatureFlags.TripDetectionFlags();
        detectionFlags.allowPollingInBackground = true;
        detectionFlags.autoTripDetectionInForeground = true;
        detectionFlags.detectSpeed = true;
        detectionFlags.monitorRegions = true;
        detectionFlags.detectWalking = true;
        detectionFlags.useBTEvents = true;
        detectionFlags.manualTripStart = false;
        features.tripDetection = detectionFlags;
    }

    /**
     * Only the first call creates the instance. Later calls change nothing, whatever config string
     * they pass. The saved config is read over the defaults, then the given one over both, and
     * that one is saved.
     */
    public static synchronized void initialize(String sdkConfig, Context context) {
        if (instance == null) {
            instance = new SDKConfig(context);
            // Nothing saved yields null, which readJson ignores, so the defaults stand.
            instance.readJson(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREF_CONFIG, null));
            if (!TextUtils.isEmpty(sdkConfig)) {
                instance.readJson(sdkConfig);
                // Saved only when a config string was given, so the merged result persists for
                // later starts.
                instance.saveConfig(context);
            }
        }
    }

    /**
     * Keys missing from the JSON keep their current values, the nested flags included.
     */
    private void readJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        // Each InstanceCreator hands Gson this object or its existing nested flag objects, so
        // fields are filled in place. Example: {"features":{"sdkMode":true}} turns on sdkMode and
        // leaves every other flag, including tripDetection, unchanged.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(SDKConfig.class, new InstanceCreator<SDKConfig>() {
                    @Override
                    public SDKConfig createInstance(Type type) {
                        return SDKConfig.this;
                    }
                })
                .registerTypeAdapter(FeatureFlags.class, new InstanceCreator<FeatureFlags>() {
                    @Override
                    public FeatureFlags createInstance(Type type) {
                        return features;
                    }
                })
                .registerTypeAdapter(FeatureFlags.TripDetectionFlags.class, new InstanceCreator<FeatureFlags.TripDetectionFlags>() {
                    @Override
                    public FeatureFlags.TripDetectionFlags createInstance(Type type) {
                        return features.tripDetection;
                    }
                })
                .create();
        // The returned object is this instance, so the result is not needed; the effect is the
        // in-place fill.
        gson.fromJson(json, SDKConfig.class);
    }

    /**
     * Shares the class lock with initialize, so a caller never sees the instance before its JSON
     * has been read.
     */
    public static synchronized SDKConfig getInstance() {
        if (instance != null) return instance;
        else throw new IllegalStateException("conf is not initialized properly");
    }

    public int getSampleInterval() {
        return sampleInterval;
    }

    public int getAppId() {
        return appId;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public boolean isSendTripsOver3G() {
        return features.sendTripsOver3G;
    }

    public boolean isSdkMode() {
        return features.sdkMode;
    }

    public boolean isCompensationRoute() {
        return features.compensationRoute;
    }

    public boolean isMonitorScreenState() {
        return features.monitorScreenState;
    }

    public boolean isPushNotifications() {
        return features.pushNotifications;
    }

    public boolean isTripTypes() {
        return features.tripTypes;
    }

    public boolean isUsePingLogger() {
        return features.usePingLogger;
    }

    public boolean isUpdateTripEnd() {
        return features.updateTripEnd;
    }

    public boolean isFrequentLocation() {
        return features.frequentLocation;
    }

    public boolean isReportCrashes() {
        return features.reportCrashes;
    }

    public boolean isMonitorRegions() {
        return features.tripDetection.monitorRegions;
    }

    public boolean isUseBTEvents() {
        return features.tripDetection.useBTEvents;
    }

    public boolean isDetectSpeed() {
        return features.tripDetection.detectSpeed;
    }

    public boolean isDetectWalking() {
        return features.tripDetection.detectWalking;
    }

    public boolean isManualTripStart() {
        return features.tripDetection.manualTripStart;
    }

    public boolean isAutoTripDetectionInForeground() {
        return features.tripDetection.autoTripDetectionInForeground;
    }

    public boolean isAllowPollingInBackground() {
        return features.tripDetection.allowPollingInBackground;
    }

    /**
     * Reads AppController storage, so AppController must have been started, which happens only in
     * SDK mode.
     */
    public String getDriverGuid() {
        return AppController.getInstance().getStore().getStorage().getDriveGuid();
    }

    /**
     * Also reads AppController storage; the context argument is not used.
     */
    public String getCarrierId(Context context) {
        return AppController.getInstance().getStore().getStorage().getCarrierId();
    }

    public int getTripType() {
        return tripType;
    }

    public void setTripType(int tripType) {
        this.tripType = tripType;
    }

    /**
     * Serializes every non-transient field, the flags, tripType and nextRunTime included; commit
     * writes synchronously and blocks the caller.
     */
    public synchronized void saveConfig(Context applicationContext) {
        applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(PREF_CONFIG, new Gson().toJson(this)).commit();
    }

    /**
     * Saved at once, so the schedule survives a restart of the process.
     */
    public void setNextRunTime(long l) {
        this.nextRunTime = l;
        // Uses AppController's context, so this also requires AppController to be started.
        saveConfig(AppController.getInstance().getContext());
    }

    public long getNextRunTime() {
        return nextRunTime;
    }

    /**
     * Its JSON lives under the key "features", the field name in SDKConfig.
     */
    private static class FeatureFlags {
        @SerializedName(value = "compensationRoute")
        private boolean compensationRoute;
        @SerializedName(value = "sdkMode")
        private boolean sdkMode;
        @SerializedName(value = "newVersionChecker")
        private boolean newVersionChecker;
        @SerializedName(value = "updateTripEnd")
        private boolean updateTripEnd;
        @SerializedName(value = "usePingLogger")
        private boolean usePingLogger;
        @SerializedName(value = "checkDeviceServices")
        private boolean checkDeviceServices;
        @SerializedName(value = "tripTypes")
        private boolean tripTypes;
        @SerializedName(value = "monitorScreenState")
        private boolean monitorScreenState;
        @SerializedName(value = "pushNotifications")
        private boolean pushNotifications;
        @SerializedName(value = "monitorBatteryLevel")
        private boolean monitorBatteryLevel;
        @SerializedName(value = "reportCrashes")
        private boolean reportCrashes;
        @SerializedName(value = "frequentLocation")
        private boolean frequentLocation;
        @SerializedName(value = "sendTripsOver3G")
        private boolean sendTripsOver3G;
        @SerializedName(value = "pauseTripRecording")
        private boolean pauseTripRecording;
        @SerializedName(value = "sendSos")
        private boolean sendSos;
        /**
         * Gives a non-null default; the SDKConfig constructor then replaces it with its own set.
         */
        @SerializedName(value = "tripDetection")
        private TripDetectionFlags tripDetection = new TripDetectionFlags();

        private static class TripDetectionFlags {
            @SerializedName(value = "allowPollingInBackground")
            private boolean allowPollingInBackground;
            @SerializedName(value = "autoTripDetectionInForeground")
            private boolean autoTripDetectionInForeground;
            @SerializedName(value = "detectSpeed")
            private boolean detectSpeed;
            @SerializedName(value = "detectWalking")
            private boolean detectWalking;
            @SerializedName(value = "manualTripStart")
            private boolean manualTripStart;
            @SerializedName(value = "monitorRegions")
            private boolean monitorRegions;
            @SerializedName(value = "useBTEvents")
            private boolean useBTEvents;

        }

    }
}
