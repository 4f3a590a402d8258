/*
 * Buffers diagnostic events and location samples as two open JSON array strings in app storage and
 * packages them into a ping file. logEvent and recordLocation each append one record, then call
 * scheduleNextPing, which flushes once the configured ping frequency in seconds has elapsed. A
 * flush writes the combined JSON, zips it, stores a report for the zip, hands the file to the
 * uploader and clears both buffers if the file was written. Recording and logging do nothing
 * unless SDKConfig enables the ping logger, and setContext must supply a Context before device
 * fields are read.
 */
package com.pririvia.co.de.engine;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import com.pririvia.app.AppController;
import com.pririvia.co.DeviceUtils;
import com.pririvia.sdk.SDKConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lib.json.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventLogger {
    /**
     * Lazily created singleton, guarded by the synchronized getInstance.
     */
    private static EventLogger instance;
    private Context appContext;
    /**
     * Holds the rounded [lat, lng, alt] of the latest non-null fix; appendEvent attaches it to
     * later events, and it stays null until recordLocation sees a location.
     */
    private JSONArray lastLocation;
    /**
     * SimpleDateFormat is not thread-safe, and every use of this field sits inside a synchronized
     * method of the single instance.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy,HH:mm:ss");

    /**
     * Codes are sent as eventId and are neither contiguous nor in declaration order (bt_connected
     * is 40 but follows gpls_error at 80), so consumers must match by getCode, not by ordinal.
     */
    public enum EventType {
        app_launch(0),
        app_upgrade(1),
        app_boot(2),
        app_shut(3),
        app_crash(4),
        files_queue_list_inconsistency(5),
        debug(6),
        trip_stop_manual(7),
        trip_stop(8),
        trip_start(9),
        speed_start(10),
        speed_start_dist(11),
        speed_prolong_seq(12),
        speed_stop_no_loc_fetch(13),
        speed_stop_false_alarm(14),
        speed_stop_trip_started(15),
        speed_stop_checking(16),
        polling_cur_geo_upd(17),
        polling_end_geo_upd(18),
        trip_end_geo_upd(19),
        speed_cur_geo_upd(20),
        app_first_launch(21),
        geo_action_first_launch(22),
        geo_action_upgrade_app(23),
        geo_action_reg_end_upon_boot(24),
        geo_action_reg_cur_upon_boot(25),
        geo_action_f_loc_upd_or_readding(26),
        geo_callback_add_error(27),
        geo_callback_added(28),
        geo_callback_removed(29),
        geo_callback_remove_error(30),
        geo_callback_connection_error(31),
        geo_happened_trip_detection_suspended(32),
        ping_file_create_failed(33),
        app_error(34),
        app_gpls_error(35),
        polling_fetch_err(36),
        file_wrong_size(37),
        app_lost_net_loc(38),
        app_login_error(39),
        app_login_request(46),
        app_login_success(47),
        app_gps_disabled(52),
        app_gps_enabled(53),
        geo_transition(54),
        app_battery_low(59),
        app_periodic_status(60),
        app_create_trail(62),
        app_low_memory(65),
        app_disable_net_loc(70),
        app_disable_data(71),
        app_disable_wifi(72),
        app_enable_net_loc(73),
        app_enable_data(74),
        app_enable_wifi(75),
        file_upload_ok(78),
        file_upload_failed(79),
        gpls_error(80),
        bt_connected(40),
        config_request(89),
        display_state_changed(91),
        server_request_fail(93),
        app_battery_normal(95),
        pause_trip_detection(96),
        negative_time_offset(98),
        memory_status(99),
        app_polling_gap(100),
        app_timezone_change(102),
        app_time_change(103),
        bg_data_restricted(107);
        
        private final int code;

        EventType(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    private EventLogger() {
    }

    public static synchronized EventLogger getInstance() {
        if (instance == null) {
            instance = new EventLogger();
        }
        return instance;
    }

    public void setContext(Context c) {
        // The Context is stored on the singleton; recordLocation, appendStatus and uploadPing pass
        // it to device helpers, so it must be set first.
        getInstance().appContext = c;
    }

    public synchronized void recordLocation(Location loc) {
        if (SDKConfig.getInstance().isUsePingLogger()) {
            try {
                String locations = AppController.getInstance().getStore().getStorage().getPingLogLocations();
                JSONObject jsonUpdate = new JSONObject();
                long curTime = System.currentTimeMillis();
                jsonUpdate.put("date", this.dateFormat.format(new Date(curTime)));
                jsonUpdate.put("date_TS", curTime);
                // A null location still writes a record, with the string "null" as location and
                // accuracy 0, and leaves lastLocation unchanged.
                if (loc != null) {
                    JSONArray coordinates = new JSONArray();
                    coordinates.put(DeviceUtils.roundToSixDecimals(loc.getLatitude()));
                    coordinates.put(DeviceUtils.roundToSixDecimals(loc.getLongitude()));
                    coordinates.put(DeviceUtils.roundToSixDecimals(loc.getAltitude()));
                    this.lastLocation = coordinates;
                    StringBuilder locationStr = new StringBuilder("[").append(loc.getLatitude()).append(",").append(loc.getLongitude()).append(",").append(loc.getAltitude()).append("]");
                    jsonUpdate.put("location", coordinates);
                    // Accuracy is truncated to whole metres, e.g. 12.8 becomes 12.
                    jsonUpdate.put("accuracy", (int) loc.getAccuracy());
                } else {
                    jsonUpdate.put("location", "null");
                    jsonUpdate.put("accuracy", 0);
                }
                jsonUpdate.put("batLevel", DeviceUtils.getBatteryPercent(this.appContext));
                jsonUpdate.put("charging", DeviceUtils.getChargingStatus(this.appContext));
                jsonUpdate.put("connectionType", DeviceUtils.getNetworkType(this.appContext));
                jsonUpdate.put("GPS", DeviceUtils.isGpsEnabled(this.appContext) ? 1 : 0);
                jsonUpdate.put("netLoc", DeviceUtils.isNetworkLocationEnabled(this.appContext) ? 1 : 0);
                jsonUpdate.put("BT", DeviceUtils.getBluetoothStatus());
                // stored as an open JSON array; "]" is appended when it is read back
                StringBuilder locations2 = new StringBuilder(locations);
                // The first record supplies the opening "[" and later ones a comma separator, e.g.
                // "[{a}" then "[{a},{b}".
                if (locations2.length() == 0) {
                    locations2.append("[");
                } else {
                    locations2.append(",");
                }
                locations2.append(jsonUpdate.toString());
                AppController.getInstance().getStore().getStorage().setPingLogLocations(locations2.toString());
            } catch (JSONException ex) {
                ex.printStackTrace();
            } finally {
                // This runs even after a JSONException, so a failed record still lets a due flush
                // happen.
                scheduleNextPing();
            }
        }
    }

    public synchronized void logEvent(EventType type) {
        // An empty message is passed rather than null, because JSONObject.put with a null value
        // would drop the "message" key.
        logEvent(type, "");
    }

    public synchronized void logEvent(EventType type, String additionalMessage) {
        if (SDKConfig.getInstance().isUsePingLogger()) {
            try {
                appendEvent(type, additionalMessage);
                // A boot event forces an upload at once, whatever the ping interval, and restarts
                // the interval from now.
                if (type == EventType.app_boot) {
                    long currentTime = System.currentTimeMillis();
                    flushPing(currentTime);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            } finally {
                scheduleNextPing();
            }
        }
    }

    private synchronized void appendEvent(EventType type, String additionalMessage) throws JSONException {
        // This check runs first so a due hourly status event enters the buffer before this event.
        // currentEvents is read afterwards, so the nested record is kept rather than overwritten.
        // The nested logEvent call is allowed because Java monitors are reentrant for the same
        // thread.
        logPeriodicStatus();
        String currentEvents = AppController.getInstance().getStore().getStorage().getPingLogEvents();
        JSONObject jsonUpdate = new JSONObject();
        StringBuilder logEntry = new StringBuilder(currentEvents);
        long currentTime = System.currentTimeMillis();
        jsonUpdate.put("date", this.dateFormat.format(new Date(currentTime)));
        jsonUpdate.put("date_TS", currentTime);
        jsonUpdate.put("eventId", type.getCode());
        jsonUpdate.put("message", additionalMessage);
        // Events carry the last known fix, not one taken now; before any fix the key is omitted.
        if (this.lastLocation != null) {
            jsonUpdate.put("location", this.lastLocation);
        }
        if (logEntry.length() == 0) {
            logEntry.append("[");
        } else {
            logEntry.append(",");
        }
        logEntry.append(jsonUpdate.toString());
        AppController.getInstance().getStore().getStorage().setPingLogEvents(logEntry.toString());
    }

    // at most once an hour
    public void logPeriodicStatus() {
        if (SDKConfig.getInstance().isUsePingLogger() && System.currentTimeMillis() - AppController.getInstance().getStore().getStorage().getAppLogTimestamp() > 3600000L) {
            // The timestamp is updated before appendStatus, so the nested logEvent → appendEvent →
            // logPeriodicStatus chain finds the hour not yet passed and does not recurse again.
            AppController.getInstance().getStore().getStorage().setAppLogTimestamp(System.currentTimeMillis());
            appendStatus(null);
        }
    }

    public void logStatus(String additionalMessage) {
        // Unlike logPeriodicStatus, no hourly limit applies here: each call records a status
        // event.
        appendStatus(additionalMessage);
    }

    private void appendStatus(String additionalMessage) {
        if (SDKConfig.getInstance().isUsePingLogger()) {
            StringBuilder event = new StringBuilder();
            // A message is followed by a space, e.g. "low" gives "low " plus the device info; a
            // null or empty message yields the device info alone.
            if (!TextUtils.isEmpty(additionalMessage)) {
                event.append(additionalMessage).append(" ");
            }
            event.append(DeviceUtils.getDeviceInfo(this.appContext));
            logEvent(EventType.app_periodic_status, event.toString());
        }
    }

    private JSONArray parseJsonArray(String source) {
        try {
            // This closes the open array kept by the append methods. Unparsable content yields an
            // empty array, and if the file is then written, the buffer is still cleared, so those
            // records are dropped.
            String arrSource = new StringBuilder(source).append("]").toString();
            return new JSONArray(arrSource);
        } catch (JSONException ex) {
            ex.printStackTrace();
            return new JSONArray();
        }
    }

    private void uploadPing() {
        Map<String, Object> messageStructure = new HashMap<>();
        String appEvents = AppController.getInstance().getStore().getStorage().getPingLogEvents();
        // An empty buffer skips parsing and sends an empty array.
        if (appEvents.length() != 0) {
            messageStructure.put("app_events", parseJsonArray(appEvents));
        } else {
            messageStructure.put("app_events", new JSONArray());
        }
        String locations = AppController.getInstance().getStore().getStorage().getPingLogLocations();
        if (locations.length() != 0) {
            messageStructure.put("user_locations", parseJsonArray(locations));
        } else {
            messageStructure.put("user_locations", new JSONArray());
        }
        messageStructure.put("phoneData", com.pririvia.app.DeviceUtils.getCommonParams());
        messageStructure.put("format_ver", AppController.getInstance().getStore().getNotifier().getName());
        String message = JsonUtil.toJson(messageStructure);
        if (message != null) {
            // The name uses the millisecond value of the previous flush; flushPing updates that
            // time only after uploadPing returns, so each file is named after the start of the
            // interval it covers.
            String fileName = "ping_" + AppController.getInstance().getStore().getStorage().getPingLastUpdateTime();
            if (AppController.getInstance().getStore().getStorage().saveSecureString(fileName + ".txt", message, false)) {
                String fileId = fileName + ".zip";
                String[] filesToZip = {fileName + ".txt"};
                // If zipping fails, the plain .txt is uploaded and no report entry is stored. On
                // success the report is stored first, then the .txt is deleted and the zip
                // uploaded.
                if (!AppController.getInstance().getStore().getStorage().zipFiles(filesToZip, fileId)) {
                    com.pririvia.app.DeviceUtils.uploadFile(fileName + ".txt", this.appContext);
                } else {
                    uploadFileReport(fileId, AppController.getInstance().getStore().getConfig().getPingFrequency());
                    AppController.getInstance().getStore().getStorage().deleteFile(fileName + ".txt");
                    com.pririvia.app.DeviceUtils.uploadFile(fileId, this.appContext);
                }
            } else {
                try {
                    // The failure goes into the same events buffer, which is not cleared, so the
                    // pending records plus this event are sent with the next ping.
                    appendEvent(EventType.ping_file_create_failed, "");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                return;
            }
            // Runs only when the file was written; otherwise the buffers wait for the next flush.
            AppController.getInstance().getStore().getStorage().setPingLogEvents("");
            AppController.getInstance().getStore().getStorage().setPingLogLocations("");
        }
    }

    private synchronized void scheduleNextPing() {
        long lastPingTime = AppController.getInstance().getStore().getStorage().getPingLastUpdateTime();
        long currentTime = System.currentTimeMillis();
        // A zero time means no ping has been scheduled yet; it only starts the interval and
        // uploads nothing.
        if (lastPingTime == 0) {
            AppController.getInstance().getStore().getStorage().setPingLastUpdateTime(currentTime);
        } else if (lastPingTime == -1000 || currentTime - lastPingTime >= AppController.getInstance().getStore().getConfig().getPingFrequency() * 1000) {
            flushPing(currentTime);
        }
    }

    private void flushPing(long currentTime) {
        uploadPing();
        // The time is set even when uploadPing could not write the file or built no message, so a
        // failed attempt is retried only after another full interval.
        AppController.getInstance().getStore().getStorage().setPingLastUpdateTime(currentTime);
    }

    private void uploadFileReport(String fileName, int duration) {
        Map<String, Object> messageStructure = new HashMap<>();
        String imei = com.pririvia.app.DeviceUtils.getOrCreateDeviceId();
        int id = AppController.getInstance().getStore().getStorage().getUserId();
        int type = AppController.getInstance().getStore().getNotifier().getStatus();
        String os = Build.VERSION.RELEASE;
        String version = com.pririvia.app.DeviceUtils.getVersionName();
        int build = com.pririvia.app.DeviceUtils.getVersionCode();
        // The checksum is taken over the zip after it is written and before the .txt is deleted
        // and the upload starts.
        messageStructure.put("crc_code", AppController.getInstance().getStore().getStorage().checksum(fileName));
        messageStructure.put("id", String.valueOf(id));
        messageStructure.put("application_type", String.valueOf(type));
        messageStructure.put("OS", "Android");
        messageStructure.put("OSVersion", os);
        messageStructure.put("appVer", version);
        messageStructure.put("appBuild", String.valueOf(build));
        // The duration is the ping frequency that uploadPing passes in.
        messageStructure.put("duration", String.valueOf(duration));
        messageStructure.put("IMEI", imei);
        String message = new com.google.gson.Gson().toJson(messageStructure);
        // The preference key is the text after the last "/", or the whole name when there is none,
        // since lastIndexOf returns -1, e.g. "ping_5.zip" stays "ping_5.zip".
        String fileId = fileName.substring(fileName.lastIndexOf("/") + 1);
        AppController.getInstance().getStore().getStorage().setPreference(fileId, message);
    }
}
