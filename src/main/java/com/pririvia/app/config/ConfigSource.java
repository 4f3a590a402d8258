/*
 * Defines the config values the app reads: endpoint URLs, feature intervals, fixed thresholds,
 * scoring parameters and feature flags. It also has updateConfig to apply new JSON and loadConfig
 * to restore stored config. ConfigStore implements it and takes most values from its loaded
 * config.
 */
package com.pririvia.app.config;

public interface ConfigSource {
    String getAuthToken();

    String getAuthTokenExpired();

    /**
     * In ConfigStore, reset true replaces the config without merging in the old one, and the
     * result tells whether anything was applied.
     */
    boolean updateConfig(String config, boolean reset);

    String getPingUrl();

    String getGpsSessionDataUrl();

    String getSensorsSessionDataUrl();

    String getDrivingEventsDataUrl();

	String getExSensorsSessionDataUrl();

    String getGeolocationUrl();

    String getSessionUrl();

    String getErrorUrl();

    String getFeedbackUrl();

    String getFacebookUrl();

    String getConfigUrl();

    String getTripTypesUrl();

    String getCalendarUrl();

    int getGpsTrailInterval();

    int getAlgoMode();

    int getLowSpeedThreshold();

    int getHighSpeedThreshold();

    int getStopDurationSeconds();

    int getTripGapHours();

    float getAccelerationThreshold();

    int getHarshEventLimit();

    int getMaxSpeed();

    ScoringConfig getAlgoParams();
    
    int getPingFrequency();

    String getAlgoId();

    boolean isStreamingEnabled();

    int getStreamingFreq();

    boolean isAppsInfoEnabled();

    String getDomain();

    int getSensorAccFreq();

    int getSensorGyroFreq();

    int getSensorMagnetFreq();

    int getExtraBufferMinSize();

    String getDeviceTokenUpdateUrl();

    String getServerTripTypesUrl();

    int getPollingFrequency();

    boolean isRawDataEnabled();

	void loadConfig();
}
