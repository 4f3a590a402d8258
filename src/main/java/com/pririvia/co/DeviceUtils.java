/*
 * Static helpers that read device state (heap, battery, power saving, network, GPS, Bluetooth),
 * schedule alarms, and do rounding and great-circle maths. getDeviceInfo joins several of these
 * readings into one comma-separated key:value string. getBatteryPercent and getChargingStatus feed
 * isBatteryOk, which updateBatteryState compares with the stored battery flag. restartSpeedCheck
 * cancels and then re-arms the speed-check service alarm, and both steps are synchronized on the
 * class. distanceMeters supplies the divisor that offsetPoint uses to turn a metre count into a
 * fraction of the path between two points.
 */
package com.pririvia.co;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import com.pririvia.Resources;
import com.pririvia.app.AppController;
import com.pririvia.app.SessionState;
import com.pririvia.co.de.engine.EventLogger;
import com.pririvia.co.de.engine.SpeChService;
import com.pririvia.io.network.NetworkUtils;
import com.pririvia.io.storage.BTDeviceData;
import com.pririvia.sdk.SDKConfig;
import com.pririvia.sdk.resources.RemoteConfig;
import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds no instance state; the only mutable static is the abbreviation map, which is filled once
 * in the static initializer and then only read.
 */
public class DeviceUtils {

    public static final String CLASS_NAME = DeviceUtils.class.getCanonicalName();

    /**
     * Returns JVM heap figures in bytes, indexed as [0] used (total minus free), [1] currently
     * allocated total and [2] the maximum the heap may grow to.
     */
    public static long[] getMemoryInfo() {
        long[] retMemInfo = new long[3];
        Runtime runtime = Runtime.getRuntime();
        retMemInfo[0] = runtime.totalMemory() - runtime.freeMemory();
        retMemInfo[1] = runtime.totalMemory();
        retMemInfo[2] = runtime.maxMemory();
        return retMemInfo;
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Mobile data sits under "Data usage->Cellular data" from Lollipop on.
     */
    public static boolean hasCellularDataSettings() {
        return isLollipopOrLater();
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public static String getDeviceInfo(Context context) {
        StringBuilder info = new StringBuilder();
        // Only the last decimal digit of the stored restriction value is reported, so a stored 23
        // is logged as bg_rest:3.
        int activeAbTestInfo = AppController.getInstance().getStore().getStorage().getBgDataRestriction() % 10;
        // The version name comes from the same-named class in com.pririvia.app, so the package
        // prefix is needed. The locale is read from the application context rather than the passed
        // one.
        info.append("ver:").append(com.pririvia.app.DeviceUtils.getVersionName())
                .append(",os:").append(Build.VERSION.RELEASE)
                .append(",battery:").append(getBatteryPercent(context))
                .append(",use_cellular:").append(NetworkUtils.isMobileDataEnabled(context) ? 1 : 0)
                .append(",WIFI_state:").append(NetworkUtils.isWifiEnabled(context) ? 1 : 0)
                .append(",locale:").append(AppController.getInstance().getContext().getResources().getConfiguration().locale)
                .append(",gps:").append(isGpsEnabled(context) ? 1 : 0)
                .append(",net:").append(isNetworkLocationEnabled(context) ? 1 : 0)
                .append(",psm:").append(getPowerSavingMode(context))
                .append(",bg_rest:").append(activeAbTestInfo);

        return info.toString();
    }

    /**
     * Returns an absolute wall-clock time in milliseconds for the next check, chosen from the
     * Bluetooth connection state and the hour of the previously stored schedule time.
     */
    public static long getNextScheduledTime() {
        long nextScheduledDay;
        // A connected device shortens the wait to one hour, whatever was scheduled before.
        if (AppController.getInstance().getStore().getStorage().getBtDeviceConnection().isConnected()) {
            nextScheduledDay = System.currentTimeMillis() + 60 * 60 * 1000; //check again in 1 hour
        } else {
            long lastScheduledDay = AppController.getInstance().getStore().getStorage().getEndpointScheduleTime();
            Calendar scheduledCal = Calendar.getInstance();
            scheduledCal.setTimeInMillis(lastScheduledDay);
            // A stored value of 0 means nothing was scheduled yet. Either that or a stored time in
            // the 9 o'clock hour gives now plus four hours; any other hour jumps to 9:00 the next
            // day. For example, a stored 14:30 yields tomorrow 9:00, and a stored 9:00 yields now
            // plus four hours.
            if (lastScheduledDay == 0 || scheduledCal.get(Calendar.HOUR_OF_DAY) == 9) { //not scheduled yet, or last one was the 9:00 slot
                nextScheduledDay = System.currentTimeMillis() + 4 * 60 * 60 * 1000; //check again in 4 hours
            } else {
                //schedule for 9:00 the next day
                Calendar dayInFuture = Calendar.getInstance();
                dayInFuture.setTime(new Date());
                // Only the hour and minute are set after adding a day, so seconds and milliseconds
                // keep the values taken from the current time.
                dayInFuture.add(Calendar.DAY_OF_YEAR, 1);
                dayInFuture.set(Calendar.HOUR_OF_DAY, 9);
                dayInFuture.set(Calendar.MINUTE, 0);

                nextScheduledDay = dayInFuture.getTimeInMillis();
            }
        }
        return nextScheduledDay;
    }

    /**
     * Tries several vendor-specific System setting keys in turn and keeps the first non-empty
     * value. The raw string is returned as it stands, so its format depends on the device.
     */
    public static String getPowerSavingMode(Context context) {
        String psmState = Settings.System.getString(context.getContentResolver(), "powersaving_switch");
        if (TextUtils.isEmpty(psmState)) {
            psmState = Settings.System.getString(context.getContentResolver(), "psm_switch");
        }
        if (TextUtils.isEmpty(psmState)) {
            psmState = Settings.System.getString(context.getContentResolver(), "user_powersaver_enable");
        }
        if (TextUtils.isEmpty(psmState)) {
            psmState = Settings.System.getString(context.getContentResolver(), "power_save_enabled");
        }
        // Settings.Global exists only from API 17, so the last key is checked only on those
        // versions.
        if (TextUtils.isEmpty(psmState) && Build.VERSION.SDK_INT >= 17) {
            psmState = Settings.Global.getString(context.getContentResolver(), "low_power");
        }
        if (TextUtils.isEmpty(psmState)) {
            psmState = "unknown";
        }
        return psmState;
    }

    /**
     * The lookup ignores case because the name is lowercased with the US locale first; "New York"
     * gives "NY". A null or unknown name is returned unchanged, so "Bavaria" stays "Bavaria".
     */
    public static String getStateAbbreviation(String stateName) {
        String ret = null;
        if (stateName != null) {
            ret = STATE_ABBREVIATIONS.get(stateName.toLowerCase(Locale.US));
        }

        return ret != null ? ret : stateName;
    }

    /**
     * Keys must be lowercase for getStateAbbreviation to match. The map covers US states and
     * territories, military mail regions and Canadian provinces and territories. It is declared
     * after the method, but its initializer runs before the static block that fills it.
     */
    private static Map<String, String> STATE_ABBREVIATIONS = new HashMap<>();

    static {

        STATE_ABBREVIATIONS.put("alabama", "AL");
        STATE_ABBREVIATIONS.put("alaska", "AK");
        STATE_ABBREVIATIONS.put("alberta", "AB");
        STATE_ABBREVIATIONS.put("american samoa", "AS");
        STATE_ABBREVIATIONS.put("arizona", "AZ");
        STATE_ABBREVIATIONS.put("arkansas", "AR");
        STATE_ABBREVIATIONS.put("armed forces (ae)", "AE");
        STATE_ABBREVIATIONS.put("armed forces americas", "AA");
        STATE_ABBREVIATIONS.put("armed forces pacific", "AP");
        STATE_ABBREVIATIONS.put("british columbia", "BC");
        STATE_ABBREVIATIONS.put("california", "CA");
        STATE_ABBREVIATIONS.put("colorado", "CO");
        STATE_ABBREVIATIONS.put("connecticut", "CT");
        STATE_ABBREVIATIONS.put("delaware", "DE");
        STATE_ABBREVIATIONS.put("district of columbia", "DC");
        STATE_ABBREVIATIONS.put("florida", "FL");
        STATE_ABBREVIATIONS.put("georgia", "GA");
        STATE_ABBREVIATIONS.put("guam", "GU");
        STATE_ABBREVIATIONS.put("hawaii", "HI");
        STATE_ABBREVIATIONS.put("idaho", "ID");
        STATE_ABBREVIATIONS.put("illinois", "IL");
        STATE_ABBREVIATIONS.put("indiana", "IN");
        STATE_ABBREVIATIONS.put("iowa", "IA");
        STATE_ABBREVIATIONS.put("kansas", "KS");
        STATE_ABBREVIATIONS.put("kentucky", "KY");
        STATE_ABBREVIATIONS.put("louisiana", "LA");
        STATE_ABBREVIATIONS.put("maine", "ME");
        STATE_ABBREVIATIONS.put("manitoba", "MB");
        STATE_ABBREVIATIONS.put("maryland", "MD");
        STATE_ABBREVIATIONS.put("massachusetts", "MA");
        STATE_ABBREVIATIONS.put("michigan", "MI");
        STATE_ABBREVIATIONS.put("minnesota", "MN");
        STATE_ABBREVIATIONS.put("mississippi", "MS");
        STATE_ABBREVIATIONS.put("missouri", "MO");
        STATE_ABBREVIATIONS.put("montana", "MT");
        STATE_ABBREVIATIONS.put("nebraska", "NE");
        STATE_ABBREVIATIONS.put("nevada", "NV");
        STATE_ABBREVIATIONS.put("new brunswick", "NB");
        STATE_ABBREVIATIONS.put("new hampshire", "NH");
        STATE_ABBREVIATIONS.put("new jersey", "NJ");
        STATE_ABBREVIATIONS.put("new mexico", "NM");
        STATE_ABBREVIATIONS.put("new york", "NY");
        STATE_ABBREVIATIONS.put("newfoundland", "NF");
        STATE_ABBREVIATIONS.put("north carolina", "NC");
        STATE_ABBREVIATIONS.put("north dakota", "ND");
        STATE_ABBREVIATIONS.put("northwest territories", "NT");
        STATE_ABBREVIATIONS.put("nova scotia", "NS");
        STATE_ABBREVIATIONS.put("nunavut", "NU");
        STATE_ABBREVIATIONS.put("ohio", "OH");
        STATE_ABBREVIATIONS.put("oklahoma", "OK");
        STATE_ABBREVIATIONS.put("ontario", "ON");
        STATE_ABBREVIATIONS.put("oregon", "OR");
        STATE_ABBREVIATIONS.put("pennsylvania", "PA");
        STATE_ABBREVIATIONS.put("prince edward island", "PE");
        STATE_ABBREVIATIONS.put("puerto rico", "PR");
        STATE_ABBREVIATIONS.put("quebec", "PQ");
        STATE_ABBREVIATIONS.put("rhode island", "RI");
        STATE_ABBREVIATIONS.put("saskatchewan", "SK");
        STATE_ABBREVIATIONS.put("south carolina", "SC");
        STATE_ABBREVIATIONS.put("south dakota", "SD");
        STATE_ABBREVIATIONS.put("tennessee", "TN");
        STATE_ABBREVIATIONS.put("texas", "TX");
        STATE_ABBREVIATIONS.put("utah", "UT");
        STATE_ABBREVIATIONS.put("vermont", "VT");
        STATE_ABBREVIATIONS.put("virgin islands", "VI");
        STATE_ABBREVIATIONS.put("virginia", "VA");
        STATE_ABBREVIATIONS.put("washington", "WA");
        STATE_ABBREVIATIONS.put("west virginia", "WV");
        STATE_ABBREVIATIONS.put("wisconsin", "WI");
        STATE_ABBREVIATIONS.put("wyoming", "WY");
        STATE_ABBREVIATIONS.put("yukon territory", "YT");
    }

    /**
     * Uses the deprecated PowerManager.isScreenOn, so the result reflects the interactive screen
     * state reported by that older call.
     */
    @SuppressWarnings("deprecation")
    public static boolean isScreenOn2(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    public static void reportAppLaunch(int duration) {
        // The flag is cleared before logging, so each time the flag is set it yields at most one
        // app_launch event, carrying the duration as text.
        if (AppController.getInstance().getStore().getStorage().isAppLaunchFlag()) {
            AppController.getInstance().getStore().getStorage().setAppLaunchFlag(false);
            EventLogger.getInstance().logEvent(
                    EventLogger.EventType.app_launch, String.valueOf(duration));
        }
    }

    /**
     * Does nothing while a tracking session is active or when the remote ui_spd switch is off.
     * Otherwise it clears any pending speed-check alarm before arming a new one, so at most one
     * alarm is pending.
     */
    public static void restartSpeedCheck(Context context) {
        //already tracking. no need to monitor speed
        if (SessionState.getInstance().isTracking()) {
            return;
        }

        // UI driven speed measuring feature is off
        if (!RemoteConfig.getBoolean("ui_spd", false, context)) {
            return;
        }

        cancelSpeedCheckAlarm(context);
        scheduleSpeedCheckAlarm(context);
    }

    /**
     * Rebuilds the same service intent (same component, action "startgps" and request code 0) so
     * the PendingIntent matches the one scheduleSpeedCheckAlarm registered. Any failure is printed
     * and ignored.
     */
    private static synchronized void cancelSpeedCheckAlarm(Context context) {
        try {
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(context.getApplicationContext(), SpeChService.class);
            i.setAction("startgps");
            PendingIntent pi = PendingIntent.getService(context, 0, i, 0);

            alarm.cancel(pi);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Arms the alarm only when foreground auto trip detection is on and the notifier reports
     * active; otherwise it returns without scheduling.
     */
    private static synchronized void scheduleSpeedCheckAlarm(Context context) {
        if (SDKConfig.getInstance().isAutoTripDetectionInForeground() &&
                AppController.getInstance().getStore().getNotifier().isActive(context)) {
            Intent i = new Intent(context.getApplicationContext(), SpeChService.class);
            i.setAction("startgps");

            PendingIntent pi = PendingIntent.getService(context.getApplicationContext(), 0, i, 0);

            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP uses wall-clock time and wakes the device. The delay defaults to 60000 ms
            // (one minute) when the remote config has no value.
            alarm.set(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + RemoteConfig.getInt("speed_check_ui_driven_delay", 60000, context),
                    pi);
        }
    }

    /**
     * Fires the implicit broadcast "startSP_CH", with the caller's package name as an extra, after
     * timeInMillis of elapsed time. Wall-clock changes therefore do not move it.
     */
    public static synchronized void scheduleBroadcastAlarm(Context context, final long timeInMillis) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent est = new Intent("startSP_CH");
        est.putExtra("ex_p_name", context.getPackageName());
        // Request code 0 with an identical intent gives the same PendingIntent each call, and
        // AlarmManager replaces an earlier alarm for that PendingIntent, so a new call reschedules
        // rather than adds.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, est, 0);
        long timeToWake = SystemClock.elapsedRealtime() + timeInMillis;
        // From KitKat, set() may be batched and delayed, so setExact keeps the wake time precise
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarm.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeToWake, pi);
        } else {
            alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeToWake, pi);
        }
    }

    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        String ret = null;
        if (activeNetwork != null && activeNetwork.isConnected()) {
            switch (activeNetwork.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    ret = "wi-fi";
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    ret = "cellular";
                    break;
                case ConnectivityManager.TYPE_BLUETOOTH:
                    ret = "bluetooth";
                    break;
                default:
                    // Any other connected type is reported as its numeric ConnectivityManager type
                    // in decimal.
                    ret = "" + activeNetwork.getType();
                    break;
            }
        }

        // Both no active network and a network that is not connected report "none".
        if (ret == null) {
            ret = "none";
        }

        return ret;
    }

    /**
     * Returns one of three strings: "disabled" when there is no adapter or it is off, "enabled"
     * when no stored device address exists, or "connected to bt-id:" plus the stored address. The
     * address comes from storage, not from the adapter.
     */
    public static String getBluetoothStatus() {
        String status;
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        if (ba == null || !ba.isEnabled()) {
            status = "disabled";
        } else {
            BTDeviceData btDeviceData = AppController.getInstance().getStore().getStorage().getBtDeviceConnection();
            if (btDeviceData == null || btDeviceData.getAddress().length() <= 0) {
                status = "enabled";
            } else {
                status = "connected to bt-id:" + btDeviceData.getAddress();
            }
        }

        return status;
    }

    /**
     * determine if the device is charging
     *
     * @return 1 if is charging, else 0
     */
    public static int getChargingStatus(Context context) {
        int ret = 0;

        // Passing a null receiver only fetches the last sticky battery broadcast without
        // registering anything.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent != null) {
            int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A full battery counts as charging. A missing status extra reads as -1 and gives 0.
            ret = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL ? 1 : 0;
        }
        return ret;
    }

    /**
     * Any exception from the provider check is swallowed, and the result stays false.
     */
    public static boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsProviderEnabled = false;
        try {
            isGpsProviderEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }
        return isGpsProviderEnabled;
    }

    /**
     * Same as isGpsEnabled but for the network location provider; exceptions also yield false.
     */
    public static boolean isNetworkLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isNetworkProviderEnabled = false;
        try {
            isNetworkProviderEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
        }

        return isNetworkProviderEnabled;
    }

    /**
     * Drops the fraction, so 42.86 becomes 42. It returns -1 when no battery broadcast is
     * available, and 0 when level or scale is missing.
     */
    public static int getBatteryPercent(Context context) {
        return (int) getBatteryLevelPercent(context);
    }

    /**
     * Resolves the label through its resource id, so it uses the string resource behind the
     * application label.
     */
    public static String getAppLabel(Context context) {
        return context.getString(context.getApplicationInfo().labelRes);
    }

    /**
     * In SDK mode the battery is always reported as OK. Otherwise a level below the
     * min_working_bat_level resource is still OK while charging or when the level is unknown (-1,
     * which is below any non-negative threshold).
     */
    public static boolean isBatteryOk(Context context) {
        boolean batteryOk = true;
        if (!SDKConfig.getInstance().isSdkMode()) {
            int batteryLevelPercent = getBatteryPercent(context);
            if (batteryLevelPercent < context.getResources().getInteger(Resources.IntegerRes.min_working_bat_level)) {
                batteryOk = getChargingStatus(context) == 1 || batteryLevelPercent == -1;
            }
        }
        return batteryOk;
    }

    /**
     * Acts only on changes in battery state. Going from OK to low stops tracking and logs
     * app_battery_low. Going from low to OK cancels the low-battery notification and logs
     * app_battery_normal.
     */
    public static void updateBatteryState(Context context) {
        if (!SDKConfig.getInstance().isSdkMode()) {
            boolean batteryOk = DeviceUtils.isBatteryOk(context.getApplicationContext());
            boolean wasBatteryOk = AppController.getInstance().getStore().getStorage().isBatteryStateOk();

            if (batteryOk) {
                if (!wasBatteryOk) {
                    AppController.getInstance().getStore().getNotifier().cancelLowBatteryNotification(context.getApplicationContext());
                    EventLogger.getInstance().logEvent(EventLogger.EventType.app_battery_normal);
                }
            } else if (wasBatteryOk) {
                AppController.getInstance().getStore().getNotifier().stopTracking(context.getApplicationContext());
                EventLogger.getInstance().logEvent(EventLogger.EventType.app_battery_low);
            }

            // The stored flag is written only on a change, so repeated calls in the same state do
            // nothing at all.
            if (wasBatteryOk != batteryOk) {
                AppController.getInstance().getStore().getStorage().setBatteryStateOk(batteryOk);
            }
        }
    }

    /**
     * Computes level divided by scale times 100; level 57 with scale 100 gives 57.0, and level 3
     * with scale 7 gives about 42.86.
     */
    public static float getBatteryLevelPercent(Context context) {
        float batteryLevelPercent = 0;

        Intent batteryIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        if (batteryIntent != null) {
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // If either extra is missing, the result stays 0 rather than -1; -1 is returned only
            // when no sticky battery intent exists.
            if (level != -1 && scale != -1) {
                batteryLevelPercent = ((float) level / (float) scale) * 100.0f;
            }
        } else {
            batteryLevelPercent = -1;
        }
        return batteryLevelPercent;
    }

    /**
     * Truncates toward zero instead of rounding: 1.2345678 becomes 1.234567 and -1.2345678 becomes
     * -1.234567. The long cast saturates for magnitudes above about 9.2e12.
     */
    public static double roundToSixDecimals(double location) {
        return (long) (location * 1000000) / 1000000d;
    }

    /**
     * Truncates toward zero to two places, so 3.149 gives 3.14.
     */
    public static double roundToTwoDecimals(double num) {
        return ((long) (num * 100)) / 100d;
    }

    /**
     * Rounds half up by adding 0.5 before the long cast: 1.27f with places 1 gives 12.7 + 0.5 =
     * 13.2, then 13, then 1.3. For negative values the cast truncates toward zero, so the result
     * moves toward zero.
     */
    public static double roundToPlaces(float value, int places) {
        double scale = Math.pow(10, places);
        return (long)((value * scale) + 0.5) / scale;
    }

    /**
     * Haversine distance on a sphere with a radius of 3958.75 miles, multiplied by 1609 metres per
     * mile. Two points one degree of latitude apart give c of about 0.017453, about 69.09 miles,
     * or about 111,170 m.
     */
    public static double distanceMeters(LatLng oldLatLng, LatLng latLng) {
        double meterConversion = 1609;

        double earthRadiusMiles = 3958.75;
        double dLat = Math.toRadians(latLng.latitude - oldLatLng.latitude);
        double dLon = Math.toRadians(latLng.longitude - oldLatLng.longitude);
        double lat1 = Math.toRadians(oldLatLng.latitude);
        double lat2 = Math.toRadians(latLng.latitude);

        // a is the squared half-chord between the points; the cos(lat1)*cos(lat2) factor shrinks
        // longitude differences toward the poles.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.sin(dLon / 2) * (Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2));
        // atan2 of sqrt(a) and sqrt(1-a) gives the central angle in radians and stays stable for
        // very close points.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        // great-circle distance in miles, converted to meters
        return earthRadiusMiles * c * meterConversion;
    }

    /**
     * Moves from oldLatLng toward latLng along their great circle. The divisor from distanceMeters
     * is in meters, so milesToMove is really a fraction of the gap: points 1000 m apart with
     * meters = 250 give 0.25, a quarter of the way. Coinciding points make the divisor zero.
     */
    public static LatLng offsetPoint(LatLng oldLatLng, LatLng latLng, double meters) {
        double milesToMove = meters / distanceMeters(oldLatLng, latLng);

        double lat1 = Math.toRadians(oldLatLng.latitude);
        double lon1 = Math.toRadians(oldLatLng.longitude);
        double lat2 = Math.toRadians(latLng.latitude);
        double lon2 = Math.toRadians(latLng.longitude);

        double theta = lon2 - lon1;

        // Central angle between the points in radians, from the spherical law of cosines. It is
        // scaled below by the fraction to get the angular step.
        double dist = Math.acos(Math.sin(lat1) * Math.sin(lat2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.cos(theta));

        // Initial bearing from the old point toward the new one, in radians clockwise from north.
        double bearing = Math.atan2(Math.sin(lon2 - lon1) * Math.cos(lat2),
                Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2)
                        * Math.cos(lon2 - lon1));
        // A fraction above 1 moves past latLng along the same great circle, and a negative one
        // moves away from it.
        double dist2 = (milesToMove * dist);
        // Standard destination-point formulas: starting from lat1/lon1, travel angular distance
        // dist2 on the given bearing.
        double lat3 = Math.asin(Math.sin(lat1) * Math.cos(dist2) + Math.cos(lat1)
                * Math.sin(dist2) * Math.cos(bearing));
        double lon3 = lon1 + Math.atan2(Math.sin(bearing) * Math.sin(dist2)
                        * Math.cos(lat1),
                Math.cos(dist2) - Math.sin(lat1) * Math.sin(lat3));

        double lat = Math.toDegrees(lat3);
        double lon = Math.toDegrees(lon3);
        // Latitude is clamped to the valid range, and longitude is wrapped into (-180, 180]; 190
        // becomes -170 and -180 becomes 180.
        if (lat > 90) lat = 90;
        if (lat < -90) lat = -90;
        while (lon > 180) {
            lon -= 360;
        }
        while (lon <= -180) {
            lon += 360;
        }

        return new LatLng(lat, lon);
    }
}
