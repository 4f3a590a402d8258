package com.pririvia.app;

import com.pririvia.io.network.light.NetworkManager;
import com.pririvia.io.network.light.request.BaseResponse;
import com.pririvia.io.network.light.request.MarketVersionResponse;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the version from the store page and compares it with the installed one. A failed request
 * or a page without a version counts as not up to date, so the next check is an hour later.
 */
class MarketVersionCallback implements NetworkManager.ResponseCallback {

    private static final Pattern VERSION = Pattern.compile("itemprop=\"softwareVersion\">\\s*([0-9][0-9.]*)");

    final AppUpdateManager manager;

    MarketVersionCallback(AppUpdateManager manager) {
        this.manager = manager;
    }

    @Override
    public void onResponse(BaseResponse response) {
        boolean upToDate = false;
        if (response.getStatus() == 1 && ((MarketVersionResponse) response).getBody() != null) {
            Matcher matcher = VERSION.matcher(((MarketVersionResponse) response).getBody());
            if (matcher.find()) {
                String version = matcher.group(1);
                upToDate = !isNewer(version, DeviceUtils.getVersionName());
                if (!upToDate) {
                    manager.notifyUser(version);
                }
            }
        }
        manager.scheduleNextCheck(upToDate);
        manager.stopSelf();
    }

    /**
     * Compares dot-separated numbers part by part, so "1.10" is newer than "1.9".
     */
    static boolean isNewer(String version, String current) {
        String[] a = version.split("\\.");
        String[] b = (current == null ? "" : current).split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length && a[i].length() > 0 ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length && b[i].matches("[0-9]+") ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }
}
