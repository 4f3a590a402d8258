/*
 * Watches location-provider, Wi-Fi and connectivity broadcasts once the SDK is initialized. For
 * each one it compares the new state with the stored value, logs a change event, updates storage
 * and the notifier, and reports the change through notifyEnvironmentChanged. In SDK mode a handled
 * change also builds one local broadcast for the SDK client, with "extra.STATE" set to 1 for on
 * and 0 for off. That broadcast is sent at the end only if a branch created it. Stored prefs are
 * read back as ints, with 1 meaning on, but are written as booleans.
 */
package com.pririvia.co.de.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.pririvia.app.AppController;
import com.pririvia.app.ConfigurationManager;
import com.pririvia.co.DeviceUtils;
import com.pririvia.co.common.HeartbeatGaps;
import com.pririvia.io.network.NetworkUtils;
import com.pririvia.io.network.RequestSender;
import com.pririvia.sdk.DrivewaySDKInterpreter;
import com.pririvia.sdk.SDKConfig;

public class EnvironmentChangesReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!DrivewaySDKInterpreter.isInitialized()) return;

        // Counted for every broadcast that passes the initialization check, before its action is
        // inspected.
        DeviceUtils.reportAppLaunch(16);
        boolean sdkMode = SDKConfig.getInstance().isSdkMode();
        // Stays null in branches that report nothing to the client, for example a connectivity
        // broadcast with unchanged mobile-data state, so no client broadcast is sent.
        Intent intentToBroadcastToSDKClient = null;

        if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
            LocationManager locationManager = (LocationManager) context
                                                .getSystemService(Context.LOCATION_SERVICE);

            // Each provider is queried separately and stays 0 if the query throws, so a failure
            // counts as disabled instead of aborting the receive.
            int gpsLocEnabled = 0;
            try {
                gpsLocEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? 1 : 0;
            } catch (Exception ex) {}
            int netLocEnabled = 0;
            try {
                netLocEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                                    ? 1 : 0;
            } catch (Exception ex) {}

            // gps enabled?
            if (gpsLocEnabled != AppController.getInstance().getServices().getStorage().getPrefGps()) {
                // Reached only when the state differs from the stored one, so repeated broadcasts
                // with an unchanged GPS state log nothing.
                if (gpsLocEnabled == 1) {
                    EventLogger.getInstance().logEvent(EventLogger.EventType.app_gps_enabled);
                }
                else {
                    EventLogger.getInstance().logEvent(EventLogger.EventType.app_gps_disabled);
                }

                // Storing the new state makes the next provider broadcast compare against it.
                AppController.getInstance().getServices().getStorage().setPrefGps(gpsLocEnabled == 1);
            }
            // net loc enabled?
            if (netLocEnabled != AppController.getInstance().getServices().getStorage().getPrefNet()) {
                if (netLocEnabled == 1) {
                    EventLogger.getInstance().logEvent(EventLogger.EventType.app_enable_net_loc);
                }
                else {
                    EventLogger.getInstance().logEvent(EventLogger.EventType.app_disable_net_loc);
                }

                AppController.getInstance().getServices().getStorage().setPrefNet(netLocEnabled == 1);
            }

            // The geofence restart and configuration start need both providers on. For example,
            // GPS on with network off takes the else branch and reports 0 to the client.
            if (gpsLocEnabled == 1 && netLocEnabled == 1) {
                GManipulator.startAction("com.pririvia.core.dt.GM.INIT_BOOT", null, context);
                ConfigurationManager.start(context, false);
                if (sdkMode) {
                    intentToBroadcastToSDKClient = new Intent("com.pririvia.sdk.LOC_STATE");
                    intentToBroadcastToSDKClient.putExtra("extra.STATE", 1);
                }
            } else {
                // On KitKat and later, the case of GPS on with network location off is also
                // recorded as a debug event.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (netLocEnabled != 1 && gpsLocEnabled == 1) {
                        EventLogger.getInstance().logEvent(EventLogger.EventType.debug, "netloc disabled kitkat");
                    }
                }
                if (sdkMode) {
                    intentToBroadcastToSDKClient = new Intent("com.pririvia.sdk.LOC_STATE");
                    intentToBroadcastToSDKClient.putExtra("extra.STATE", 0);
                }
            }

            // Runs for every provider broadcast, whether or not either state changed.
            notifyEnvironmentChanged(context);
            // The network state is passed first and the GPS state second.
            AppController.getInstance().getServices().getNotifier().setTracking(netLocEnabled == 1, gpsLocEnabled == 1, context);
        }
        else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            // An absent extra yields -1, which falls into the default case below.
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
            boolean wifiEnabled = true;

            // Only the settled disabled and enabled states are handled. Transitional or unknown
            // states return at once, with no notification, notifier call or client broadcast.
            switch(wifiState)
            {
            case WifiManager.WIFI_STATE_DISABLED:
                EventLogger.getInstance().logEvent(EventLogger.EventType.app_disable_wifi);
                AppController.getInstance().getServices().getStorage().setPrefWifi(false);
                wifiEnabled = false;
                if (sdkMode) {
                    intentToBroadcastToSDKClient = new Intent("com.pririvia.sdk.WIFI_STATE");
                    intentToBroadcastToSDKClient.putExtra("extra.STATE", 0);
                }
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                EventLogger.getInstance().logEvent(EventLogger.EventType.app_enable_wifi);
                AppController.getInstance().getServices().getStorage().setPrefWifi(true);
                wifiEnabled = true;
                if (sdkMode) {
                    intentToBroadcastToSDKClient = new Intent("com.pririvia.sdk.WIFI_STATE");
                    intentToBroadcastToSDKClient.putExtra("extra.STATE", 1);
                }
                break;
            default:
                return;
            }

            notifyEnvironmentChanged(context);
            AppController.getInstance().getServices().getNotifier().setEnabled(wifiEnabled, context);
        }
        else if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
        {
            Bundle extractedBundle = intent.getExtras();

            // EXTRA_NO_CONNECTIVITY is true when there is no network, so connective is its
            // inverse. A broadcast without the key is recorded as connected.
            if (extractedBundle.containsKey(ConnectivityManager.EXTRA_NO_CONNECTIVITY))
            {
                boolean connective = extractedBundle.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY) == false;
                if (!connective) {//no connection
                    HeartbeatGaps.recordBeat(false);
                } else {
                    HeartbeatGaps.recordBeat(true);
                }
            } else {
                HeartbeatGaps.recordBeat(true);
            }

            // Mobile data is checked on every connectivity broadcast, separately from the beat
            // recorded above.
            if (NetworkUtils.isMobileDataEnabled(context) == false)
            {
                // The event, report, client broadcast and notifier call happen only on a change
                // from a stored 1; the stored flag is cleared either way.
                if (AppController.getInstance().getServices().getStorage().getPrefMda() == 1) {
                    EventLogger.getInstance().logEvent(EventLogger.EventType.app_disable_data);

                    notifyEnvironmentChanged(context);

                    if (sdkMode) {
                        intentToBroadcastToSDKClient = new Intent("com.pririvia.sdk.DATA_STATE");
                        intentToBroadcastToSDKClient.putExtra("extra.STATE", 0);
                    }

                    AppController.getInstance().getServices().getNotifier().setActive(false, context);
                }
                AppController.getInstance().getServices().getStorage().setPrefMda(false);
            }
            else
            {
                // Only a change from a stored value other than 1 is logged and broadcast to the
                // client.
                if (AppController.getInstance().getServices().getStorage().getPrefMda() != 1) {
                    EventLogger.getInstance().logEvent(EventLogger.EventType.app_enable_data);

                    notifyEnvironmentChanged(context);

                    if (sdkMode) {
                        intentToBroadcastToSDKClient = new Intent("com.pririvia.sdk.DATA_STATE");
                        intentToBroadcastToSDKClient.putExtra("extra.STATE", 1);
                    }
                }

                // Set active on every broadcast that finds mobile data on, not just on a change.
                AppController.getInstance().getServices().getNotifier().setActive(true, context);
                AppController.getInstance().getServices().getStorage().setPrefMda(true);
            }
        }

        // At most one client broadcast is sent per receive, because each branch sets the same
        // variable.
        if (sdkMode) {
            if (intentToBroadcastToSDKClient != null) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(intentToBroadcastToSDKClient);
            }
        }
    }

    /**
     * Shared change report: a request tagged "env" through RequestSender, followed by an "env"
     * status log entry.
     */
    private void notifyEnvironmentChanged(Context context) {
        RequestSender.doNothing("env", context);
        EventLogger.getInstance().logStatus("env");
    }
}
