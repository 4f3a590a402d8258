/*
 * Persists the SDK's settings and small state records in a key-value store (PrefsStore) and
 * forwards file operations to FileStorage. Most accessors map one constant key to a typed get or
 * put with its own default. Compound values are stored either as Gson JSON or as ";"-joined
 * strings. Two layouts pair an index with separate entries: trips live under "trip_<time>" with
 * their keys listed in "trips_list", and group wrappers live under "g_<id>" with their ids listed
 * in "g_list", so an entry and its index are written by separate calls. Synchronized methods guard
 * read-modify-write sequences, but they lock only this instance.
 */
package com.pririvia.io.storage;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.pririvia.co.common.DailyUsage;
import com.pririvia.co.common.HeartbeatGaps;
import com.pririvia.co.de.engine.EventLogger;
import com.pririvia.location.geo.GWrapper;
import com.pririvia.sdk.SDKConfig;
import com.pririvia.v3.model.BaseTripData;
import com.pririvia.v3.model.DrvLocation;
import com.pririvia.v3.model.TripTypeLog;
import com.google.gson.JsonSyntaxException;
import com.google.gson.Gson;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppPreferences {

	public static final String TAG = AppPreferences.class.getCanonicalName();

	/**
	 * Every getter and setter below reads or writes through this store, and the default passed to
	 * each getter is what callers see before the first write.
	 */
	protected PrefsStore prefs;

	/**
	 * Used by saveSecureString, saveSecureBytes and the file helpers near the end of the class,
	 * which return its results unchanged.
	 */
	protected FileStorage secureStorage;

	/**
	 * Single serializer for every JSON-backed value, so the stored JSON follows the field layout
	 * of each type written through it.
	 */
	protected Gson gson;

	/**
	 * Both fields are still null when this body runs, so every instance builds its own Gson,
	 * PrefsStore and FileStorage; synchronized methods on one instance do not exclude callers
	 * using another instance.
	 */
	public AppPreferences(Context context) {
		gson = new Gson();

		if (null == prefs) {
			prefs = new PrefsStore(context);
		}

		if (null == secureStorage) {
			secureStorage = new FileStorage(context);
		}
	}

	/////////////////////////////////////////////////////////////////////
	// ====================API preferences=========================/////
	/////////////////////////////////////////////////////////////////////
	private static final String PREF_SERVER_CONFIG = "pref_server_config";

	private static final String PREF_FB_USER_ID = "user_fb_id";

	private static final String PREF_FB_USER_DATA_JSON = "fb_user_data_json";

	private static final String PREF_USER_ID = "user_id";

	/**
	 * Returns the JSON text exactly as setServerConfig stored it; no parsing happens here.
	 */
	public String getServerConfig() {
		return prefs.getString(PREF_SERVER_CONFIG);
	}

	public void setServerConfig(String json) {
		prefs.putString(PREF_SERVER_CONFIG, json);
	}

	public void setFbUserId(String userId) {
		prefs.putString(PREF_FB_USER_ID, userId);
	}

	public void setFbUserDataJson(String userJson) {
		prefs.putString(PREF_FB_USER_DATA_JSON, userJson);
	}

	public String getFbUserId() {
		return prefs.getString(PREF_FB_USER_ID);
	}

	public String getFbUserDataJson() {
		return prefs.getString(PREF_FB_USER_DATA_JSON);
	}

	/////////////////////////////////////////////////////////////////////
	// ====================Base preferences=========================/////
	/////////////////////////////////////////////////////////////////////

	private static final String PREF_CO_I_K = "p_co_i_k";
	private static final String PREF_CO_V_K = "p_co_v_k";
	private static final String PREF_C_L_U_TI = "p_c_l_u_ti";
	private static final String PREF_BT_D_R = "p_bt_d_r";
	private static final String PREF_BT_D_SEN = "p_bt_d_sen";
	private static final String PREF_UN_S_T_T_C = "p_un_s_t_t_c";
	private static final String PREF_UN_S_T_T_L = "p_un_s_t_t_l";
	private static final String PREF_UN_S_T_L_L = "p_un_s_t_l_l";
	private static final String PREF_BT_D_C_N = "bt_d_c_n";
	private static final String PREF_S_F_Q = "s_f_q";
	private static final String PREF_FAILED_FILES = "failed_files_list";
	private static final String PREF_QUEUE = "queue";
	private static final String PREF_BT_D_S = "p_bt_d_s";
	private static final String PREF_R_D = "r_d";
	private static final String PREF_G_D = "g_d";
	private static final String PREF_UNITS_IMPERIAL = "units_imperial";
	private static final String PREF_G_S = "g_s";
	private static final String PREF_DRV_GUID = "drv_guid";
	private static final String PREF_CARRIER_ID = "carr_id";
	private static final String PREF_HEARTBEAT_GAPS = "p_ga_o";
	private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
	private static final String PREG_C_ST = "p_c_st";

	// ===========pref setters
	public void setConfigId(int value) {
		prefs.putInt(PREF_CO_I_K, value);
	}

	public void setConfigVersion(int value) {
		prefs.putInt(PREF_CO_V_K, value);
	}

	public void setLastUpdateTime(long time) {
		prefs.putLong(PREF_C_L_U_TI, time);
	}

	public void setBtDeviceRegistered(boolean registered) {
		prefs.putBoolean(PREF_BT_D_R, registered);
	}

	public void setUnsentTripCount(int count) {
		// Negative counts are clamped before writing, so the stored value is never below zero;
		// setUnsentTripCount(-2) stores 0.
		prefs.putInt(PREF_UN_S_T_T_C, Math.max(count, 0));
	}

	public void setUserId(int userId) {
		prefs.putInt(PREF_USER_ID, userId);
	}

	public void saveBtDeviceConnection(BluetoothDevice device) {
		// Stores the device together with the wall-clock time of this call, replacing any earlier
		// pair; getBtDeviceConnection reads it back.
		BTDeviceData data = new BTDeviceData(device, System.currentTimeMillis());
		prefs.putString(PREF_BT_D_C_N, gson.toJson(data));
	}

	public void setPreference(String key, String value) {
		// Writes into the same key space as every named constant in this class, so passing a key
		// such as "trips_list" or "g_list" replaces the index that the trip and group methods
		// depend on.
		prefs.putString(key, value);
	}

	public void setUniqueId(String uniqueId) {
		prefs.putString(PREF_UNIQUE_ID, uniqueId);
	}

	public void setSavedFileQueue(ArrayList<String> files) {
		// Entries are joined with ";" and nothing is escaped, so a name containing ";" comes back
		// from getSavedFileQueue as two entries. An empty list stores "", which reads back as an
		// empty list.
		StringBuilder builder = new StringBuilder();
		for (String file : files) {
			if (builder.length() > 0) {
				builder.append(";");
			}
			builder.append(file);
		}
		prefs.putString(PREF_S_F_Q, builder.toString());
	}

	public boolean saveSecureString(String name, String text, boolean flag) {
		// The flag is passed through unchanged; its meaning and the returned success value come
		// from FileStorage.writeText.
		return secureStorage.writeText(name, text, flag);
	}

	public boolean saveSecureBytes(String name, byte[] data, boolean flag) {
		return secureStorage.writeBytes(name, data, flag);
	}

	/**
	 * Read-modify-write of the ";"-joined list, kept under this instance's lock so two concurrent
	 * adds cannot drop each other. The check compares whole entries of the stored list, and the
	 * write happens only when no entry equals the file.
	 */
	public synchronized void addFailedFile(String file) {
		// A missing list reads as "", which splits into a single empty entry, so the first add
		// stores just the file name with no leading separator.
		String files = prefs.getString(PREF_FAILED_FILES, "");
		if (!Arrays.asList(files.split(";")).contains(file)) {
			files = appendIfAbsent(file, files, ";");
			prefs.putString(PREF_FAILED_FILES, files);
		}
	}

	public void setQueue(String queue) {
		prefs.putString(PREF_QUEUE, queue);
	}

	public void setBtStatistics(BtStatisticCollector collector) {
		// Serializes the collector's current field values; getBtStatistics later returns a new
		// object rebuilt from this snapshot, not the instance passed in here.
		prefs.putString(PREF_BT_D_S, gson.toJson(collector));
	}

	public void setRouteDestination(String destination) {
		prefs.putString(PREF_R_D, destination);
	}

	public void setGoalDestination(String destination) {
		prefs.putString(PREF_G_D, destination);
	}

	public void setImperialUnits(int units) {
		prefs.putInt(PREF_UNITS_IMPERIAL, units);
	}

	public void setGoalSet(boolean goalSet) {
		prefs.putBoolean(PREF_G_S, goalSet);
	}

	public void clearRouteDestination() {
		// After removal getRouteDestination returns null, the same as before any destination was
		// set.
		prefs.remove(PREF_R_D);
	}

	public void clearGoalDestination() {
		prefs.remove(PREF_G_D);
	}

	public boolean isGoalSet() {
		return prefs.getBoolean(PREF_G_S, false);
	}

	public String getGoalDestination() {
		return prefs.getString(PREF_G_D, null);
	}

	public String getRouteDestination() {
		return prefs.getString(PREF_R_D, null);
	}

	public void setDriveGuid(String guid) {
		prefs.putString(PREF_DRV_GUID, guid);
	}

	public String getDriveGuid() {
		return prefs.getString(PREF_DRV_GUID, null);
	}

	public void setCarrierId(String carrierId) {
		prefs.putString(PREF_CARRIER_ID, carrierId);
	}

	public String getCarrierId() {
		return prefs.getString(PREF_CARRIER_ID, null);
	}

	/**
	 * Returns null when nothing is stored under PREF_HEARTBEAT_GAPS.
	 */
	public synchronized HeartbeatGaps getHeartbeatGaps() {
		HeartbeatGaps result = null;
		String json = prefs.getString(PREF_HEARTBEAT_GAPS);
		if (json != null) {
			result = gson.fromJson(json, HeartbeatGaps.class);
		}
		return result;
	}

	// ==========pref getters
	public int getConfigId() {
		return prefs.getInt(PREF_CO_I_K, 0);
	}

	public int getConfigVersion() {
		return prefs.getInt(PREF_CO_V_K, 0);
	}

	public long getLastUpdateTime() {
		return prefs.getLong(PREF_C_L_U_TI, 0);
	}

	public boolean isBtDeviceSensed() {
		return prefs.getBoolean(PREF_BT_D_SEN, false);
	}

	public int getUnsentTripLastLogged() {
		return prefs.getInt(PREF_UN_S_T_L_L, 0);
	}

	public int getUnsentTripLimit() {
		return prefs.getInt(PREF_UN_S_T_T_L, 0);
	}

	public BTDeviceData getBtDeviceConnection() {
		String json = prefs.getString(PREF_BT_D_C_N, null);
		if (json == null) {
			return new BTDeviceData(null, 0L);
		} else {
			// Any value that is empty or does not begin with an opening brace followed by a quote
			// is treated like a missing key. Callers then get a placeholder with a null device and
			// time 0 instead of null.
			if (json.length() == 0 || !json.startsWith("{\"")) {
				return new BTDeviceData(null, 0L);
			}
			return gson.fromJson(json, BTDeviceData.class);
		}
	}

	public String getQueue() {
		return prefs.getString(PREF_QUEUE, null);
	}

	public BtStatisticCollector getBtStatistics() {
		BtStatisticCollector collector = null;
		String json = prefs.getString(PREF_BT_D_S);
		if (json != null) {
			collector = gson.fromJson(json, BtStatisticCollector.class);
		}
		return collector;
	}

	public ArrayList<String> getSavedFileQueue() {
		String stored = prefs.getString(PREF_S_F_Q, null);
		ArrayList<String> files = new ArrayList<String>();
		if (stored != null) {
			String[] parts = stored.split(";");
			// A stored "" splits into one empty string, and ";" alone splits into no parts; this
			// check turns both into an empty list rather than a list holding "".
			if (parts.length == 0 || parts.length == 1 && parts[0].length() == 0) {
			} else {
				files.addAll(Arrays.asList(parts));
			}
		}
		return files;
	}

	public String getPreference(String key) {
		return prefs.getString(key);
	}

	private static final String PREF_AVER = "aver";

	public String getAppVersion() {
		// The version is kept as text, and a missing value reads as "0" rather than null.
		String version = prefs.getString(PREF_AVER);
		if (version == null) {
			version = "0";
		}
		return version;
	}

	public String getUniqueId() {
		return prefs.getString(PREF_UNIQUE_ID, null);
	}

	public synchronized String[] getFailedFiles() {
		String files = prefs.getString(PREF_FAILED_FILES, null);
		if (files != null) {
			// Null comes back only when the key was never written. After removeFailedFile empties
			// the list it stores "", and this split then returns a one-element array holding an
			// empty string.
			return files.split(";");
		} else {
			return null;
		}
	}

	public int getUserId() {
		return prefs.getInt(PREF_USER_ID, 0);
	}

	public void clearFbUserId() {
		prefs.remove(PREF_FB_USER_ID);
	}

	public void clearFbUserDataJson() {
		prefs.remove(PREF_FB_USER_DATA_JSON);
	}

	public synchronized void removeFailedFile(String file) {
		String files = prefs.getString(PREF_FAILED_FILES, "");
		// Unlike addFailedFile, this always writes, storing "" when the key was missing or when
		// the last entry was removed.
		files = removeFromDelimited(file, files, ";");
		prefs.putString(PREF_FAILED_FILES, files);
	}

	public void removePreference(String key) {
		prefs.remove(key);
	}

	private static final String PREF_DISCARD_ON_REJECT = "f_dis_rej";
	private static final String PREF_MIN_SESSION_LIMIT = "f_min_ses_l";
	private static final String PREF_MAX_SESSION_LIMIT = "f_max_ses_l";

	/**
	 * A file the server rejects is deleted unless this is false.
	 */
	public boolean isDiscardOnReject() {
		return prefs.getBoolean(PREF_DISCARD_ON_REJECT, true);
	}

	/**
	 * 0 sends session files off Wi-Fi at once.
	 */
	public int getMinSessionLimit() {
		return prefs.getInt(PREF_MIN_SESSION_LIMIT, 0);
	}

	public int getMaxSessionLimit() {
		return prefs.getInt(PREF_MAX_SESSION_LIMIT, 0);
	}

	private static final String PREF_GEO_DATA_SENT = "geo_d_s";

	/**
	 * True once the server has accepted the device's geolocation.
	 */
	public boolean isGeoDataSent() {
		return prefs.getBoolean(PREF_GEO_DATA_SENT, false);
	}

	public void setGeoDataSent(boolean sent) {
		prefs.putBoolean(PREF_GEO_DATA_SENT, sent);
	}

	public synchronized boolean updateConnectionStatus(boolean connected) {
		// Compares with the stored state, which is false when never written, and writes only on a
		// change. Because the read and write run under this instance's lock, two callers on the
		// same instance that report the same new state get exactly one true between them.
		boolean changed = false;
		boolean current = prefs.getBoolean(PREG_C_ST, false);
		if (connected != current) {
			prefs.putBoolean(PREG_C_ST, connected);
			changed = true;
		}
		return changed;
	}

	// //////////////////Misc inner utils ///////
	private String appendIfAbsent(String item, String list, String delimiter) {
		// The split treats the delimiter as a regular expression, which matches ";" literally.
		// Adding "b" to "" gives "b", adding it to "a" gives "a;b", and adding it to "a;b" leaves
		// the list unchanged.
		if (!Arrays.asList(list.split(delimiter)).contains(item)) {
			StringBuilder builder = new StringBuilder(list);
			if (list.length() > 0) {
				builder.append(delimiter);
			}
			builder.append(item);
			list = builder.toString();
		}
		return list;
	}

	private String removeFromDelimited(String item, String list, String delimiter) {
		// The substring test skips work only when the item cannot be present. A partial match,
		// such as "b" inside "a;bc", still reaches the split, finds no equal part and rebuilds
		// "a;bc" unchanged. Remaining parts keep their order, and every part equal to the item is
		// dropped.
		if (list.contains(item)) {
			String[] parts = list.split(delimiter);
			StringBuilder builder = new StringBuilder();
			int count = 0;
			for (String part : parts) {
				if (!part.equals(item)) {
					if (count > 0) {
						builder.append(delimiter);
					}
					builder.append(part);
					count++;
				}
			}
			list = builder.toString();
		}
		return list;
	}

	/////////////////////////////////////////////////////////////////////
	// ====================Base preferences=========================/////
	/////////////////////////////////////////////////////////////////////

	private static final String PREF_PO_AL_TI = "po_al_ti";

	public void setPollAlarmTime(long time) {
		prefs.putLong(PREF_PO_AL_TI, time);
	}

	public long getPollAlarmTime() {
		// Returns -1 until a poll alarm time has been stored.
		return prefs.getLong(PREF_PO_AL_TI, -1L);
	}

	private static final String PREF_ENDP_SCH_T = "endp_sch_t";

	public void setEndpointScheduleTime(long time) {
		prefs.putLong(PREF_ENDP_SCH_T, time);
	}

	public long getEndpointScheduleTime() {
		return prefs.getLong(PREF_ENDP_SCH_T, 0L);
	}

	private static final String PREF_PING_LOG_EVENTS = "ping_log_events";

	public void setPingLogEvents(String events) {
		prefs.putString(PREF_PING_LOG_EVENTS, events);
	}

	public String getPingLogEvents() {
		// Returns "" rather than null when nothing was stored; getPingLogLocations below works the
		// same way.
		return prefs.getString(PREF_PING_LOG_EVENTS, "");
	}

	private static final String PREF_PING_LOG_LOCS = "ping_log_locs";

	public void setPingLogLocations(String points) {
		prefs.putString(PREF_PING_LOG_LOCS, points);
	}

	public String getPingLogLocations() {
		return prefs.getString(PREF_PING_LOG_LOCS, "");
	}

	private static final String PREF_P_L_L_T_U = "p_l_l_t_u";

	public void setLastLocationTimeUpdate(long time) {
		prefs.putLong(PREF_P_L_L_T_U, time);
	}

	public long getLastLocationTimeUpdate() {
		return prefs.getLong(PREF_P_L_L_T_U, 0);
	}

	private static final String PREF_IS_FIRST = "is_first";

	public boolean isFirstRun() {
		// Defaults to true, so a fresh install reports a first run until markNotFirstRun writes
		// false.
		return prefs.getBoolean(PREF_IS_FIRST, true);
	}

	public void markNotFirstRun() {
		prefs.putBoolean(PREF_IS_FIRST, false);
	}

	private static final String PREF_WAIT_FOR_POLLING_LOCATION = "wait_for_polling_location";

	public boolean isWaitingForPollingLocation() {
		return prefs.getBoolean(PREF_WAIT_FOR_POLLING_LOCATION, false);
	}

	public void setWaitingForPollingLocation(boolean waiting) {
		prefs.putBoolean(PREF_WAIT_FOR_POLLING_LOCATION, waiting);
	}

	private static final String PREF_WAIT_FOR_CUR_POLLING_LOCATION = "wait_for_cur_polling_location";

	public boolean isWaitingForCurPollingLocation() {
		return prefs.getBoolean(PREF_WAIT_FOR_CUR_POLLING_LOCATION, false);
	}

	public void setWaitingForCurPollingLocation(boolean waiting) {
		prefs.putBoolean(PREF_WAIT_FOR_CUR_POLLING_LOCATION, waiting);
	}

	private static final String PREF_G_LIST = "g_list";

	public synchronized List<GWrapper> getGWrappers() {
		// Ids come from the "g_list" index and each is resolved separately. Ids whose "g_<id>"
		// entry is missing are skipped, so the result can be shorter than the index.
		List<String> ids = getGroupIds();
		ArrayList<GWrapper> wrappers = new ArrayList<GWrapper>(ids.size());
		for (String id : ids) {
			GWrapper wrapper = getGWrapper(id);
			if (wrapper != null) {
				wrappers.add(wrapper);
			}
		}
		return wrappers;
	}

	private synchronized List<String> getGroupIds() {
		String stored = prefs.getString(PREF_G_LIST, null);
		ArrayList<String> ids = new ArrayList<String>();
		if (stored != null && stored.length() != 0) {
			String[] parts = stored.split(";");
			for (String part : parts) {
				// Empty segments, such as those from ";;", are dropped, so an empty id never
				// reaches getGWrapper.
				if (part.length() > 0) {
					ids.add(part);
				}
			}
		}
		return ids;
	}

	public void setAppVersion(String version) {
		prefs.putString(PREF_AVER, version);
	}

	private synchronized void saveGroupIds(List<String> ids) {
		StringBuilder builder = new StringBuilder();
		// A null or empty list removes the index key instead of storing "", and getGroupIds then
		// sees null and returns an empty list.
		if (ids != null && ids.size() != 0) {
			for (String id : ids) {
				if (builder.length() != 0) {
					builder.append(";");
				}
				builder.append(id);
			}
			prefs.putString(PREF_G_LIST, builder.toString());
		} else {
			prefs.remove(PREF_G_LIST);
		}
	}

	public synchronized void saveGWrapper(GWrapper wrapper) {
		String json = gson.toJson(wrapper);
		List<String> ids = getGroupIds();
		// The index is updated before the wrapper JSON is written. An id that is already listed
		// keeps its position, and only its JSON is replaced.
		if (!ids.contains(wrapper.getId())) {
			ids.add(wrapper.getId());
			saveGroupIds(ids);
		}
		prefs.putString("g_" + wrapper.getId(), json);
	}

	public synchronized GWrapper getGWrapper(String id) {
		GWrapper wrapper = null;
		// A null or empty id returns null without touching the store.
		if (id == null || id.length() == 0) {
		} else {
			String json = prefs.getString("g_" + id, null);
			if (json != null) {
				wrapper = gson.fromJson(json, GWrapper.class);
			}
		}
		return wrapper;
	}

	public synchronized void removeGWrappers(List<String> removedIds) {
		// Each removed id loses both its "g_<id>" entry and its slot in the index. Ids that are
		// not indexed change nothing in the list, and the index is rewritten once at the end.
		List<String> ids = getGroupIds();
		for (String id : removedIds) {
			prefs.remove("g_" + id);
			ids.remove(id);
		}
		saveGroupIds(ids);
	}

	private static final String PREF_PO_TI = "po_ti";

	public void setPollTime(long time) {
		prefs.putLong(PREF_PO_TI, time);
	}

	public long getPollTime() {
		// With nothing stored, the default is computed on each call as the current wall-clock time
		// minus 120 ms, so successive reads of an unset value differ.
		return prefs.getLong(PREF_PO_TI, System.currentTimeMillis() - 120);
	}

	private static final String PREF_PI_S_TI = "pi_s_ti";

	public void setPiSendTime(long time) {
		prefs.putLong(PREF_PI_S_TI, time);
	}

	public long getPiSendTime() {
		return prefs.getLong(PREF_PI_S_TI, 0);
	}

	public DrvLocation getLastTripLocation() {
		// The key "la_tr_en" holds "lat,lng,alt" as written by setLastTripLocation. When it is
		// absent, the first group wrapper whose id contains "0end" supplies the point with
		// altitude 0, and null is returned when none matches.
		String stored = prefs.getString("la_tr_en", null);
		if (stored == null) {
			List<GWrapper> wrappers = getGWrappers();
			for (GWrapper wrapper : wrappers) {
				if (wrapper.getId().contains("0end") || wrapper.getId().contains("0endS")) {
					LatLng point = wrapper.getPoint();
					return new DrvLocation(point.latitude, point.longitude, 0);
				}
			}
			return null;
		} else {
			String[] parts = stored.split(",");
			// Two parts mean no altitude was stored, so 0 is used; otherwise the third part is the
			// altitude. "51.5,-0.12" yields altitude 0, and "51.5,-0.12,35.0" yields 35.0.
			if (parts.length == 2) {
				return new DrvLocation(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), 0);
			} else {
				return new DrvLocation(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), Double.parseDouble(parts[2]));
			}
		}
	}

	private static final String PREF_PO_BU = "po_bu";

	public synchronized List<LatLng> getPollLocations() {
		String stored = prefs.getString(PREF_PO_BU, null);
		ArrayList<LatLng> points = new ArrayList<LatLng>();
		if (stored != null && stored.length() > 0) {
			String[] parts = stored.split(";");
			if (parts.length == 0 || parts.length == 1 && parts[0].length() == 0) {
			} else {
				for (String part : parts) {
					int comma = part.indexOf(",");
					// Only the first comma splits a pair. A segment with no comma or with a
					// leading comma is skipped, while a non-numeric part still throws
					// NumberFormatException from Double.parseDouble.
					if (comma > 0) {
						double latitude = Double.parseDouble(part.substring(0, comma));
						double longitude = Double.parseDouble(part.substring(comma + 1));
						points.add(new LatLng(latitude, longitude));
					}
				}
			}
		}
		return points;
	}

	public synchronized void setPollLocations(List<LatLng> points) {
		// Two points are written as "1.0,2.0;3.0,4.0". An empty list stores "", which
		// getPollLocations reads back as an empty list.
		StringBuilder builder = new StringBuilder();
		for (LatLng point : points) {
			if (builder.length() > 0) {
				builder.append(";");
			}
			builder.append(point.latitude).append(",").append(point.longitude);
		}
		String value = builder.toString();
		prefs.putString(PREF_PO_BU, value);
	}

	// ////////////////////Track data activity store
	public BaseTripData getTrip(long tripDetectionTime, Class<? extends BaseTripData> clazz) {
		// Trip JSON is stored under "trip_" plus the detection time and is decoded into the
		// caller's class. Null comes back when no entry exists for that time.
		String json = prefs.getString("trip_" + tripDetectionTime);
		if (json != null) {
			return gson.fromJson(json, clazz);
		} else {
			return null;
		}
	}

	private String[] getTripKeys() {
		// A missing or empty "trips_list" yields an empty array, not the single empty string that
		// splitting "" would give.
		String[] keys = new String[0];
		String stored = prefs.getString("trips_list", "");
		if (stored.length() > 0) {
			keys = stored.split(";");
		}
		return keys;
	}

	public List<? extends BaseTripData> getTrips(Class<? extends BaseTripData> clazz) {
		String[] keys = getTripKeys();
		ArrayList<BaseTripData> trips = new ArrayList<BaseTripData>();
		if (keys.length > 0 && !TextUtils.isEmpty(keys[0])) {
			for (String key : keys) {
				// Keys have the form "trip_<time>", so the text after the first underscore is the
				// detection time passed to getTrip. The result follows the order in which keys
				// were added to the index.
				String time = key.substring(key.indexOf("_") + 1);

				trips.add(getTrip(Long.parseLong(time), clazz));
			}
		}
		return trips;
	}

	/**
	 * Nothing is stored when the configured limit is 0 or less. Only a new trip trims older ones
	 * through trimTrips.
	 */
	public void saveTrip(BaseTripData trip, boolean updateOnly) {
		// An update only rewrites the JSON under the trip's key and runs only while the configured
		// limit is positive. A new trip goes through trimTrips, which checks the same limit and
		// deletes the oldest trips before the new key is indexed.
		if (updateOnly ? SDKConfig.getInstance().getSampleInterval() > 0 : trimTrips()) {
			String key = "trip_" + trip.getTripDetectionTime();
			String json = gson.toJson(trip);
			if (updateOnly) {
				prefs.putString(key, json);
			} else {
				// Before indexing, the trip's last location is saved through setLastTripLocation,
				// which getLastTripLocation reads later.
				if (trip.getLocations() != null && trip.getLocations().size() > 0)
					setLastTripLocation((DrvLocation) trip.getLocations().get(trip.getLocations().size() - 1));
				String tripKeys = prefs.getString("trips_list", "");
				if (tripKeys.length() > 0) {
					boolean found = false;
					String[] parts = tripKeys.split(";");
					for (String part : parts) {
						if (part.equals(key)) {
							found = true;
							break;
						}
					}
					// Saving the same new trip twice leaves a single key in the index, although
					// its JSON is still overwritten below.
					if (!found) {
						tripKeys = tripKeys.concat(";").concat(key);
					}
				} else {
					tripKeys = tripKeys.concat(key);
				}
				// The index is written before the trip JSON.
				prefs.putString("trips_list", tripKeys);
				prefs.putString(key, json);
			}
		}
	}

	// ///delete execives data store
	private boolean trimTrips() {
		boolean allowed = false;
		// The sample interval from SDKConfig is used as the number of trips kept. When at least
		// that many keys are indexed, the oldest (count - limit + 1) are removed so that the new
		// trip brings the count back to the limit. With a limit of 3, three keys lose index 0 and
		// leave 2, and five keys lose indexes 0 to 2 and leave 2.
		int limit = SDKConfig.getInstance().getSampleInterval();
		if (limit > 0) {
			String stored = prefs.getString("trips_list", "");
			if (stored.length() > 0) {
				String[] keys = stored.split(";");
				if (keys.length >= limit) {
					for (int index = 0; index <= keys.length - limit; index++) {
						String key = keys[index];
						long time = Long.parseLong(key.substring(key.indexOf("_") + 1));
						// Each removal rewrites "trips_list", while the loop keeps working from
						// the array read above, which still holds the original order.
						removeTrip(time);
					}
				}
			}
			// True is returned whenever the limit is positive, even when nothing needed trimming.
			allowed = true;
		}
		return allowed;
	}

	// ///delete selected track data store
	public void removeTrip(long tripDetectionTime) {
		String key = "trip_" + tripDetectionTime;
		// Rebuilds the index without the matching key and then deletes the trip JSON. The index is
		// rewritten even when the key was not listed, and an empty result is stored as "".
		String stored = prefs.getString("trips_list", "");
		StringBuilder builder = new StringBuilder();
		if (stored.length() > 0) {
			String[] parts = stored.split(";");
			int count = 0;
			for (String part : parts) {
				if (!part.equals(key)) {
					if (count > 0) {
						builder.append(';');
					}
					builder.append(part);
					count++;
				}
			}
		}
		prefs.putString("trips_list", builder.toString());
		prefs.remove(key);
	}

	public void setLastTripLocation(DrvLocation location) {
		// Written as "lat,lng,alt" with Java's default double formatting, which is the three-part
		// form getLastTripLocation parses.
		StringBuilder builder = new StringBuilder();
		builder.append(location.getLatitude()).append(",");
		builder.append(location.getLongitude()).append(",");
		builder.append(location.getAltitude());
		prefs.putString("la_tr_en", builder.toString());
	}

	private static final String PREF_LOCATION_TIME = "location_time";

	public void setLocationTime(long time) {
		prefs.putLong(PREF_LOCATION_TIME, time);
	}

	public long getLocationTime() {
		// Returns -1 until a location time has been stored.
		return prefs.getLong(PREF_LOCATION_TIME, -1L);
	}

	private static final String PREF_LOCATION_CHECK_START_TIME = "l_c_t_st_t";

	public long getLocationCheckStartTime() {
		return prefs.getLong(PREF_LOCATION_CHECK_START_TIME, 0L);
	}

	public void setLocationCheckStartTime(long time) {
		prefs.putLong(PREF_LOCATION_CHECK_START_TIME, time);
	}

	private static final String PREF_LOCATION_CONNECT_TIME = "lo_co_ti";

	public long getLocationConnectTime() {
		return prefs.getLong(PREF_LOCATION_CONNECT_TIME, 0L);
	}

	public void setLocationConnectTime(long time) {
		prefs.putLong(PREF_LOCATION_CONNECT_TIME, time);
	}

	private static final String PREF_LOCATION_AFTER_CREATE = "la_af_cr";

	public void setLocationAfterCreate(boolean value) {
		prefs.putBoolean(PREF_LOCATION_AFTER_CREATE, value);
	}

	public boolean isLocationAfterCreate() {
		return prefs.getBoolean(PREF_LOCATION_AFTER_CREATE, false);
	}

	private static final String PREF_LAST_CAHCE_TIME = "la_ca_ti";

	public long getLastCacheTime() {
		return prefs.getLong(PREF_LAST_CAHCE_TIME, 0L);
	}

	public void setLastCacheTime(long time) {
		prefs.putLong(PREF_LAST_CAHCE_TIME, time);
	}

	private static final String PREF_LAST_CAHCE_UP_TIME = "la_ca_up_ti";

	public long getLastCacheUpdateTime() {
		return prefs.getLong(PREF_LAST_CAHCE_UP_TIME, 0L);
	}

	public void setLastCacheUpdateTime(long time) {
		prefs.putLong(PREF_LAST_CAHCE_UP_TIME, time);
	}

	private static final String PREF_LAST_CAHCE_STATUS = "la_ca_st";

	public String getLastCacheStatus() {
		return prefs.getString(PREF_LAST_CAHCE_STATUS, "");
	}

	public void setLastCacheStatus(String status) {
		prefs.putString(PREF_LAST_CAHCE_STATUS, status);
	}

	private static final String PREF_LAST_CAHCE_CODE = "la_ca_co";

	public String getLastCacheCode() {
		return prefs.getString(PREF_LAST_CAHCE_CODE, "");
	}

	public void setLastCacheCode(String code) {
		prefs.putString(PREF_LAST_CAHCE_CODE, code);
	}

	private static final String PREF_SAFE_FILE_GEN = "sa_fl_ge_na";

	public String getSafeFileGenName() {
		return prefs.getString(PREF_SAFE_FILE_GEN, "");
	}

	public void setSafeFileGenName(String name) {
		prefs.putString(PREF_SAFE_FILE_GEN, name);
	}

	private static final String PREF_SAFE_FILE_LOCATIONS = "sa_fl_no_locs";

	/**
	 * Returns an empty list, never null, when nothing is stored. It also returns an empty list
	 * when the call in the try block throws JsonSyntaxException.
	 */
	@SuppressWarnings("unchecked")
	public synchronized ArrayList<LatLng> getSafeFileLocations() {
		ArrayList<LatLng> locations = new ArrayList<LatLng>();
		String json = prefs.getString(PREF_SAFE_FILE_LOCATIONS, null);
		if (null != json) {
			try {
				// The TypeToken subclass carries the generic ArrayList<LatLng> type, which Gson
				// needs in order to build LatLng elements; a plain class literal cannot express
				// it.
				Type type = new LatLngListToken(this).getType();
				locations = (ArrayList<LatLng>) gson.fromJson(json, type);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
		return locations;
	}

	public synchronized void setSafeFileLocations(ArrayList<LatLng> locations) {
		// Null removes the key, which makes getSafeFileLocations return an empty list, while an
		// empty list is stored as the JSON "[]".
		if (null == locations) {
			prefs.remove(PREF_SAFE_FILE_LOCATIONS);
		} else {
			prefs.putString(PREF_SAFE_FILE_LOCATIONS, gson.toJson(locations));
		}
	}

	private static final String PREF_CALENDAR_JSON = "cal_js";
	private static final String PREF_CALENDAR_FETCH_TIME = "cal_fe_ti";
	private static final String PREF_GEOFENCE_SYNC_TIME = "ge_sy_ti";
	private static final String PREF_REGION_CODE = "reg_co";

	/**
	 * Returns "" when no region schedule has been fetched.
	 */
	public String getCalendarJson() {
		return prefs.getString(PREF_CALENDAR_JSON, "");
	}

	public void setCalendarJson(String json) {
		prefs.putString(PREF_CALENDAR_JSON, json);
	}

	public long getCalendarFetchTime() {
		return prefs.getLong(PREF_CALENDAR_FETCH_TIME, 0);
	}

	public void setCalendarFetchTime(long time) {
		prefs.putLong(PREF_CALENDAR_FETCH_TIME, time);
	}

	public long getGeofenceSyncTime() {
		return prefs.getLong(PREF_GEOFENCE_SYNC_TIME, 0);
	}

	public void setGeofenceSyncTime(long time) {
		prefs.putLong(PREF_GEOFENCE_SYNC_TIME, time);
	}

	public String getRegionCode() {
		return prefs.getString(PREF_REGION_CODE, "");
	}

	public void setRegionCode(String region) {
		prefs.putString(PREF_REGION_CODE, region);
	}

	private static final String PREF_TRIP_TYPE_LOG = "tr_upds";

	/**
	 * Never returns null. A missing value yields a new TripTypeLog.
	 */
	public synchronized TripTypeLog getTripUpdates() {
		String json = prefs.getString(PREF_TRIP_TYPE_LOG);
		TripTypeLog updates = null;
		if (json != null) {
			updates = gson.fromJson(json, TripTypeLog.class);
		} else {
			updates = new TripTypeLog();
		}
		return updates;
	}

	public synchronized void setTripUpdates(TripTypeLog updates) {
		// Null removes the key, so the next getTripUpdates builds a new TripTypeLog.
		if (updates != null) {
			prefs.putString(PREF_TRIP_TYPE_LOG, gson.toJson(updates));
		} else {
			prefs.remove(PREF_TRIP_TYPE_LOG);
		}
	}

	private static final String PREF_TRIP_TYPE_LOG_TIME = "tr_upds_ti";

	public void setTripUpdatesTime(long time) {
		prefs.putLong(PREF_TRIP_TYPE_LOG_TIME, time);
	}

	public long getTripUpdatesTime() {
		return prefs.getLong(PREF_TRIP_TYPE_LOG_TIME, 0);
	}

	private static final String PREF_DAILY_USAGE = "chr_st_cur";

	public void setDailyUsage(DailyUsage usage) {
		// A null argument is ignored and leaves the previous usage stored, so this method cannot
		// clear the value.
		if (usage != null) {
			String json = gson.toJson(usage);
			prefs.putString(PREF_DAILY_USAGE, json);
		}
	}

	/**
	 * Returns null when nothing is stored, or when the read throws JsonSyntaxException. In the second case the
	 * error is also logged as an app_error event.
	 */
	public DailyUsage getDailyUsage() {
		String json = prefs.getString(PREF_DAILY_USAGE, null);
		DailyUsage usage = null;
		if (json != null) {
			try {
				usage = gson.fromJson(json, DailyUsage.class);
			} catch (JsonSyntaxException e) {
				EventLogger.getInstance().logEvent(EventLogger.EventType.app_error, e.getLocalizedMessage());
				e.printStackTrace();
			}
		}
		return usage;
	}

	private static final String PREF_FULL_BATTERY_T_RECORD = "tr_re_all_b_bat";

	public boolean isRecordAllBattery() {
		return prefs.getBoolean(PREF_FULL_BATTERY_T_RECORD, true);
	}

	public void setRecordAllBattery(boolean recordAll) {
		prefs.putBoolean(PREF_FULL_BATTERY_T_RECORD, recordAll);
	}

	private static final String PREF_SCREEN_STATE = "k_scr_st";

	/**
	 * @return true if the previously stored screen state differs from the
	 *         passed one
	 */
	public boolean updateScreenState(boolean screenState) {
		boolean previous = prefs.getBoolean(PREF_SCREEN_STATE, false);
		// Writes on every call, unlike updateConnectionStatus. With nothing stored the previous
		// state counts as false, so a first call with true reports a change.
		prefs.putBoolean(PREF_SCREEN_STATE, screenState);
		return previous != screenState;
	}

	private static final String PREF_APP_LAUNCH_FLAG = "k_app_l_f";

	public synchronized void setAppLaunchFlag(boolean flag) {
		prefs.putBoolean(PREF_APP_LAUNCH_FLAG, flag);
	}

	public synchronized boolean isAppLaunchFlag() {
		return prefs.getBoolean(PREF_APP_LAUNCH_FLAG, false);
	}

	private static final String PREF_BATTERY_STATE_OK = "k_bat_st_ok";

	public void setBatteryStateOk(boolean ok) {
		prefs.putBoolean(PREF_BATTERY_STATE_OK, ok);
	}

	public boolean isBatteryStateOk() {
		return prefs.getBoolean(PREF_BATTERY_STATE_OK, true);
	}

	private static final String PREF_APP_IN_FOREGROUND = "k_app_in_fg";

	public void setAppInForeground(boolean inForeground) {
		prefs.putBoolean(PREF_APP_IN_FOREGROUND, inForeground);
	}

	public boolean wasAppInForeground() {
		return prefs.getBoolean(PREF_APP_IN_FOREGROUND, false);
	}

	private static final String PREF_APP_LOG_TIMESTAMP = "a_log_ts";

	public void setAppLogTimestamp(long timestamp) {
		prefs.putLong(PREF_APP_LOG_TIMESTAMP, timestamp);
	}

	public long getAppLogTimestamp() {
		return prefs.getLong(PREF_APP_LOG_TIMESTAMP, 0);
	}

	private static final String PREF_GPS_K = "prf_gps_k";

	public void setPrefGps(boolean enabled) {
		// Stored as 1 or 0 so that getPrefGps can return -1 for a value that was never set; the
		// net, Wi-Fi and other flags below use the same scheme.
		prefs.putInt(PREF_GPS_K, enabled ? 1 : 0);
	}

	public int getPrefGps() {
		return prefs.getInt(PREF_GPS_K, -1);
	}

	private static final String PREF_NET_K = "prf_net_k";

	public void setPrefNet(boolean enabled) {
		prefs.putInt(PREF_NET_K, enabled ? 1 : 0);
	}

	public int getPrefNet() {
		return prefs.getInt(PREF_NET_K, -1);
	}

	private static final String PREF_WIFI_K = "prf_wifi_k";

	public void setPrefWifi(boolean enabled) {
		prefs.putInt(PREF_WIFI_K, enabled ? 1 : 0);
	}

	private static final String PREF_MDA_K = "prf_mda_k";

	public void setPrefMda(boolean enabled) {
		prefs.putInt(PREF_MDA_K, enabled ? 1 : 0);
	}

	public int getPrefMda() {
		return prefs.getInt(PREF_MDA_K, -1);
	}

	private static final String PREF_FAILED_UPLOAD_COUNT = "f_f_up_co";

	// counts failures; on the fourth one the counter resets and true is returned
	public boolean incrementFailedUploadCount() {
		boolean limitReached = false;
		// A stored 2 becomes 3 and returns false. A stored 3 becomes 4, writes 0 and returns true,
		// so the next failure starts again at 1.
		int count = prefs.getInt(PREF_FAILED_UPLOAD_COUNT, 0) + 1;
		if (count >= 4) {
			limitReached = true;
			count = 0;
		}
		prefs.putInt(PREF_FAILED_UPLOAD_COUNT, count);
		return limitReached;
	}

	private static final String PREF_T_EP = "p_t_ep";
	private static final String PREF_T_EL = "p_t_el";

	public void recordPingTimes() {
		// Records the wall clock and the boot-relative elapsed time together. getPingTimeEp and
		// getPingTimeEl return them, each 0 until this has run.
		prefs.putLong(PREF_T_EP, System.currentTimeMillis());
		prefs.putLong(PREF_T_EL, SystemClock.elapsedRealtime());
	}
	
	private static final String PREF_SC_LAST_DEVICE_NOTIFY_TIME = "sc_l_d_n_t";
	public long getScLastDeviceNotifyTime() {
		return prefs.getLong(PREF_SC_LAST_DEVICE_NOTIFY_TIME, 0L);
	}
	public void setScLastDeviceNotifyTime(long time) {
		prefs.putLong(PREF_SC_LAST_DEVICE_NOTIFY_TIME, time);
	}
	
	private static final String PREF_SC_WIFI_DEVICE_NOTIFY_TIME = "sc_wi_d_n_t";
	public long getScWifiDeviceNotifyTime() {
		// Returns -1 until a time is stored, unlike the last-device notify time above, which
		// defaults to 0.
		return prefs.getLong(PREF_SC_WIFI_DEVICE_NOTIFY_TIME, -1L);
	}
	public void setScWifiDeviceNotifyTime(long time) {
		prefs.putLong(PREF_SC_WIFI_DEVICE_NOTIFY_TIME, time);
	}
	
	
	private static final String PREF_CH_U_CO = "ch_u_co";
	public int getChUploadCount() {
		return prefs.getInt(PREF_CH_U_CO, 0);
	}

	public void setChUploadCount(int count) {
		prefs.putInt(PREF_CH_U_CO, count);
	}

	private static final String PREF_CH_U_D = "ch_u_d";
	public long getChUploadDate() {
		return prefs.getLong(PREF_CH_U_D, 0L);
	}

	public void setChUploadDate(long date) {
		prefs.putLong(PREF_CH_U_D, date);
	}
	
	private static final String PREF_SC_CH_U_D = "sc_ch_u_d";
	public long getScChUploadDate() {
		return prefs.getLong(PREF_SC_CH_U_D, 0L);
	}

	public void setScChUploadDate(long date) {
		prefs.putLong(PREF_SC_CH_U_D, date);
	}
	
	private static final String PREF_APP_UPDATE_AVAILABLE = "app_up_av";

	public String getAppUpdateAvailable() {
		return prefs.getString(PREF_APP_UPDATE_AVAILABLE, null);
	}

	public void setAppUpdateAvailable(String version) {
		prefs.putString(PREF_APP_UPDATE_AVAILABLE, version);
	}
	
	public long getPingTimeEp() {
		return prefs.getLong(PREF_T_EP, 0L);
	}

	public long getPingTimeEl() {
		return prefs.getLong(PREF_T_EL, 0L);
	}
	
	private static final String PREF_APP_FIRST_START = "app_f_st";
	public void setAppFirstStart(boolean firstStart) {
		prefs.putBoolean(PREF_APP_FIRST_START, firstStart);
	}

	public boolean isAppFirstStart() {
		return prefs.getBoolean(PREF_APP_FIRST_START, false);
	}
	
	private static final String PREF_BG_DATA_RESTRICTION_STATUS = "bg_da_r_st";

	public void setBgDataRestriction(int status) {
		prefs.putInt(PREF_BG_DATA_RESTRICTION_STATUS, status);
	}

	public int getBgDataRestriction() {
		return prefs.getInt(PREF_BG_DATA_RESTRICTION_STATUS, 0);
	}
	
	
	//////////////////////////GCM MESSAGES///////////////////////// 
	private static final String PREF_GCM_REG_ID = "gcm_reg_id";
	public void setGcmRegId(String regId) {
		prefs.putString(PREF_GCM_REG_ID, regId);
	}

	public String getGcmRegId() {
		return prefs.getString(PREF_GCM_REG_ID, "");
	}
	
	private static final String PREF_GCM_REG_ID_SENT = "gcm_reg_id_s";
	public boolean isGcmRegIdSent() {
		return prefs.getBoolean(PREF_GCM_REG_ID_SENT, false);
	}
	
	public void setGcmRegIdSent(boolean sent) {
		prefs.putBoolean(PREF_GCM_REG_ID_SENT, sent);
	}
	
	
	private static final String PREF_TOP_INDEX = "top_i";
	public void setTopIndex(int index) {
		prefs.putInt(PREF_TOP_INDEX, index);
	}

	public int getTopIndex() {
		return prefs.getInt(PREF_TOP_INDEX, -1);
	}
	
	
	private static final String PREF_TOP_RANGE = "top_r";
	public void setTopRange(int range) {
		prefs.putInt(PREF_TOP_RANGE, range);
	}

	public int getTopRange() {
		// Returns 300 until setTopRange stores a value.
		return prefs.getInt(PREF_TOP_RANGE, 300);
	}
	
	
	private static final String PREF_LAST_APP_IN_TIME = "la_ap_in_t";
	public void setLastAppInTime(long time) {
		prefs.putLong(PREF_LAST_APP_IN_TIME, time);
	}

	public long getLastAppInTime() {
		return prefs.getLong(PREF_LAST_APP_IN_TIME, 0L);
	}
	
	private static final String PREF_PING_LAST_UPDATE_TIME = "p_p_t_l_u_ti";
	public void setPingLastUpdateTime(long time) {
		prefs.putLong(PREF_PING_LAST_UPDATE_TIME, time);
	}

	public long getPingLastUpdateTime() {
		return prefs.getLong(PREF_PING_LAST_UPDATE_TIME, 0L);
	}
	
	private static final String PREF_SCHED_OP_TIMES = "sch_op_tim";
	public void setSchedOpTimes(List<Long> times) {
		// Null or empty removes the key rather than storing "". A list of 10 and 20 is stored as
		// "10;20".
		if (times == null || times.size() == 0) {
			prefs.remove(PREF_SCHED_OP_TIMES);
		} else {
			StringBuilder builder = new StringBuilder();
			for (long time : times) {
				if (builder.length() > 0) {
					builder.append(";");
				}
				builder.append(time);
			}
			prefs.putString(PREF_SCHED_OP_TIMES, builder.toString());

		}
	}

	public List<Long> getSchedOpTimes() {
		List<Long> times = new ArrayList<Long>();
		String stored = prefs.getString(PREF_SCHED_OP_TIMES, null);
		if (stored != null) {
			String[] parts = stored.split(";");
			if (parts.length == 0 || parts.length == 1 && parts[0].length() == 0) {
			} else {
				for (String part : parts) {
					try {
						// An unparsable entry is skipped and its stack trace printed, so the
						// result can be shorter than the stored list while keeping its order.
						times.add(Long.parseLong(part));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return times;
	}
	
	private static final String PREF_LAST_APP_IN_TIME_DAY = "la_ap_in_t_da";
	public long getLastAppInTimeDay() {
		return prefs.getLong(PREF_LAST_APP_IN_TIME_DAY, 0L);
	}
	
	private static final String PREF_APP_IN_LIST = "ap_in_li";
	public void setApInfoList(String list) {
		prefs.putString(PREF_APP_IN_LIST, list);
	}

	public String getApInfoList() {
		return prefs.getString(PREF_APP_IN_LIST);
	}
	
	public String[] listFiles(String[] names) {
		// Each file helper from here down forwards directly to FileStorage and returns its result
		// unchanged.
		return secureStorage.listFiles(names);
	}

	public boolean deleteFile(String name) {
		return secureStorage.deleteFile(name);

	}

	public String resolvePath(String name) {
		return secureStorage.resolvePath(name);
	}

	public long fileLength(String name) {
		return secureStorage.fileLength(name);
	}

	public boolean zipFiles(String[] names, String target) {
		return secureStorage.zipFiles(names, target);
	}

	public String checksum(String name) {
		return secureStorage.checksum(name);
	}
	
	public boolean fileExists(String name, boolean flag) {
		// The flag is forwarded unchanged to FileStorage.exists.
		return secureStorage.exists(name, flag);
	}

	/////////////////////////////////////////////////////////////////////
	// ====================Engine state=========================/////
	/////////////////////////////////////////////////////////////////////

	private static final String PREF_BT_STAT_DISABLED = "bt_st_dis";

	public boolean isBtStatisticsDisabled() {
		return prefs.getBoolean(PREF_BT_STAT_DISABLED, false);
	}

	public void setBtStatisticsDisabled(boolean disabled) {
		prefs.putBoolean(PREF_BT_STAT_DISABLED, disabled);
	}

	private static final String PREF_CURRENT_TRIP = "cur_trip";

	/**
	 * A null trip removes the stored one.
	 */
	public void setCurrentTrip(BaseTripData trip) {
		if (trip == null) {
			prefs.remove(PREF_CURRENT_TRIP);
		} else {
			prefs.putString(PREF_CURRENT_TRIP, gson.toJson(trip));
		}
	}

	private static final String PREF_LAST_TRIP_DETECTION_TIME = "la_tr_de_t";

	public void setLastTripDetectionTime(long time) {
		prefs.putLong(PREF_LAST_TRIP_DETECTION_TIME, time);
	}

	private static final String PREF_LOW_BAT_MODE = "low_bat_mode";

	public void setLowBatteryMode(boolean lowBattery) {
		prefs.putBoolean(PREF_LOW_BAT_MODE, lowBattery);
	}

	private static final String PREF_SP_CH_DEFERRED = "sp_ch_def";

	public boolean isSpeedCheckDeferred() {
		return prefs.getBoolean(PREF_SP_CH_DEFERRED, false);
	}

	public void setSpeedCheckDeferred(boolean deferred) {
		prefs.putBoolean(PREF_SP_CH_DEFERRED, deferred);
	}

	private static final String PREF_SP_CH_PENDING = "sp_ch_pen";

	public void setSpeedCheckPending(boolean pending) {
		prefs.putBoolean(PREF_SP_CH_PENDING, pending);
	}

	private static final String PREF_GEO_RETRY = "geo_retry";

	public void setGeofenceRetry(boolean retry) {
		prefs.putBoolean(PREF_GEO_RETRY, retry);
	}

	private static final String PREF_LAST_EVENT_TIME = "la_ev_t";

	public void setLastEventTime(long time) {
		prefs.putLong(PREF_LAST_EVENT_TIME, time);
	}

	private static final String PREF_SESSION_START_TIME = "se_st_t";

	public void setSessionStartTime(long time) {
		prefs.putLong(PREF_SESSION_START_TIME, time);
	}

	/**
	 * Drops the geofence flags left pending from before a reboot.
	 */
	public void clearBootState() {
		// Only the two polling-location flags are reset; every other stored value survives.
		setWaitingForPollingLocation(false);
		setWaitingForCurPollingLocation(false);
	}

	private static final String PREF_TR_END_MISSING = "tr_en_mis";

	public void setTripEndLocationMissing(boolean missing) {
		prefs.putBoolean(PREF_TR_END_MISSING, missing);
	}

	private static final String PREF_NEXT_LAUNCH_TIME = "ne_la_t";

	public long getNextLaunchTime() {
		return prefs.getLong(PREF_NEXT_LAUNCH_TIME, 0L);
	}

	public void setNextLaunchTime(long time) {
		prefs.putLong(PREF_NEXT_LAUNCH_TIME, time);
	}

	private static final String PREF_RESET_SCHEDULED = "re_sch";

	public boolean isResetScheduled() {
		return prefs.getBoolean(PREF_RESET_SCHEDULED, false);
	}

	public void setResetScheduled(boolean scheduled) {
		prefs.putBoolean(PREF_RESET_SCHEDULED, scheduled);
	}

	private static final String PREF_RESET_DONE = "re_done";

	public void setResetDone(boolean done) {
		prefs.putBoolean(PREF_RESET_DONE, done);
	}

	private static final String PREF_DAILY_ALARM_TIME = "da_al_t";

	public long getDailyAlarmTime() {
		return prefs.getLong(PREF_DAILY_ALARM_TIME, 0L);
	}

	private static final String PREF_BEAT_FAILURE_TIME = "be_fa_t";

	public long getBeatFailureTime() {
		return prefs.getLong(PREF_BEAT_FAILURE_TIME, 0L);
	}

	public void setBeatFailureTime(long time) {
		prefs.putLong(PREF_BEAT_FAILURE_TIME, time);
	}
}
