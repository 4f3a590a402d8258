package com.pririvia.co.common;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.pririvia.app.AppController;
import com.pririvia.app.DeviceUtils;
import com.pririvia.app.SessionState;
import com.pririvia.co.de.engine.EventLogger;
import com.pririvia.co.de.engine.EventLogger.EventType;
import com.google.gson.Gson;

import java.util.HashMap;

/**
 * As an IntentService it handles intents one at a time on a worker thread.
 */
public class FilesZipper extends IntentService {
    public static final String canonicalName = FilesZipper.class.getCanonicalName();


    public FilesZipper() {
        super(FilesZipper.class.getCanonicalName());
    }


    /**
     * Only the action "scan_zip_send" leads to work. A null or empty mask adds no extra, so that
     * run does nothing.
     */
    public static void scheduleZip(long delay, String action, String[] fileMask, Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent ziperIntent = new Intent(context, FilesZipper.class);
        ziperIntent.setAction(action);
        if (fileMask != null && fileMask.length > 0)
            ziperIntent.putExtra("file_mask", fileMask);
        // Request code 0 with FLAG_UPDATE_CURRENT means a new schedule with the same action
        // replaces the pending extras, and the alarm for it is replaced as well.
        PendingIntent p = PendingIntent.getService(context, 0, ziperIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Elapsed realtime keeps the delay unaffected by wall-clock changes. The wakeup type fires
        // even while the device sleeps.
        long time = SystemClock.elapsedRealtime() + delay;

        // On KitKat and above, set() is inexact, so setExact keeps the requested delay.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
            am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, p);
        else
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, p);    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action) && action.equals("scan_zip_send")) {
                if (intent.getStringArrayExtra("file_mask") != null) {
                    zipMatchingFiles(intent.getStringArrayExtra("file_mask"));
                }
            }
        }
    }


    private void zipMatchingFiles(String[] mask) {
        // Skipped while tracking. Matching files stay in place for a later run.
        if (!SessionState.getInstance().isTracking()) {
            String[] filesMatching = AppController.getInstance().getStore().getStorage().listFiles(mask);

            // Zipping, upload and deletion all happen while DeviceUtils.LOCK is held.
            synchronized (DeviceUtils.LOCK) {
                if (filesMatching != null) {
                    for (String fName : filesMatching) {
                        // The first matching tag wins. Files that match no tag are left untouched.
                        if (fName.contains("_rawhf"))
                            zipFile("_rawhf", "_hf", fName);
                        else if (fName.contains("_rawextra"))
                            zipFile("_rawextra", "_extr", fName);
                        else if (fName.contains("_rawdrv_pass"))
                            zipFile("_rawdrv_pass", "_drv_pass", fName);
                    }
                }
            }
        }
    }


    private void zipFile(String rawTag, String additionalTag, String fName) {
        // For example, "1500000000000_rawhf.txt" becomes "1500000000000_hf.zip".
        String zipName = fName.replace(rawTag + ".txt", additionalTag + ".zip");
        if (queueUpload(fName, zipName)) {
            EventLogger.getInstance().logEvent(EventType.debug, "cr: " + zipName);
            if (fName.contains(rawTag)) {
                try {
                    // The text before the tag must parse as a millisecond timestamp. It is sent as
                    // the start time, for example 1500000000000 in "1500000000000_rawhf.txt".
                    sendMetadata(zipName, Long.parseLong(fName.substring(0, fName.indexOf(rawTag))));
                    DeviceUtils.uploadFile(zipName, getApplicationContext());
                    // The raw file is deleted only after the metadata is written and the upload is
                    // requested.
                    AppController.getInstance().getStore().getStorage().deleteFile(fName);
                } catch (NumberFormatException e) {
                    // With an unparseable timestamp, both the raw file and its zip are deleted and
                    // nothing is uploaded.
                    EventLogger.getInstance().logEvent(EventType.debug, "zipper - wrong TS,delete");
                    AppController.getInstance().getStore().getStorage().deleteFile(fName);
                    AppController.getInstance().getStore().getStorage().deleteFile(zipName);
                    e.printStackTrace();
                }
            } else
                DeviceUtils.uploadFile(zipName, getApplicationContext());
        }
    }


    /**
     * Writes the JSON metadata under the zip's name. The CRC is computed over the zip, so it must
     * already exist.
     */
    private void sendMetadata(String fName, long startTime) {
        String OSVersion = Build.VERSION.RELEASE;
        String imei = DeviceUtils.getOrCreateDeviceId();
        String appVersion = DeviceUtils.getVersionName();
        int appBuild = DeviceUtils.getVersionCode();
        HashMap<String, String> map = new HashMap<String, String>();
        int id = AppController.getInstance().getStore().getStorage().getUserId();
        int appType = AppController.getInstance().getStore().getNotifier().getStatus();
        // Formatted in the device's default time zone. startDT_TS carries the raw milliseconds.
        String dateTime = DateFormat.format("MM-dd-yyyy,kk:mm:ss", startTime).toString();

        map.put("crc_code", AppController.getInstance().getStore().getStorage().checksum(fName));
        map.put("startDT_TS", String.valueOf(startTime));
        map.put("startDT", dateTime);
        map.put("id", String.valueOf(id));
        map.put("application_type", String.valueOf(appType));
        map.put("OS", "Android");
        map.put("OSVersion", OSVersion);
        map.put("IMEI", imei);
        map.put("appVer", appVersion);
        map.put("appBuild", String.valueOf(appBuild));

        Gson gson = new Gson();
        String jsonMap = gson.toJson(map);

        AppController.getInstance().getStore().getStorage().setPreference(fName, jsonMap);
    }


    private boolean queueUpload(String fName, String zipName) {
        String[] filesToZip = new String[1];
        filesToZip[0] = fName;
        // A false return means no zip was made. zipFile then leaves the raw file in place.
        return AppController.getInstance().getStore().getStorage().zipFiles(filesToZip, zipName);
    }
}
