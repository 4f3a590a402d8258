/*
 * Keeps the current server config in memory and answers ConfigSource queries from it. updateConfig
 * hands new JSON to Gson, which parses it into a ConfigResponse2. That result may be merged with
 * the previous config, then becomes the current one and is persisted through app storage, and
 * loadConfig restores it later. URL getters read the urls map and fall back to getDomain() plus a
 * fixed path, feature getters parse strings from the features map, and several thresholds are
 * constants. applyConfig, loadConfig, saveConfig and getAlgoParams synchronize on this store.
 */
package com.pririvia.app.config;

import android.content.Context;
import android.text.TextUtils;

import com.pririvia.Resources;
import com.pririvia.app.AppController;
import com.pririvia.co.de.engine.EventLogger;
import com.pririvia.sdk.SDKConfig;
import com.pririvia.sdk.resources.RemoteConfig;
import com.google.gson.JsonSyntaxException;
import com.google.gson.Gson;

import java.lang.reflect.Type;

public class ConfigStore<T extends ConfigData> implements ConfigSource {
    public static final String CLASS_NAME = ConfigStore.class.getCanonicalName();
    /**
     * Null until init or loadConfig runs; most getters dereference it, its urls, features or data
     * without a check, so a config must be loaded first.
     */
    protected ConfigResponse2<T> config;
    protected Gson gson;

    public ConfigStore() {
        gson = new Gson();
    }

    /**
     * Empty text or a parse error caught as JsonSyntaxException returns false and leaves the current config in
     * place. With resetOnly set, the previous config is not merged in.
     */
    protected synchronized boolean applyConfig(String jsonString, boolean resetOnly) {
        boolean result = false;
        try {
            // The freshly parsed object becomes the new config. When resetOnly is false, its merge
            // first receives the current config, so the order is parse, log, merge, replace, save.
            ConfigResponse2<T> parsConfig = parseConfig(jsonString);
            if (parsConfig != null) {
                // Logs the stored config ID and version next to the incoming ones before anything
                // is replaced.
                EventLogger.getInstance().logEvent(EventLogger.EventType.config_request, "cID: " + AppController.getInstance().getStore().getStorage().getConfigId()
                        + ", cIDVer: " + AppController.getInstance().getStore().getStorage().getConfigVersion()
                        + "; new cID: " + parsConfig.configID + ", cIDVer: " + parsConfig.configVer);
                if (!resetOnly) {
                    parsConfig.merge(config);
                }
                config = parsConfig;
                saveConfig();
                result = true;
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return result;
    }

    protected ConfigResponse2<T> parseConfig(String jsonString) {
        // Empty or null text gives null, which applyConfig treats as nothing to apply.
        return (!TextUtils.isEmpty(jsonString)) ? deserializeConfig(jsonString) : null;
    }

    @Override
    public boolean updateConfig(String config, boolean reset) {
        // A null string returns false without taking the lock.
        return config != null ? applyConfig(config, reset) : false;
    }

    @Override
    public String getAuthToken() {
        return config.getAuthToken();
    }

    @Override
    public String getAuthTokenExpired() {
        return config.getAuth_token_expired();
    }

    /**
     * Each URL getter of this shape looks up its key in the urls map and, when absent, appends a
     * fixed drv_upload path to getDomain(), e.g. no "ping" entry gives getDomain() +
     * "drv_upload/ping".
     */
    @Override
    public String getPingUrl() {
        String url = config.getUrls().get("ping");
        return url != null ? url : getDomain() + "drv_upload/ping";
    }

    @Override
    public String getGpsSessionDataUrl() {
        String url = config.getUrls().get("gps_session_data");
        return url != null ? url : getDomain() + "drv_upload/gps_session_data";
    }

    @Override
    public String getSensorsSessionDataUrl() {
        String url = config.getUrls().get("sensors_session_data");
        return url != null ? url : getDomain() + "drv_upload/sensors_session_data";
    }

    @Override
    public String getDrivingEventsDataUrl() {
        String url = config.getUrls().get("driving_events_data");
        return url != null ? url : getDomain() + "drv_upload/driving_events_data";
    }

	@Override
	public String getExSensorsSessionDataUrl() {
        String url = config.getUrls().get("ex_sensors_session_data");
        return url != null ? url : getDomain() + "drv_upload/ex_sensors_session_data";
	}

    @Override
    public String getGeolocationUrl() {
        String url = config.getUrls().get("geolocation");
        return url != null ? url : getDomain() + "drv_upload/geolocation";
    }

    @Override
    public String getSessionUrl() {
        String url = config.getUrls().get("session");
        return url != null ? url : getDomain() + "drv_upload/session";
    }

    @Override
    public String getErrorUrl() {
        String url = config.getUrls().get("error");
        return url != null ? url : getDomain() + "drv_upload/error";
    }

    @Override
    public String getFeedbackUrl() {
        String url = config.getUrls().get("feedback");
        return url != null ? url : getDomain() + "drv_upload/feedback";
    }

    @Override
    public String getFacebookUrl() {
        String url = config.getUrls().get("facebook");
        return url != null ? url : getDomain() + "drv_upload/facebook";
    }

    @Override
    public String getConfigUrl() {
        // Always built from the domain; a "config" entry in the urls map is not consulted.
        return getDomain() + "drv_upload/config";
    }

    @Override
    public String getTripTypesUrl() {
        String url = config.getUrls().get("trip_types");
        return url != null ? url : getDomain() + "drv_upload/trip_types";
    }

    /**
     * Unlike most URL getters, this one tolerates a missing config or urls map and has no domain
     * fallback, returning null.
     */
    public String getTripTipsUrl() {
        if (config != null && config.getUrls() != null) {
            return config.getUrls().get("trip_tips");
        } else {
            return null;
        }
    }

    @Override
    public String getCalendarUrl() {
        String url = config.getUrls().get("calendar");
        // Falls back to the remote-config default, which may itself be null.
        return url != null ? url : RemoteConfig.getString("default_url_calendar", null, AppController.getInstance().getContext());
    }

    @Override
    public int getGpsTrailInterval() {
        // A missing "gps_trail" entry gives 1, and non-numeric text throws NumberFormatException.
        String frequencyPerHourAsString = config.getFeatures().get("gps_trail");
        int frequencyPerHour;
        if (frequencyPerHourAsString == null) {
            frequencyPerHour = 1;
        } else {
            frequencyPerHour = Integer.parseInt(frequencyPerHourAsString);
            // converts a per-hour frequency into seconds between points, kept within 1..3600; 0 stays 0
            if (frequencyPerHour != 0) {
                // Example: "12" per hour gives 3600/12 = 300 seconds; "7200" gives 0, raised to 1;
                // "-10" gives -360, also raised to 1.
                frequencyPerHour = Math.min(Math.max(1, 3600 / frequencyPerHour), 3600);
            }
        }
        return frequencyPerHour;
    }

    @Override
    public int getAlgoMode() {
        return getAlgoParams().getExSpeedGpsThreshold();
    }

    /**
     * The thresholds from here to getMaxSpeed are fixed values and ignore the loaded config.
     */
    @Override
    public int getLowSpeedThreshold() {
        return 15;
    }

    @Override
    public int getHighSpeedThreshold() {
        return 85;
    }

    @Override
    public int getStopDurationSeconds() {
        return 15;
    }

    @Override
    public int getTripGapHours() {
        return 24;
    }

    @Override
    public float getAccelerationThreshold() {
        return 3.5F;
    }

    @Override
    public int getHarshEventLimit() {
        return 50;
    }

    @Override
    public int getMaxSpeed() {
        return 75;
    }

    @Override
    public synchronized ScoringConfig getAlgoParams() {
        // Without a loaded config, a new default ScoringConfig is returned instead of null.
        return isConfigLoaded() ? config.data.getAlgoParams() : new ScoringConfig();
    }

    @Override
    public int getPingFrequency() {
        // Missing or "0" gives 3600; any other number is returned unchanged, and non-numeric text
        // throws NumberFormatException.
        String frequencyPerHourAsString = config.getFeatures().get("ping_frequency");
        int frequencyPerHour;
        if (frequencyPerHourAsString == null) {
            frequencyPerHour = 3600;
        } else {
            frequencyPerHour = Integer.parseInt(frequencyPerHourAsString);
            if (frequencyPerHour == 0) {
                frequencyPerHour = 3600;
            }
        }
        return frequencyPerHour;
    }

    @Override
    public String getAlgoId() {
        // Returns "0" when no config is loaded.
        return isConfigLoaded() ? config.data.getAlgoParams().algoParamVersion : "0";
    }

    @Override
    public boolean isStreamingEnabled() {
        // The -1 unset marker in ConfigData counts as disabled, as does 0.
        return isConfigLoaded() && config.data.getStreamingDataFreq() > 0;
    }

    @Override
    public int getStreamingFreq() {
        return isConfigLoaded() ? config.data.getStreamingDataFreq() : 0;
    }

    @Override
    public boolean isAppsInfoEnabled() {
        // Unlike getStreamingFreq, this and the other data getters below skip isConfigLoaded and
        // call through directly.
        return config.data.hasAppsInfo();
    }

    @Override
    public String getDomain() {
        String domainFromConfig;
        // In SDK mode the domain comes from remote config with a built-in default, otherwise from
        // the app string resource. Callers append paths directly, so the value needs a trailing
        // slash.
        if (SDKConfig.getInstance().isSdkMode()) {
            domainFromConfig = RemoteConfig.getString("default_domain", "https://apidriveway.com/", AppController.getInstance().getContext());
        } else {
            domainFromConfig = AppController.getInstance().getContext().getString(Resources.StringRes.default_domain);
        }
        return domainFromConfig;
    }

    @Override
    public int getSensorAccFreq() {
        return config.data.getSensorAccFreq();
    }

    @Override
    public int getSensorGyroFreq() {
        return config.data.getSensorGyroFreq();
    }

    @Override
    public int getSensorMagnetFreq() {
        return config.data.getSensorMagnetFreq();
    }

    @Override
    public int getExtraBufferMinSize() {
        return config.data.getExtraBufferMinSize();
    }

    @Override
    public String getDeviceTokenUpdateUrl() {
        return getDomain() + "device_token_update";
    }

    @Override
    public String getServerTripTypesUrl() {
        String url = null;
        if (config != null && config.getUrls() != null)
            url = config.getUrls().get("server_trip_types");
        return url;
    }

    @Override
    public int getPollingFrequency() {
        // Missing or "0" gives 120; any other parsed number is returned as is, e.g. "300" gives
        // 300.
        String frequencyPerHourAsString = config.getFeatures().get("polling_frequency");
        int pollingIntervalSeconds;
        if (frequencyPerHourAsString == null) {
            pollingIntervalSeconds = 120;
        } else {
            int frequencyPerHour = Integer.parseInt(frequencyPerHourAsString);
            if (frequencyPerHour == 0) {
                pollingIntervalSeconds = 120;
            } else {
                pollingIntervalSeconds = frequencyPerHour;
            }
        }
        return pollingIntervalSeconds;
    }

    @Override
    public boolean isRawDataEnabled() {
        return config.data.isRawData();
    }

    /**
     * Used by the getters that fall back to defaults; the other getters assume it holds.
     */
    protected boolean isConfigLoaded() {
        return config != null && config.data != null;
    }

    /**
     * Restores the persisted config at start-up.
     */
    public void init(Context context) {
        loadConfig();
    }

    @Override
    public synchronized void loadConfig() {
        String jsonString = AppController.getInstance().getStore().getStorage().getServerConfig();
        // Empty stored JSON yields createEmptyConfig(). Stored JSON that no longer parses also
        // yields createEmptyConfig().
        if (TextUtils.isEmpty(jsonString)) {
            config = this.createEmptyConfig();
        } else {
            try {
                config = deserializeConfig(jsonString);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                config = this.createEmptyConfig();
            }
        }
    }

    protected synchronized void saveConfig() {
        // Persists the whole object, including any merged values, and copies its ID and version
        // into separate storage fields that applyConfig reads for its log line.
        String jsonString = gson.toJson(config);
        AppController.getInstance().getStore().getStorage().setConfigId(config.configID);
        AppController.getInstance().getStore().getStorage().setConfigVersion(config.configVer);
        AppController.getInstance().getStore().getStorage().setServerConfig(jsonString);
    }

    protected ConfigResponse2<T> createEmptyConfig() {
        return new ConfigResponse2<>();
    }


    protected ConfigResponse2<T> deserializeConfig(String jsonString) {
        // Gson cannot read a generic type from a class literal, so ConfigTypeToken supplies the
        // full ConfigResponse2 type it needs to build the nested data object.
        Type type = new ConfigTypeToken(this).getType();
        ConfigResponse2<T> result = gson.fromJson(jsonString, type);
        return result;
    }
}
