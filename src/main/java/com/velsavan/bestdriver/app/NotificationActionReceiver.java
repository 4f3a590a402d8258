/*
 * Handles the action intents sent from the app's notifications: turning off trip-end
 * notifications, opening Wi-Fi settings, and showing a Wi-Fi reminder. Null intents, empty actions
 * and unknown actions are ignored.
 */
package com.velsavan.bestdriver.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.pririvia.co.DeviceUtils;
import com.pririvia.co.de.engine.EventLogger;
import com.pririvia.io.network.NetworkUtils;
import com.velsavan.bestdriver.R;

public class NotificationActionReceiver
        extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }

        if (action.equals("turn_off_trip_notif")) {
            // Writes the preference asynchronously with apply(), then removes the notification
            // posted under id 77.
            final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean("pref_trip_end_notifications", false).apply();
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(77);
            return;
        }

        if (action.equals("notif_action_wifi")) {
            EventLogger.getInstance().logEvent(EventLogger.EventType.debug, "clicked wifi notification");
            Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            // Needed because the activity is started from a receiver context rather than from an
            // activity.
            wifiSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(wifiSettingsIntent);
            return;
        }

        if (action.equals("notif_show_wifi")) {
            // Sets the stored Wi-Fi notify time to -1 first. The settings notification, under the
            // fixed id 123322, is shown only while Wi-Fi is off.
            SharedComponents.getAppPreferences().setScWifiDeviceNotifyTime(-1L);

            if (!NetworkUtils.isWifiEnabled(context)) {
                TripNotifier.showSettingsNotification(context,
                        Settings.ACTION_WIFI_SETTINGS,
                        DeviceUtils.getAppLabel(context),
                        context.getResources().getString(R.string.wifi_notification_message),
                        "Settings changed",
                        123322);
            }
            return;
        }
    }

}
