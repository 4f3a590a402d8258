package com.pririvia.co.common;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.pririvia.app.AppController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Collects the installed apps into the stored apps info off the main thread, then lets the
 * collector upload it.
 */
class AppInfoTask extends AsyncTask<Void, Void, Void> {
    final InfoCollector collector;
    final boolean justInstalled;

    AppInfoTask(InfoCollector infoCollector, boolean justInstalled) {
        collector = infoCollector;
        this.justInstalled = justInstalled;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            PackageManager pm = collector.getPackageManager();
            List<PackageInfo> packages = pm.getInstalledPackages(0);
            JSONArray apps = new JSONArray();
            for (PackageInfo info : packages) {
                JSONObject app = new JSONObject();
                app.put("package", info.packageName);
                app.put("version_name", info.versionName);
                app.put("version_code", info.versionCode);
                app.put("first_install", info.firstInstallTime);
                app.put("last_update", info.lastUpdateTime);
                app.put("system", info.applicationInfo != null && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                apps.put(app);
            }
            JSONObject data = new JSONObject();
            data.put("just_installed", justInstalled);
            data.put("apps", apps);
            AppController.getInstance().getStore().getStorage().setApInfoList(data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        collector.checkUpload();
    }
}
