/*
 * Holds the config payload that Gson reads from server JSON: maps for scoring params, urls,
 * features and string flags in legoFeatures, plus algo params and a streaming frequency. merge2
 * folds a remote response into this object. The package-private accessors turn legoFeatures
 * strings into booleans and ints, falling back to false or 0, and cache the boolean flags in
 * transient fields.
 */
package com.pririvia.app.config;

import android.text.TextUtils;

import java.util.HashMap;

public class ConfigData {
    public static final String CLASS_NAME = ConfigData.class.getCanonicalName();
    @com.google.gson.annotations.SerializedName("algoParams")
    protected ScoringConfig algoParams;
    @com.google.gson.annotations.SerializedName("scoringParams")
    protected HashMap<String, HashMap<String, Object>> scoringParams;
    @com.google.gson.annotations.SerializedName("LegoFeatures")
    protected HashMap<String, String> legoFeatures;
    /**
     * Gson skips transient fields, so these caches start false after every parse and are never
     * written out with the config.
     */
    private transient boolean rawDataCached = false;
    private transient boolean appsInfoCached = false;
    @com.google.gson.annotations.SerializedName("StreamingDataFreqPerHour")
    private int streamingDataFreqPerHour = -1;
    @com.google.gson.annotations.SerializedName("urls")
    protected HashMap<String, String> urls = new HashMap<>();
    @com.google.gson.annotations.SerializedName("features")
    protected HashMap<String, String> features = new HashMap<>();

    /**
     * Map fields are merged entry by entry, so a remote key overwrites the local one: urls
     * {ping:a} plus remote {ping:b, error:c} gives {ping:b, error:c}. algoParams, legoFeatures and
     * the streaming frequency are taken from the remote side only when this object has none.
     */
    public void merge2(ConfigResponse2 remoteConfig) {
        if (remoteConfig == null) {
            return;
        }
        if (remoteConfig.getScoringParams() != null) {
            if (scoringParams == null) {
                scoringParams = new HashMap<>();
            }
            scoringParams.putAll(remoteConfig.getScoringParams());
        }
        if (algoParams == null && remoteConfig.data.algoParams != null) {
            algoParams = remoteConfig.data.getAlgoParams();
        }
        if (remoteConfig.getUrls() != null) {
            if (urls == null) {
                urls = new HashMap<>();
            }
            urls.putAll(remoteConfig.getUrls());
        }
        if (remoteConfig.getFeatures() != null) {
            if (features == null) {
                features = new HashMap<>();
            }
            features.putAll(remoteConfig.getFeatures());
        }
        if (legoFeatures == null) {
            legoFeatures = remoteConfig.data.legoFeatures;
        }
        if (streamingDataFreqPerHour < 0) {
            streamingDataFreqPerHour = ((ConfigData) remoteConfig.data).streamingDataFreqPerHour;
        }
    }

    public int getStreamingDataFreq() {
        return streamingDataFreqPerHour;
    }

    public ScoringConfig getAlgoParams() {
        // Callers never get null; a missing block yields a new default ScoringConfig on each call.
        return algoParams == null ? new ScoringConfig() : algoParams;
    }

    /**
     * The cache can only latch true: a missing, empty or non-"1" value leaves it false, and the
     * map is read again on the next call.
     */
    boolean hasAppsInfo() {
        if (!appsInfoCached && legoFeatures != null) {
            String appsInfo = legoFeatures.get("apps_info");
            if (!TextUtils.isEmpty(appsInfo)) {
                appsInfoCached = appsInfo.equalsIgnoreCase("1");
            }
        }
        return appsInfoCached;
    }

    boolean isRawData() {
        if (!rawDataCached && legoFeatures != null) {
            rawDataCached = "1".equalsIgnoreCase(legoFeatures.get("raw_data"));
        }
        return rawDataCached;
    }


    /**
     * Integer.parseInt throws NumberFormatException for a missing key as well as for non-numeric
     * text, so both cases end as 0.
     */
    int getExtraBufferMinSize() {
        if (legoFeatures != null) {
            try {
                return Integer.parseInt(legoFeatures.get("extraBufferMinSize"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    int getSensorAccFreq() {
        return readIntFeature("sensor_acc_freq");
    }

    int getSensorGyroFreq() {
        return readIntFeature("sensor_gyro_freq");
    }

    int getSensorMagnetFreq() {
        return readIntFeature("sensor_magnet_freq");
    }

    /**
     * Shared by the sensor-frequency getters: no legoFeatures, no key or unparsable text all give
     * 0, e.g. "50" gives 50 and "fast" gives 0.
     */
    private int readIntFeature(String featureName) {
        if (legoFeatures != null) {
            String featureAsString = legoFeatures.get(featureName);
            if (featureAsString == null) {
                return 0;
            }
            try {
                return Integer.parseInt(featureAsString);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }
}
