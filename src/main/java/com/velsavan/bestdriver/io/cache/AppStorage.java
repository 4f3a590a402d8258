/*
 * Stores the driver app's data on top of AppPreferences. Simple values go under fixed preference
 * keys. Car info, sprint tracker and virtual drivers are stored as Gson JSON. Key bytes and
 * bitmaps go to secure storage. Trips use the inherited trip methods, and migrateLegacyTrips moves
 * the older "trips_history_v3" list into that storage by loading each old entry as a StoredTrip
 * and saving it as TripData. Getters fall back to 0, false, "" or an empty object when their key
 * is absent.
 */
package com.velsavan.bestdriver.io.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.pririvia.location.geo.GWrapper;
import com.pririvia.io.storage.AppPreferences;
import com.velsavan.bestdriver.v3.model.CarInfo;
import com.velsavan.bestdriver.v3.model.TripData;
import com.velsavan.bestdriver.v3.model.TripHistoryDataItem;
import com.velsavan.bestdriver.v3.model.VirtualDriversManager;
import com.velsavan.bestdriver.v3.model.drivers.FBDriver;
import com.velsavan.bestdriver.v3.model.drivers.VirtualDriver;
import com.velsavan.bestdriver.v4.b.SprintTracker;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AppStorage extends AppPreferences {
    public static final String CLASS_NAME = AppStorage.class.getCanonicalName();

    public AppStorage(Context context) {
        super(context);
    }

    public void setLastTripDay(int i) {
        this.prefs.putInt("last_trip_day", i);
    }

    public void setCompetitionLastReportDay(int i) {
        this.prefs.putInt("competition_last_report_day", i);
    }

    public void setCurrentScore(int current_score) {
        this.prefs.putInt("current_score", current_score);
    }

    public void setCurrentDuration(int i) {
        this.prefs.putInt("current_duration", i);
    }

    public void setLastScoreTime(long j) {
        this.prefs.putLong("last_score_time", j);
    }

    public void setFbRegDone(boolean z) {
        this.prefs.putBoolean("fb_reg_done", z);
    }

    public void setGreenMiles(float f) {
        // The value goes under the key "green_money", and getGreenMiles reads the same key.
        this.prefs.putFloat("green_money", f);
    }

    public void setSavedMoney(float f) {
        this.prefs.putFloat("saved_money", f);
    }

    /**
     * A trip that cannot be found is ignored. Otherwise the trip is saved again with its read flag
     * set.
     */
    public void markTripAsRead(long j) {
        TripData tripData = (TripData) getTrip(j, TripData.class);
        if (tripData != null) {
            tripData.setIsRead(true);
            super.saveTrip(tripData, true);
        }
    }

    public boolean saveBitmap(String str, Bitmap bitmap) {
        return this.secureStorage.saveBitmap(str, bitmap);
    }

    @Override
    public boolean saveSecureString(String str, String str2, boolean z) {
        return this.secureStorage.writeText(str, str2, z);
    }

    public void saveVirtualDriver(VirtualDriver virtualDriver, boolean z) {
        Gson json = new Gson();
        // The key is the prefix plus the driver index, for example "fb_driver_2". getVirtualDriver
        // and deleteVirtualDriver build their keys from the DriversIndices value, so the keys
        // match only if both give the same string.
        String concat = z ? "dummy_driver_" : "fb_driver_";
        this.prefs.putString(concat + virtualDriver.getIndex(), json.toJson(virtualDriver));
    }

    @Override
    public void setUserId(int userId) {
        this.prefs.putInt("user_id", userId);
    }

    public int getLastTripDay() {
        return this.prefs.getInt("last_trip_day", 0);
    }

    public int getCompetitionLastReportDay() {
        return this.prefs.getInt("competition_last_report_day", 0);
    }

    public int getCurrentScore() {
        return this.prefs.getInt("current_score", 0);
    }

    public int getCurrentDuration() {
        return this.prefs.getInt("current_duration", 0);
    }

    public long getLastScoreTime() {
        return this.prefs.getLong("last_score_time", 0L);
    }

    public boolean isFbRegDone() {
        return this.prefs.getBoolean("fb_reg_done", false);
    }

    public float getGreenMiles() {
        return this.prefs.getFloat("green_money", 0.0f);
    }

    public float getSavedMoney() {
        return this.prefs.getFloat("saved_money", 0.0f);
    }

    public boolean isWizDone() {
        return this.prefs.getBoolean("wiz_do", false);
    }

    public void setWizDone(boolean z) {
        this.prefs.putBoolean("wiz_do", z);
    }

    public void setPolicyHomeShown(boolean z) {
        this.prefs.putBoolean("is_pol_ho", z);
    }

    public TripData getTripData(long j) {
        return (TripData) super.getTrip(j, TripData.class);
    }

    // Moves trips from the legacy history list into the current trip storage.
    public void migrateLegacyTrips() {
        // The legacy list holds ';'-separated entries, and the trip id is the text after the first
        // '_'. For example, "a_42" gives "42". An entry with no '_' is used whole, because indexOf
        // returns -1 and the substring then starts at 0.
        String history = this.prefs.getString("trips_history_v3", "");
        if (!TextUtils.isEmpty(history)) {
            for (String entry : history.split(";")) {
                String tripId = entry.substring(entry.indexOf("_") + 1);
                if (!TextUtils.isEmpty(tripId)) {
                    String historyKey = "trip_history_" + tripId;
                    String oldTripKey = "trip_" + tripId;
                    // Long.parseLong throws on a non-numeric id, which stops the whole migration
                    // before the legacy list is removed.
                    TripData tripData = loadTrip(Long.parseLong(tripId));
                    if (tripData != null) {
                        saveTrip(tripData, true);
                        String tripsList = this.prefs.getString("trips_list", "");
                        // The trip is listed under its detection time, which may differ from the
                        // legacy id.
                        String newTripKey = "trip_" + tripData.getTripDetectionTime();
                        if (tripsList.length() > 0) {
                            String[] split = tripsList.split(";");
                            int length = split.length;
                            int i = 0;
                            // found stays true only when the loop breaks on a match, so a key
                            // already in trips_list is not added twice.
                            boolean found = true;
                            while (true) {
                                if (i >= length) {
                                    found = false;
                                    break;
                                } else if (split[i].equals(newTripKey)) {
                                    break;
                                } else {
                                    i++;
                                }
                            }
                            if (!found) {
                                // Entries are appended with a ';' separator: "trip_5" plus
                                // "trip_7" gives "trip_5;trip_7".
                                tripsList = tripsList.concat(";").concat(newTripKey);
                            }
                        } else {
                            tripsList = tripsList.concat(newTripKey);
                        }
                        this.prefs.putString("trips_list", tripsList);
                        // The entry under the old key is dropped only when that key differs from
                        // the one just added to trips_list.
                        if (!oldTripKey.equals(newTripKey)) {
                            this.prefs.remove(oldTripKey);
                        }
                        this.prefs.remove(historyKey);
                    }
                }
            }
            // The legacy list is removed only after every entry has been handled. Entries that
            // loadTrip rejected keep their old keys.
            this.prefs.remove("trips_history_v3");
        }
    }

    /**
     * Rebuilds a TripData from the JSON stored under "trip_<id>" by copying each StoredTrip field
     * across. It returns null when the key is missing, when the JSON parses to null, or when
     * scores are absent.
     */
    private TripData loadTrip(long j) {
        String json = this.prefs.getString("trip_" + j);
        if (json == null) {
            return null;
        }
        StoredTrip storedTrip = gson.fromJson(json, StoredTrip.class);
        if (storedTrip == null) {
            return null;
        }
        TripData tripData = new TripData(storedTrip.startTime, storedTrip.endTime, storedTrip.distance, storedTrip.prevTripEndLocation, storedTrip.endReason);
        // A trip without scores is rejected after construction, so the migration skips it.
        if (storedTrip.scores == null) {
            return null;
        }
        tripData.setScores(storedTrip.mainScore, storedTrip.scores);
        tripData.setCompensationDistance(storedTrip.compensationDistance);
        tripData.setIsRead(storedTrip.isRead);
        tripData.setCompensationFetched(storedTrip.compensationFetched);
        tripData.setCompensationDuration(storedTrip.compensationDuration);
        tripData.setCompensation(storedTrip.compensation);
        tripData.setFlaggedByUser(storedTrip.flaggedByUser);
        tripData.setRole(storedTrip.role);
        tripData.setLocations(storedTrip.locations);
        tripData.setSpeeds(storedTrip.speeds);
        tripData.setTripDetectionLocation(storedTrip.tripDetectionLocation);
        tripData.setEvents(storedTrip.events);
        tripData.setTips(storedTrip.tips);
        tripData.setGreenMiles(storedTrip.greenMiles);
        tripData.setPotentialSavings(storedTrip.potentialSavings);
        tripData.setSavedMoney(storedTrip.savedMoney);
        tripData.setProblematicCategoryIndex(storedTrip.problematicCategoryIndex);
        tripData.setDrivingStyle(storedTrip.drivingStyle);
        return tripData;
    }

    public List<TripHistoryDataItem> getTripHistoryItems() {
        List trips = getTrips(TripData.class);
        ArrayList<TripHistoryDataItem> arrayList = new ArrayList<>();
        for (TripData tripData : (List<TripData>) trips) {
            arrayList.add(tripData.buildHistoryData());
        }
        return arrayList;
    }

    /**
     * Gson returns null for an empty string, so a driver that was never saved comes back as null.
     * Facebook drivers are parsed as FBDriver, and dummy drivers as the base VirtualDriver.
     */
    public VirtualDriver getVirtualDriver(VirtualDriversManager.DriversIndices driversIndices, boolean z) {
        Gson json = new Gson();
        VirtualDriver virtualDriver = null;
        if (z) {
            String dummyJson = this.prefs.getString("dummy_driver_" + driversIndices, "");

            VirtualDriver save_val = json.fromJson(dummyJson, VirtualDriver.class);
            if (save_val != null) {
                virtualDriver = save_val;
            }
        } else {
            String fbJson = this.prefs.getString("fb_driver_" + driversIndices, "");
            FBDriver fBDriver = json.fromJson(fbJson, FBDriver.class);
            virtualDriver = fBDriver;
        }
        return virtualDriver;
    }

    public void saveCarInfo(CarInfo carInfo) {
        if (carInfo != null) {
            this.prefs.putString("ca_inf", this.gson.toJson(carInfo));
        }
    }

    /**
     * When nothing is stored, a fresh CarInfo is returned instead of null.
     */
    public CarInfo getCarInfo() {
        String json = this.prefs.getString("ca_inf");
        if (!TextUtils.isEmpty(json)) {
            return this.gson.fromJson(json, CarInfo.class);
        }
        return new CarInfo();
    }

    public void saveSprInfo(SprintTracker sprintTracker) {
        if (sprintTracker != null) {
            this.prefs.putString("spr_ma", this.gson.toJson(sprintTracker));
        }
    }

    /**
     * Unlike getCarInfo, this returns null when nothing is stored.
     */
    public SprintTracker getSprInfo() {
        String json = this.prefs.getString("spr_ma");
        if (!TextUtils.isEmpty(json)) {
            return this.gson.fromJson(json, SprintTracker.class);
        }
        return null;
    }

    public void incrementSprAchievementCount() {
        // The count starts from 0 when the key is absent.
        int count = this.prefs.getInt("spr_ach_cou", 0);
        this.prefs.putInt("spr_ach_cou", count + 1);
    }

    public int getSprAchievementCount() {
        return this.prefs.getInt("spr_ach_cou", 0);
    }

    public void deleteVirtualDriver(VirtualDriversManager.DriversIndices driversIndices, boolean z) {
        String str = z ? "dummy_driver_" : "fb_driver_";
        this.prefs.remove(str + driversIndices);
    }

    /**
     * Keeps the trip with the greatest detection time and skips null entries. Ties keep the
     * earlier entry: times 5, 9, 9 leave the first 9. The result is null for an empty list.
     */
    public TripData getLatestTrip() {
        List trips = getTrips(TripData.class);
        TripData latest = null;
        for (TripData candidate : (List<TripData>) trips) {
            if (candidate == null || latest != null && latest.getTripDetectionTime() >= candidate.getTripDetectionTime()) {
                candidate = latest;
            }
            latest = candidate;
        }
        return latest;
    }

    public void setLogoVersion(String str) {
        this.prefs.putString("lo_ver", str);
    }

    public String getLogoVersion() {
        return this.prefs.getString("lo_ver", "");
    }

    public void setScoreChange(int i) {
        this.prefs.putInt("use_sc_dir", i);
    }

    public int getScoreChange() {
        return this.prefs.getInt("use_sc_dir", 0);
    }

    /**
     * A null location clears "g_list". Otherwise four fences are saved at the same point, named
     * endL, endS, curL and curS, with radius values 300 and 2000. GWrapper takes longitude before
     * latitude.
     */
    public void saveGeoFences(LatLng latLng) {
        if (latLng == null) {
            this.prefs.remove("g_list");
            return;
        }
        saveGWrapper(new GWrapper("endL", latLng.longitude, latLng.latitude, 300.0f, -1L, 3));
        saveGWrapper(new GWrapper("endS", latLng.longitude, latLng.latitude, 2000.0f, -1L, 3));
        saveGWrapper(new GWrapper("curL", latLng.longitude, latLng.latitude, 300.0f, -1L, 3));
        saveGWrapper(new GWrapper("curS", latLng.longitude, latLng.latitude, 2000.0f, -1L, 3));
    }

    public void setPrevTripLastUpdateTime(long j) {
        this.prefs.putLong("p_ti_l_u_ti", j);
    }

    public long getPrevTripLastUpdateTime() {
        return this.prefs.getLong("p_ti_l_u_ti", 0L);
    }

    public InputStream getStoredKeyStream() {
        return this.secureStorage.openInputStream("p_ti_k", false);
    }

    /**
     * String.getBytes() uses the platform default charset. getStoredKeyStream reads the same
     * "p_ti_k" entry back.
     */
    public boolean storeKey(String str) {
        return this.secureStorage.writeBytes("p_ti_k", str.getBytes(), false);
    }

    public void setPtiVersion(int i) {
        this.prefs.putInt("p_ti_v_k", i);
    }

    public int getPtiVersion() {
        return this.prefs.getInt("p_ti_v_k", 0);
    }

    public long getLastWifiDetectionTime() {
        return this.prefs.getLong("la_wi_di_t", 0L);
    }

    public void setLastWifiDetectionTime(long lastWifiDetectionTime) {
        this.prefs.putLong("la_wi_di_t", lastWifiDetectionTime);
    }

    public long getLoginTime() {
        return this.prefs.getLong("login_time", 0L);
    }

    public void setLoginTime(long j) {
        this.prefs.putLong("login_time", j);
    }

    /**
     * Any non-zero login time counts as logged in, so setLoginTime(0) logs the user out.
     */
    public boolean isLoggedIn() {
        return getLoginTime() != 0;
    }

    // A zero config time makes the next config check fetch again.
    public void markForSync() {
        setLastUpdateTime(0L);
    }

    // The start time of the trip whose summary is still to be shown; 0 when there is none.
    public long getTripStartTime() {
        return this.prefs.getLong("summary_notification_time", 0L);
    }

    public void setSummaryNotificationTime(long j) {
        this.prefs.putLong("summary_notification_time", j);
    }
}
