/*
 * Policy variant with no location work. attachService runs runCycle, which does its maintenance
 * calls in one synchronous pass and ends with stopSelfService, letting the executor service finish
 * and release its wake lock. runAction only reports the action number as an app launch, and the
 * screen state is refreshed only when SDK config enables screen monitoring.
 */
package com.pririvia.co.de.eng.periodic;

import android.app.Service;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.pririvia.app.AppController;
import com.pririvia.co.DeviceUtils;
import com.pririvia.co.de.engine.EventLogger;
import com.pririvia.sdk.SDKConfig;

public class SDKPeriodicPolicy extends BasicPeriodicPolicy {

    public static final String CLASS_NAME3 = SDKPeriodicPolicy.class.getCanonicalName();

    @Override
    public void runAction(int v) {
        DeviceUtils.reportAppLaunch(v);
    }

    @Override
    public void attachService(Service service) {
        super.attachService(service);
        runCycle();
    }

    private void runCycle() {
        stopTripUpdates();
        if(SDKConfig.getInstance().isMonitorScreenState()) {
            refreshDisplayState();
        }
        checkAppUpdate();
        startBackgroundTasks();
        onCycleEnd();
        updateBatteryState();
        stopSelfService();
    }

    /**
     * Empty because runCycle never calls startTracking.
     */
    @Override
    protected void onLocationUpdated(Location location) {
    }

    @Override
    protected void onNoLocation() {

    }

    private void refreshDisplayState() {
        boolean display = DeviceUtils.isScreenOn2(getContext());
        boolean changed = AppController.getInstance().getStore().getStorage().updateScreenState(display);
        if(changed) {
            EventLogger.getInstance().logEvent(EventLogger.EventType.display_state_changed, (display ? "1" : "0"));
        }
    }

    /**
     * Reads nothing, as writeToParcel writes nothing; the instance carries no state.
     */
    public SDKPeriodicPolicy(Parcel in) {

    }

    public SDKPeriodicPolicy() {
        super();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

    }

    public static final Parcelable.Creator<SDKPeriodicPolicy> CREATOR = new SDKPeriodicPolicyCreator();
}
