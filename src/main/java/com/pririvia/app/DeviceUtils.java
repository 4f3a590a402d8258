package com.pririvia.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.gson.stream.JsonWriter;
import com.pririvia.io.network.files.FileUploadManager;
import com.pririvia.io.storage.AppPreferences;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Registration state, the app's version and the device fields ("phoneData") sent with each
 * request, and the upload trigger for data files.
 */
public class DeviceUtils {

    /**
     * Held while data files are zipped or queued, so uploads never see a half-written file.
     */
    public static final Object LOCK = new Object();

    /**
     * True once registration has stored a client id.
     */
    public static boolean isClientIdSet() {
        return AppController.getInstance().getStore().getStorage().getConfigId() > 0;
    }

    public static Map<String, Object> getCommonParams() {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("IMEI", getOrCreateDeviceId());
        params.put("OS", "Android");
        params.put("OSVersion", Build.VERSION.RELEASE);
        params.put("manufacturer", Build.MANUFACTURER);
        params.put("model", Build.MODEL);
        params.put("appVer", getVersionName());
        params.put("appBuild", getVersionCode());
        return params;
    }

    public static void writeCommonFields(JsonWriter writer) throws IOException {
        writer.beginObject();
        for (Map.Entry<String, Object> entry : getCommonParams().entrySet()) {
            if (entry.getValue() instanceof Number) {
                writer.name(entry.getKey()).value((Number) entry.getValue());
            } else {
                writer.name(entry.getKey()).value(String.valueOf(entry.getValue()));
            }
        }
        writer.endObject();
    }

    /**
     * The id is made once and kept in storage, so it stays the same across runs.
     */
    public static synchronized String getOrCreateDeviceId() {
        AppPreferences storage = AppController.getInstance().getStore().getStorage();
        String id = storage.getUniqueId();
        if (id == null) {
            id = UUID.randomUUID().toString();
            storage.setUniqueId(id);
        }
        return id;
    }

    public static String getVersionName() {
        Context context = AppController.getInstance().getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getVersionCode() {
        Context context = AppController.getInstance().getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Queues the named data file for upload.
     */
    public static void uploadFile(String name, Context context) {
        FileUploadManager.startWithWakeLock(context, new Intent(context, FileUploadManager.class).setAction("com.pririvia.aad").putExtra("f_name", name));
    }

    public static boolean isPlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
