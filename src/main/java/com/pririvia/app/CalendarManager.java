/*
 * Keeps device geofences matched to the schedule entries for the current region and day of week.
 * dispatchAction starts the service only when frequent location is enabled in SDKConfig. A start
 * with no action or the UP_LO action refreshes the region: the calendar is re-fetched through
 * CalendarFetchListener when it is at least a day old. Otherwise resolveRegion reverse-geocodes
 * the location, and if the region or day changed, syncGeofences hands GManipulator geofences to
 * register, or old ids to remove first. Starts with GE_REM or GE_AD carry the outcome of such an
 * operation and update the stored ids, locations, sync time and region code.
 */
package com.pririvia.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.IBinder;

import com.pririvia.co.de.engine.GManipulator;
import com.pririvia.location.geo.GWrapper;
import com.pririvia.io.network.RequestSender;
import com.pririvia.sdk.SDKConfig;
import com.google.gson.JsonSyntaxException;
import com.google.gson.Gson;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CalendarManager extends Service {

    public static final String TAG = CalendarManager.class.getCanonicalName();

    /**
     * Reloaded from storage on every accepted start and read by resolveRegion when picking the
     * day's entries.
     */
    RegionSchedule geoStore;

    /**
     * Set on the first accepted start and cleared only in onDestroy, so while the service instance
     * lives, later starts are ignored, including result actions.
     */
    private boolean running;

    /**
     * Does nothing when frequent location is disabled; params, when given, are copied into the
     * intent extras.
     */
    public static void dispatchAction(String action, Bundle params, Context context) {

        if (SDKConfig.getInstance().isFrequentLocation()) {
            Intent i = new Intent(context, CalendarManager.class);
            i.setAction(action);

            if (params != null) {
                i.putExtras(params);
            }

            context.startService(i);
        }
    }

    /**
     * An empty stored string, or JSON that throws JsonSyntaxException, leaves the freshly
     * constructed empty schedule as the result.
     */
    public static RegionSchedule loadGeoStore() {
        String json = AppController.getInstance().getStore().getStorage().getCalendarJson();
        RegionSchedule rs = new RegionSchedule();

        if (json.length() > 0) {
            Gson gson = new Gson();

            try {
                rs = gson.fromJson(json, RegionSchedule.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        return rs;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Without a client id the service stops before any location or geofence work.
        if (!DeviceUtils.isClientIdSet()) {
            stopSelf();
        } else {

            if (!running) {

                running = true;

                geoStore = loadGeoStore();

                // The location extra may be absent; resolveRegion stops the service when it
                // receives null.
                LatLng currentLocation = intent.getParcelableExtra("cal_bu_loc");
                String action = intent.getAction();

                if (action != null && !action.equals("com.pririvia.app.Ca.UP_LO")) {

                    if (action.equals("com.pririvia.app.Ca.GE_REM")) {

                        // Only a successful removal clears the stored ids and locations. With
                        // nothing left to register, the sync time and region are recorded now;
                        // otherwise the remaining geofences are sent to GManipulator with the same
                        // region code, and that add result records them later.
                        if (intent.getBooleanExtra("g_op_st", false)) {
                            AppController.getInstance().getStore().getStorage().setSafeFileGenName("");
                            AppController.getInstance().getStore().getStorage().setSafeFileLocations((ArrayList<LatLng>) null);
                            ArrayList<GWrapper> remaining = intent.getParcelableArrayListExtra("com.pririvia.core.dt.GM.FL_GE_REG_K");

                            if (remaining == null || remaining.size() == 0) {
                                AppController.getInstance().getStore().getStorage().setGeofenceSyncTime(System.currentTimeMillis());
                                AppController.getInstance().getStore().getStorage().setRegionCode(intent.getStringExtra("lo_co"));
                            } else {

                                Bundle params = new Bundle();
                                params.putString("lo_co", intent.getStringExtra("lo_co"));
                                params.putParcelableArrayList("com.pririvia.core.dt.GM.FL_GE_REG_K", remaining);

                                GManipulator.startAction("com.pririvia.core.dt.GM.REG_FL_GEOS", params, getApplicationContext());
                            }
                        }

                        stopSelf();

                    } else if (action.equals("com.pririvia.app.Ca.GE_AD")) {

                        if (intent.getBooleanExtra("g_op_st", false)) {

                            ArrayList<GWrapper> nearby = intent.getParcelableArrayListExtra("com.pririvia.core.dt.GM.FL_GE_REG_K");
                            // Ids are joined with ";" in list order; for example "12big" and
                            // "40big" become "12big;40big", which is the format removeGeofences
                            // splits. The sync time and region code are recorded even when the
                            // list is empty.
                            ArrayList<LatLng> locations = new ArrayList<LatLng>(nearby != null ? nearby.size() : 0);

                            if (nearby != null && nearby.size() != 0) {

                                StringBuilder stringBuilder = new StringBuilder();

                                for (GWrapper g : nearby) {

                                    locations.add(g.getPoint());

                                    if (stringBuilder.length() != 0) {
                                        stringBuilder.append(";");
                                    }

                                    stringBuilder.append(g.getId());
                                }

                                AppController.getInstance().getStore().getStorage().setSafeFileGenName(stringBuilder.toString());
                                AppController.getInstance().getStore().getStorage().setSafeFileLocations(locations);
                            }

                            AppController.getInstance().getStore().getStorage().setGeofenceSyncTime(System.currentTimeMillis());
                            AppController.getInstance().getStore().getStorage().setRegionCode(intent.getStringExtra("lo_co"));
                        }

                        stopSelf();
                    }

                } else {
                    refreshRegion(currentLocation);
                }
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Reverse-geocodes one address and builds a region key: the lowercase country code, plus the
     * state abbreviation for the US. For example, "US" and a state abbreviated "CA" give "usca",
     * while "DE" gives "de", and a missing country gives "". Every path that does not resync
     * geofences stops the service.
     */
    void resolveRegion(LatLng location) {

        if (location == null) {
            stopSelf();
        } else {
            if (Geocoder.isPresent()) {

                Geocoder geocoder = new Geocoder(this, Locale.US);

                try {

                    // A blocking lookup; an IOException is printed and ends the service without a
                    // resync.
                    List<Address> addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1);

                    if (addresses != null && addresses.size() > 0) {

                        Address fromMap = addresses.get(0);

                        String country = fromMap.getCountryCode();
                        String state = fromMap.getAdminArea();

                        country = country == null ? "" : country;
                        state = state == null ? "" : com.pririvia.co.DeviceUtils.getStateAbbreviation(state);

                        String region = country.toLowerCase(Locale.US);

                        if (country.equalsIgnoreCase("us")) {
                            region = (country + state).toLowerCase(Locale.US);
                        }

                        // A sync time of 0 maps to day 0, which never matches a real day of week,
                        // so the first run always syncs.
                        int prevDay = dayOfWeek(AppController.getInstance().getStore().getStorage().getGeofenceSyncTime());
                        int currDay = dayOfWeek(System.currentTimeMillis());

                        // A resync happens when the weekday changed or the region key differs,
                        // ignoring case, from the stored one; otherwise there is nothing to
                        // update.
                        if (currDay != prevDay) {
                            syncGeofences(geoStore.getEntries(currDay, region), region);
                        } else if (!region.equalsIgnoreCase(AppController.getInstance().getStore().getStorage().getRegionCode())) {
                            syncGeofences(geoStore.getEntries(currDay, region), region);
                        } else {
                            stopSelf();
                        }
                    } else {
                        stopSelf();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    stopSelf();
                }
            } else {
                stopSelf();
            }
        }
    }

    private void refreshRegion(LatLng location) {
        // The threshold is 86,400,000 ms, or 24 hours, since the last calendar fetch.
        if (System.currentTimeMillis() - AppController.getInstance().getStore().getStorage().getCalendarFetchTime() >= 1000 * 60 * 60 * 24) {
            // The fetch listener receives the service and the location, which presumably continue
            // the flow once the calendar arrives.
            RequestSender.sendCalendar(String.valueOf(AppController.getInstance().getStore().getStorage().getConfigId()), getApplicationContext(), new CalendarFetchListener(this, location));
        } else {
            resolveRegion(location);
        }
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Turns schedule entries into GWrapper objects with radius 2000 and fixed remaining arguments.
     * With no stored geofences, they are registered directly, or the sync is recorded if there are
     * none. Otherwise the old ids are removed first, with the new list passed along as the
     * geofences remaining to register.
     */
    private void syncGeofences(List<RegionSchedule.RegionEntry> entries, String regionKey) {

        String currentGeofences = AppController.getInstance().getStore().getStorage().getSafeFileGenName();
        ArrayList<GWrapper> wrappers = new ArrayList<GWrapper>(entries != null ? entries.size() : 0);
        String id;

        if (entries != null) {
            for (RegionSchedule.RegionEntry entry : entries) {

                // For example, location number 17 gives the id "17big".
                id = String.valueOf(entry.getLocationNum() + "big");

                wrappers.add(new GWrapper(
                        id, entry.getLon(), entry.getLat(), 2000.0F, -1L, 3)
                );
            }
        }

        if (currentGeofences == null || currentGeofences.length() == 0) {

            if (wrappers.size() != 0) {

                Bundle params = new Bundle();
                params.putString("lo_co", regionKey);
                params.putParcelableArrayList("com.pririvia.core.dt.GM.FL_GE_REG_K", wrappers);
                GManipulator.startAction("com.pririvia.core.dt.GM.REG_FL_GEOS", params, getApplicationContext());

            } else {
                AppController.getInstance().getStore().getStorage().setGeofenceSyncTime(System.currentTimeMillis());
                AppController.getInstance().getStore().getStorage().setRegionCode(regionKey);
            }

            stopSelf();

        } else {
            // Removal carries the new list, and the GE_REM handler registers it once removal
            // succeeds.
            removeGeofences(wrappers, regionKey);
            stopSelf();
        }

    }

    /**
     * Splits the stored ";"-joined ids into the removal list. Nothing is sent when storage holds
     * no ids, and an empty remaining list is left out of the bundle.
     */
    private void removeGeofences(ArrayList<GWrapper> remaining, String key) {
        String geofences = AppController.getInstance().getStore().getStorage().getSafeFileGenName();

        if (geofences != null && geofences.length() != 0) {

            String[] oldIds = geofences.split(";");
            ArrayList<String> removalIds = new ArrayList<String>();

            for (String raw : oldIds) {
                removalIds.add(raw);
            }

            Bundle params = new Bundle();

            if (remaining != null && remaining.size() != 0) {
                params.putParcelableArrayList("com.pririvia.core.dt.GM.FL_GE_REG_K", remaining);
            }

            params.putString("lo_co", key);
            params.putStringArrayList("com.pririvia.core.dt.GM.FL_GE_REM_K", removalIds);

            GManipulator.startAction("com.pririvia.core.dt.GM.REM_FL_GEOS", params, getApplicationContext());

        }
    }

    /**
     * Returns 0 for a time of 0, otherwise Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7
     * for Saturday, in the device's default time zone.
     */
    private int dayOfWeek(long time) {
        int result = 0;

        if (time == 0L) {
            result = 0;
        } else {
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(time);
            result = now.get(Calendar.DAY_OF_WEEK);
        }

        return result;
    }
}
