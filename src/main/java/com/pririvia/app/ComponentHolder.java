package com.pririvia.app;

import com.pririvia.app.config.ConfigStore;
import com.pririvia.io.storage.AppPreferences;

/**
 * The three parts the engine and the screens share: the notifier, the config and the storage.
 */
public class ComponentHolder {

    private final TripNotifier notifier;
    private final ConfigStore<?> config;
    private final AppPreferences storage;

    public ComponentHolder(TripNotifier notifier, ConfigStore<?> config, AppPreferences storage) {
        this.notifier = notifier;
        this.config = config;
        this.storage = storage;
    }

    public TripNotifier getNotifier() {
        return notifier;
    }

    public ConfigStore<?> getConfig() {
        return config;
    }

    public AppPreferences getStorage() {
        return storage;
    }
}
