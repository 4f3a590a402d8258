package com.pririvia.co.de.eng.periodic;

import android.app.Service;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.pririvia.app.AppController;
import com.pririvia.app.SessionState;
import com.pririvia.co.DeviceUtils;
import com.pririvia.co.de.engine.EventLogger;
import com.pririvia.location.geo.GWrapper;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Polling policy chosen by PeriodicPolicyHolder when background polling is allowed and the polling
 * period mode is zero or below. It keeps no parcel state: the Parcel constructor reads nothing and
 * writeToParcel writes nothing, so the two must stay in step.
 */
public class SporadicPeriodicPolicy extends BasicPeriodicPolicy {
    public static final String TAG = SporadicPeriodicPolicy.class.getCanonicalName();

    public static final Parcelable.Creator<SporadicPeriodicPolicy> CREATOR = new SporadicPeriodicPolicyCreator();

    @SuppressWarnings("UnusedParameters")
    public SporadicPeriodicPolicy() {

    }

    @SuppressWarnings("UnusedParameters")
    public SporadicPeriodicPolicy(Parcel in) {

    }

    @Override
    public void runAction(int action) {
        // Actions 1 and 4 start the executor only if startExecutorIfDue's checks pass. Actions 2, 3
        // and any unknown value start it at once. Actions 3 and 4 first report launch codes 10 and
        // 11.
        switch (action) {
            case 1:
                startExecutorIfDue();
                break;
            case 2:
                startPolicyExecutor();
                break;
            case 3:
                DeviceUtils.reportAppLaunch(10);
                startPolicyExecutor();
                break;
            case 4:
                DeviceUtils.reportAppLaunch(11);
                startExecutorIfDue();
                break;
            default:
                startPolicyExecutor();
        }
    }

    /**
     * The executor starts when the stored next launch time has passed. It also starts early if no
     * launch time is stored, if the last fix is 15 minutes old or more, or if a trip is being
     * tracked. Otherwise the call does nothing.
     */
    private void startExecutorIfDue() {
        long nextExecTm = AppController.getInstance().getStore().getStorage().getNextLaunchTime();
        long lastUpdData = AppController.getInstance().getStore().getStorage().getLastLocationTimeUpdate();
        long timeCache = System.currentTimeMillis() - lastUpdData;
        if (System.currentTimeMillis() >= nextExecTm) {
            startPolicyExecutor();
        } else {
            // 900000 ms = 15 minutes since the last location update
            if (
                    nextExecTm <= 0 ||
                            (timeCache >= 900000L) ||
                            SessionState.getInstance().isTracking()) {
                startPolicyExecutor();
            }
        }
    }

    @Override
    public void attachService(Service service) {
        super.attachService(service);
        requestNetworkLocation();
    }

    private void requestNetworkLocation() {
        super.stopBackgroundTasks();
        // A scheduled reset is consumed once per attach: the flag is cleared and the reset is
        // marked done.
        if (AppController.getInstance().getStore().getStorage().isResetScheduled()) {
            AppController.getInstance().getStore().getStorage().setResetScheduled(false);
            AppController.getInstance().getStore().getStorage().setResetDone(true);
        }
        scheduleAlarms();
        stopTripUpdates();
        refreshGcm();
        refreshEndpoint();
        checkAppUpdate();
        startBackgroundTasks();
        onCycleEnd();
        updateBatteryState();
        startTracking();
        EventLogger.getInstance().logEvent(EventLogger.EventType.debug, "tick");
    }

    /**
     * Measures the distance in miles to the nearest geofence. The -1 means no distance yet, so an
     * empty list leaves it at -1 and the result false.
     */
    private boolean hasMovedBeyond(Location cl) {
        boolean res = false;
        LatLng curLoc = new LatLng(cl.getLatitude(), cl.getLongitude());
        List<GWrapper> geofenceList = AppController.getInstance().getStore().getStorage().getGWrappers();
        double maxAbsDist = -1.0d;

        // distance to the nearest geofence
        for (GWrapper gg : geofenceList) {
            double geLoc = DeviceUtils.distanceMeters(curLoc, gg.getPoint());

            if (maxAbsDist < 0.0) {
                maxAbsDist = geLoc;
            } else
            if (maxAbsDist > geLoc){
                maxAbsDist = geLoc;
            }
        }

        // Only a nearest geofence more than 5000 miles away counts as having moved beyond.
        if (maxAbsDist > 5000) {
            res = true;
            EventLogger.getInstance().logEvent(EventLogger.EventType.polling_cur_geo_upd, curLoc.latitude + "," + curLoc.longitude);
        }

        return res;
    }

    @Override
    protected void onLocationUpdated(Location location) {

        // The last location time is stamped only for a real fix. A null location is still
        // recorded, and the alarm is still rescheduled.
        if (location != null) {
            AppController.getInstance().getStore().getStorage().setLastLocationTimeUpdate(System.currentTimeMillis());
            if (!SessionState.getInstance().isTracking()) {
                hasMovedBeyond(location);
            } else {
                sendTypedLocation(104, new LatLng(location.getLatitude(), location.getLongitude()));
            }
            sendLocationToApp(new LatLng(location.getLatitude(), location.getLongitude()));
            sendCalendarLocation(location);
        }
        EventLogger.getInstance().recordLocation(location);
        rescheduleAll();
    }

    @Override
    protected void onNoLocation() {
        rescheduleAll();
    }

    /**
     * The next alarm is set before the service stops itself, so a wakeup is always pending after
     * each poll.
     */
    private void rescheduleAll() {
        scheduleAlarm();
        stopSelfService();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    /**
     * The interval is one hour (3600000 ms), or two minutes (120000 ms) while tracking. The stored
     * next launch time, for example now + 3600000, is what startExecutorIfDue compares against.
     */
    private void scheduleAlarm() {
        long to = 3600000;

        if (SessionState.getInstance().isTracking()) {
            to = 120000;
        }
        scheduleAlarm(2, to, "com.pririvia.dt.LaunchService", getContext());
        AppController.getInstance().getStore().getStorage().setNextLaunchTime(System.currentTimeMillis() + to);
    }
}
