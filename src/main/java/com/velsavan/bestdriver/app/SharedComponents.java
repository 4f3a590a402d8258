/*
 * Static shortcuts that take the notifier, config and storage from the AppController's store and
 * cast them to this app's concrete types; a store holding other types throws ClassCastException.
 */
package com.velsavan.bestdriver.app;

import com.pririvia.app.AppController;
import com.velsavan.bestdriver.io.cache.AppStorage;

public class SharedComponents {

    public static TripNotifier getConfig() {
        return (TripNotifier) AppController.getInstance().getStore().getNotifier();
    }

    public static DrvConfigurationWrapper getConfigWrapper() {
        return (DrvConfigurationWrapper) AppController.getInstance().getStore().getConfig();
    }

    public static AppStorage getAppPreferences() {
        return (AppStorage) AppController.getInstance().getStore().getStorage();
    }

}
