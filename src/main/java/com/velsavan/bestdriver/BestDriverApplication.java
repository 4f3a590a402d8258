/*
 * Sets up the process when the application starts. It initializes the Facebook and the SDK, starts
 * AppController with a trip notifier, a configuration wrapper and app storage, and then wires
 * logging, the engine event receiver, preference defaults, tips, the competition service and
 * config. It also holds the current activity for others to read and logs memory figures when the
 * system reports low memory.
 */
package com.velsavan.bestdriver;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

import com.pririvia.app.AppController;
import com.pririvia.app.ComponentHolder;
import com.pririvia.co.DeviceUtils;
import com.pririvia.co.de.engine.EngineEventsReceiver2;
import com.pririvia.co.de.engine.EventLogger;
import com.pririvia.sdk.SDKInitializer;
import com.velsavan.bestdriver.app.DrvConfigurationWrapper;
import com.velsavan.bestdriver.app.TipsManager;
import com.velsavan.bestdriver.app.TripNotifier;
import com.velsavan.bestdriver.io.cache.AppStorage;
import com.velsavan.bestdriver.v3.core.CompetitionManager;
import com.facebook.FacebookSdk;

public class BestDriverApplication extends Application {

    public final static String TAG = BestDriverApplication.class.getCanonicalName();
    private Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stops the process when the brand or model reads "generic", ignoring case, so none of the
        // setup below runs.
        if (Build.BRAND.equalsIgnoreCase("generic") || Build.MODEL.equalsIgnoreCase("generic")) {
           System.exit(0);
        }
        FacebookSdk.sdkInitialize(getApplicationContext());
        SDKInitializer.initialize("", null, getApplicationContext());

        // AppController must start before the getInstance calls below, which all go through its
        // store.
        AppController.start(this, new ComponentHolder(new TripNotifier(), new DrvConfigurationWrapper(), new AppStorage(getApplicationContext())));
        AppController.getInstance().getStore().getStorage().setAppLaunchFlag(true);
        EventLogger.getInstance().setContext(getApplicationContext());
        EngineEventsReceiver2.register(getApplicationContext());

        // With readAgain false, Android applies the XML defaults only if they have not been
        // applied before, so user-changed values survive restarts.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        TipsManager.start(this, false);

        startCompetitionService();
        // Config init runs last, after storage, logging and the competition service are in place.
        AppController.getInstance().getStore().getConfig().init(this);
    }

    private void startCompetitionService() {
        startService(new Intent(this, CompetitionManager.class));
    }

    /**
     * Stays null until some caller sets it.
     */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Expects at least three values; indexes 0 to 2 are logged as u, t and l.
        long[] memoryStat = DeviceUtils.getMemoryInfo();

        EventLogger.getInstance().logEvent(EventLogger.EventType.app_low_memory, "u:"+memoryStat[0] + ", t:" + memoryStat[1] + ", l:" + memoryStat[2]);
    }


}
