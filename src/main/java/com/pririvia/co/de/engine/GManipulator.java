/*
 * A service that turns geofence commands, sent as intent actions through startAction, into stored
 * GWrapper circles, and registers or removes them through GeofenceManager. startAction starts it
 * only when region monitoring is on, after taking a shared, non-reference-counted partial wake
 * lock that onDestroy releases. onStartCommand runs under a lock and ignores commands while an
 * earlier one still has the service running. For each accepted command it registers a local
 * receiver, then stores circles and registers the whole store, removes ids, or calls stopSelf when
 * there is nothing to do. Radii come from the stored top range, and the stored top index picks the
 * circle layout.
 */
package com.pririvia.co.de.engine;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pririvia.app.AppController;
import com.pririvia.location.geo.GWrapper;
import com.pririvia.location.geo.GeofenceManager;
import com.pririvia.sdk.SDKConfig;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class GManipulator extends Service {

    public static final String CLASS_NAME = GManipulator.class.getCanonicalName();
    /**
     * One lock shared by all starts. It is created lazily inside the synchronized getter and is
     * volatile so that onDestroy sees the same instance.
     */
    private static volatile PowerManager.WakeLock wakeLock = null;

    public static void startAction(String action, Bundle extras, Context ctx) {
        // When region monitoring is off or the action is empty, nothing is started and no wake
        // lock is taken.
        if (SDKConfig.getInstance().isMonitorRegions()
                && !TextUtils.isEmpty(action)) {
            Intent serviceIntent = new Intent(ctx, GManipulator.class);
            serviceIntent.setAction(action);
            if (extras != null) {
                serviceIntent.putExtras(extras);
            }
            acquireAndStart(ctx, serviceIntent);
        }
    }

    private static void acquireAndStart(Context ctx, Intent serviceIntent) {
        // Acquired before startService so the device stays awake until the service runs. Because
        // the lock is not reference counted, several starts are undone by one release.
        getWakeLock(ctx.getApplicationContext()).acquire();
        ctx.startService(serviceIntent);
    }

    /**
     * Synchronized so that concurrent first calls create only one wake lock; callers pass the
     * application context.
     */
    private static synchronized PowerManager.WakeLock getWakeLock(Context ctx) {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock newWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CLASS_NAME);
            newWakeLock.setReferenceCounted(false);
            wakeLock = newWakeLock;
        }
        return wakeLock;
    }

    /**
     * Reset to true for each accepted command and cleared only for type 104 updates.
     */
    private boolean fenceFlag = true;
    private final Object lock = new Object();
    /**
     * True from the first accepted command until onDestroy; while it is set, further start
     * commands return without doing anything.
     */
    private boolean running;

    private IntentFilter filter;
    private BroadcastReceiver geoReceiver;
    /**
     * The intent of the most recently accepted command; cleared when the service is created.
     */
    Intent lastIntent;

    @Override
    public void onCreate() {
        super.onCreate();

        lastIntent = null;
        // The receiver and filter are built once here, registered for each accepted command and
        // unregistered in onDestroy.
        geoReceiver = new GeoActionReceiver(this);
        filter = new IntentFilter("com.pririvia.dt.g.A_G_A_E");
        filter.addAction("com.pririvia.dt.g.A_G_D");
        filter.addAction("com.pririvia.dt.g.A_G_R_E");
        filter.addAction("com.pririvia.dt.g.A_G_A");
        filter.addAction("com.pririvia.dt.g.A_CO_E");
    }
    /**
     * Joins ids with ";", so ["a","b"] gives "a;b"; a null list gives an empty string.
     */
    String joinIds(List<String> ids) {
        if (ids == null) {
            return "";
        }
        StringBuilder idsJoined = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) {
                idsJoined.append(";");
            }
            idsJoined.append(ids.get(i));
        }
        return idsJoined.toString();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Holding the same lock as onDestroy makes checking and setting running atomic with its
        // reset.
        synchronized (lock) {
            if (running) {
                return START_NOT_STICKY;
            }
            fenceFlag = true;
            running = true;

            // Registered even for a null intent or action, which then stops at once; onDestroy
            // unregisters it.
            registerGeoReceiver();

            if (intent == null || intent.getAction() == null) {
                stopSelf();

            } else {
                lastIntent = intent;
                String action = intent.getAction();
                if (action.equals("com.pririvia.core.dt.GM.I_F_LA")) {

                    EventLogger.getInstance().logEvent(EventLogger.EventType.geo_action_first_launch);

                    handleFirstLaunch();
                } else if (action.equals("com.pririvia.core.dt.GM.I_UP_LA")) {

                    EventLogger.getInstance().logEvent(EventLogger.EventType.geo_action_upgrade_app);
                    restoreEndAndCurrent();

                } else if (action.equals("com.pririvia.core.dt.GM.INIT_BOOT")) {

                    EventLogger.getInstance().logEvent(EventLogger.EventType.geo_action_reg_end_upon_boot);

                    // Set before the end fence is restored; the UP_F_LO_AF_BO action clears it
                    // after storing a current fence.
                    AppController.getInstance().getServices().getStorage().setWaitingForPollingLocation(true);
                    // register a stored end geofence, if any
                    if (!restoreEndIfPresent()) {
                        stopSelf();
                    }

                } else if (action.equals("com.pririvia.core.dt.GM.UP_F_LO_AF_BO")) {

                    EventLogger.getInstance().logEvent(EventLogger.EventType.geo_action_reg_cur_upon_boot);

                    LatLng loc = intent.getParcelableExtra("com.pririvia.core.dt.GM.EXTRA_LO_KEY");
                    // Type 2 stores only "cur" circles around the given point and then registers
                    // every stored fence.
                    updateGeofences(2, loc);
                    AppController.getInstance().getServices().getStorage().setWaitingForPollingLocation(false);

                } else if (action.equals("com.pririvia.core.dt.GM.UP_F_LO_UP")) {

                    EventLogger.getInstance().logEvent(EventLogger.EventType.geo_action_f_loc_upd_or_readding);

                    LatLng loc = intent.getParcelableExtra("com.pririvia.core.dt.GM.EXTRA_LO_KEY");
                    // Type 3 stores both end and cur circles, then clears the waiting flag that
                    // handleFirstLaunch sets when it has no location.
                    updateGeofences(3, loc);
                    AppController.getInstance().getServices().getStorage().setWaitingForCurPollingLocation(false);
                } else if (action.equals("com.pririvia.core.dt.GM.UP_BY_T")) {

                    // The type decides both the radii and how the location extra is read: 105
                    // expects an array of points, and any other type expects a single point.
                    int type = intent.getIntExtra("com.pririvia.core.dt.GM.EXTRA_TYPE_KEY", -1);
                    if (type == 104) {
                        fenceFlag = false;
                    }

                    LatLng[] points;
                    if (type == 105) {
                        Parcelable[] locs = intent.getParcelableArrayExtra("com.pririvia.core.dt.GM.EXTRA_LO_KEY");
                        points = new LatLng[locs.length];
                        for (int i = 0; i < locs.length; i++) {
                            // Each parcelable in the array is cast to LatLng, keeping its position
                            // in the array.
                            points[i] = (LatLng) locs[i];
                        }
                    } else {
                        LatLng loc = intent.getParcelableExtra("com.pririvia.core.dt.GM.EXTRA_LO_KEY");
                        points = new LatLng[] {
                                loc
                        };
                    }

                    // A type with no case in updateGeofences, such as the -1 default, stores
                    // nothing and stops the service.
                    updateGeofences(type, points);
                } else if (action.equals("com.pririvia.core.dt.GM.RE_GE_AL")) {

                    // Every stored id is removed from the geofencing client. An empty store ends
                    // in stopSelf inside removeGeofences, and storage itself is left unchanged
                    // here.
                    List<GWrapper> gw = AppController.getInstance().getServices().getStorage().getGWrappers();
                    ArrayList<String> ids = new ArrayList<>();
                    for (GWrapper wrapper : gw) {
                        ids.add(wrapper.getId());
                    }
                    removeGeofences(ids, this);
                } else if (action.equals("com.pririvia.core.dt.GM_UP_TOP")) {

                    // Only ids containing "end" or "cur" are removed; all other stored fences stay
                    // registered.
                    List<GWrapper> gw = AppController.getInstance().getServices().getStorage().getGWrappers();
                    ArrayList<String> ids = new ArrayList<>();
                    for (GWrapper wrapper : gw) {
                        String id = wrapper.getId();
                        if (id.contains("end") || id.contains("cur")) {
                            ids.add(id);
                        }
                    }
                    removeGeofences(ids, this);
                } else if (action.equals("com.pririvia.core.dt.GM.REG_FL_GEOS")) {
                    // These wrappers go straight to GeofenceManager and, unlike in
                    // updateGeofences, are not saved to storage.
                    List<GWrapper> gw = intent.getParcelableArrayListExtra("com.pririvia.core.dt.GM.FL_GE_REG_K");
                    if (gw == null || gw.size() == 0) {
                        stopSelf();
                        return START_NOT_STICKY;
                    }
                    List<Geofence> fences = new ArrayList<>(gw.size());
                    for (GWrapper wrapper : gw) {
                        fences.add(wrapper.toGeofence());
                    }
                    new GeofenceManager(this).addGeofences(fences);
                } else if (action.equals("com.pririvia.core.dt.GM.REM_FL_GEOS")) {
                    // A null or empty list ends in stopSelf inside removeGeofences.
                    ArrayList<String> ids = intent.getStringArrayListExtra("com.pririvia.core.dt.GM.FL_GE_REM_K");
                    if (ids != null && ids.size() == 0) {
                    }
                    removeGeofences(ids, this);
                }
            }
        }
        // Every path returns START_NOT_STICKY, so the system does not recreate the service after
        // killing it.
        return START_NOT_STICKY;
    }

    /**
     * Restores at most one end fence and one current fence, taken from the first stored wrappers
     * whose ids contain "end" and "cur". Each updateGeofences call stores circles and registers
     * the whole store. If neither is found, the service stops.
     */
    private void restoreEndAndCurrent() {
        List<GWrapper> wrappers = AppController.getInstance().getServices().getStorage().getGWrappers();
        boolean current = false;
        boolean end = false;
        for (GWrapper wrapper : wrappers) {
            if (!end && wrapper.getId().contains("end")) {
                updateGeofences(1, wrapper.getPoint());
                end = true;
            }
            if (!current && wrapper.getId().contains("cur")) {
                updateGeofences(2, wrapper.getPoint());
                current = true;
            }
        }
        if (!end && !current) {
            stopSelf();
        }
    }

    /**
     * Returns true after re-adding circles around the first stored wrapper whose id contains
     * "end"; false tells the caller to stop the service.
     */
    private boolean restoreEndIfPresent() {
        for (GWrapper wrapper : AppController.getInstance().getServices().getStorage().getGWrappers()) {
            if (wrapper.getId().contains("end")) {
                updateGeofences(1, wrapper.getPoint());
                return true;
            }
        }
        return false;
    }

    /**
     * With no last-known location, the waiting flag is set and the service stops; the UP_F_LO_UP
     * action clears that flag.
     */
    private void handleFirstLaunch() {
        LatLng loc = getLastKnownLatLng();

        if (loc == null) {
            AppController.getInstance().getServices().getStorage().setWaitingForCurPollingLocation(true);
            stopSelf();
        } else {
            updateGeofences(3, loc);
        }
    }

    /**
     * Picks, across all providers, the last-known fix with the smallest accuracy value. For
     * example, fixes of 30 m and 12 m give the 12 m one. Returns null when no provider has a fix.
     */
    private LatLng getLastKnownLatLng() {
        LatLng latLng = null;

        LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        Location bestLocation = null;
        Location location;
        for (String provider : locationManager.getAllProviders()) {
            location = locationManager.getLastKnownLocation(provider);

            if (location != null) {
                if (bestLocation == null || location.getAccuracy() < bestLocation.getAccuracy()) {
                    bestLocation = location;
                }
            }
        }

        if (bestLocation != null) {
            latLng = new LatLng(bestLocation.getLatitude(), bestLocation.getLongitude());
        }

        return latLng;
    }

    @Override
    public void onDestroy() {
        // Uses the same lock as onStartCommand so running is reset consistently; the wake lock is
        // released only if it is held.
        synchronized (lock) {
            unregisterGeoReceiver();
            running = false;
            PowerManager.WakeLock wakeLock = getWakeLock(getApplicationContext());
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            super.onDestroy();
        }
    }

    protected void registerGeoReceiver() {

        LocalBroadcastManager.getInstance(this).registerReceiver(geoReceiver, filter);
    }

    protected void unregisterGeoReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(geoReceiver);
    }

    /**
     * Labels used only in the debug log line written by updateGeofences.
     */
    private String typeName(int type) {
        String s;
        switch(type) {
            case 104:
                s = "sos";
                break;
            case 105:
                s = "tail";
                break;
            case 2:
                s = "cur";
                break;
            case 3:
                s = "both";
                break;
            case 1:
                s = "stay";
                break;
            default:
                s = "unknown";
        }
        return s;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Stores circles for the type around points[0], or around every point for type 105, with radii
     * r, 2r and 3r from the stored top range. It then registers every stored fence, not only the
     * new ones. For example, r = 100 gives 100, 200 and 300. No points, or a type with no case,
     * registers nothing and stops the service.
     */
    private synchronized void updateGeofences(int type, LatLng... points) {
        boolean registerNewGeofences = false;
        int r = AppController.getInstance().getServices().getStorage().getTopRange();

        if (points == null || points.length == 0) {
        }
        else {
            EventLogger.getInstance().logEvent(EventLogger.EventType.debug, "upd geo " + typeName(type) + " to " + points[0]);

            switch (type) {
                case 3:
                    float[] radi = new float[]{
                            r, 2 * r, 3 * r
                    };
                    addGeofencesWithMode("end", points[0].latitude, points[0].longitude, radi);
                    addGeofencesWithMode("cur", points[0].latitude, points[0].longitude, radi);

                    registerNewGeofences = true;
                    break;
                case 1:
                    float[] floats = new float[]{
                            r, 2 * r, 3 * r
                    };
                    addGeofencesWithMode("end", points[0].latitude, points[0].longitude, floats);

                    registerNewGeofences = true;
                    break;
                // Type 104 uses fixed radii of 2000 and 5000 and always the multi-radius layout,
                // whatever the geo mode.
                case 104:
                    float[] sosRadi = new float[]{
                            2000, 5000
                    };
                    addGeofences("sos", points[0].latitude, points[0].longitude, sosRadi);

                    registerNewGeofences = true;
                    break;
                case 2:
                    float[] _r = new float[]{
                            r, 2 * r, 3 * r
                    };
                    addGeofencesWithMode("cur", points[0].latitude, points[0].longitude, _r);

                    registerNewGeofences = true;
                    break;
                // Type 105 uses one fixed 500 radius per point, with suffixes tail0, tail1 and so
                // on, in array order.
                case 105:
                    float[] rs = new float[]{
                            500
                    };
                    int i = 0;
                    for (LatLng loc : points) {
                        addGeofences("tail" + i, loc.latitude, loc.longitude, rs);
                        i++;
                    }

                    registerNewGeofences = true;
                    break;
            }
        }

        if (registerNewGeofences) {
            registerGeofences(this);
        } else {
            stopSelf();
        }
    }

    /**
     * Re-adds end and cur circles for wrappers whose ids contain "0end"/"endS" or "0cur"/"curS",
     * using the current top range. It then registers the whole store, and stops if the store is
     * empty.
     */
    void restoreFences(List<GWrapper> oldFences) {
        int r = AppController.getInstance().getServices().getStorage().getTopRange();
        for (GWrapper wrapper: oldFences) {
            LatLng point = wrapper.getPoint();
            if (wrapper.getId().contains("0end") || wrapper.getId().contains("endS")) {
                float[] r1 = new float[]{
                        r, 2 * r, 3 * r
                };
                addGeofencesWithMode("end", point.latitude, point.longitude, r1);
            } else if (wrapper.getId().contains("0cur") || wrapper.getId().contains("curS")) {
                float[] r2 = new float[]{
                        r, 2 * r, 3 * r
                };
                addGeofencesWithMode("cur", point.latitude, point.longitude, r2);
            }
        }
        registerGeofences(this);
    }

    /**
     * Always uses the multi-radius layout; each resulting circle is only saved to storage, and
     * registration happens later through registerGeofences.
     */
    private synchronized void addGeofences(String suffix, double lat, double lng, float[] ir) {
        List<GWrapper> circles = GeoCircles.pointsAround(lat, lng, ir, suffix);
        for (GWrapper circle : circles) {
            AppController.getInstance().getServices().getStorage().saveGWrapper(circle);
        }
    }

    /**
     * Modes 0 and 1 use only the first radius, while mode 2 passes the whole array. For example,
     * {100, 200, 300} uses only 100 in modes 0 and 1. An empty array throws.
     */
    private synchronized void addGeofencesWithMode(String suffix, double lat, double lng, float[] ir) {
        if (ir.length == 0) {
            throw new IllegalArgumentException("require radius");
        }
        int mode = getGeoMode();
        List<GWrapper> points = new ArrayList<>();
        switch (mode) {
            case 0:
                points = GeoCircles.circleAround(lat, lng, ir[0], suffix);
                break;
            case 1:
                points = GeoCircles.doubleCircleAround(lat, lng, ir[0], suffix);
                break;
            case 2:
                points = GeoCircles.pointsAround(lat, lng, ir, suffix);
                break;
        }

        for (GWrapper circle : points) {
            AppController.getInstance().getServices().getStorage().saveGWrapper(circle);
        }
    }

    /**
     * A null or empty list leaves storage untouched.
     */
    void removeFromStore(ArrayList<String> ids) {
        if (ids != null && ids.size() != 0) {
            AppController.getInstance().getServices().getStorage().removeGWrappers(ids);
        }
    }


    /**
     * Converts every stored wrapper, so a registration always covers the whole store.
     */
    private List<Geofence> buildGeofences() {
        List<GWrapper> stored = AppController.getInstance().getServices().getStorage().getGWrappers();
        List<Geofence> geofences = new ArrayList<Geofence>(stored.size());
        for (GWrapper wrapper : stored) {
            geofences.add(wrapper.toGeofence());
        }
        return geofences;
    }

    /**
     * Removes ids only through GeofenceManager; storage is changed separately, by removeFromStore.
     */
    private void removeGeofences(ArrayList<String> ids, Context ctx) {
        if (ids == null || ids.size() == 0) {
            stopSelf();
            return;
        }

        GeofenceManager geofenceManager = new GeofenceManager(ctx);
        geofenceManager.removeGeofences(ids);
    }

    /**
     * With an empty store nothing is registered and the service stops.
     */
    private void registerGeofences(Context ctx) {
        List<Geofence> gf = buildGeofences();
        if (gf.size() == 0) {
            stopSelf();
        } else {
            GeofenceManager geofenceManager = new GeofenceManager(ctx);
            geofenceManager.addGeofences(gf);
        }
    }

    /**
     * Stored indexes outside 0 to 2 fall back to mode 1, so both -1 and 5 give 1.
     */
    private int getGeoMode() {
        int mode = AppController.getInstance().getServices().getStorage().getTopIndex();
        if (mode < 0 || mode > 2) {
            mode = 1;
        }
        return mode;
    }
}
