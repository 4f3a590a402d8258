/*
 * Handles Bluetooth link broadcasts once the SDK is initialized and its config enables Bluetooth
 * events. A connect stores the device and, for car-audio or hands-free devices, may start
 * SpeChService. A disconnect clears the stored device. Any action that passes both checks ends
 * with a local broadcast to in-app listeners.
 */
package com.pririvia.co.de.engine;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pririvia.app.AppController;
import com.pririvia.app.SessionState;
import com.pririvia.co.DeviceUtils;
import com.pririvia.sdk.DrivewaySDKInterpreter;
import com.pririvia.sdk.SDKConfig;

public class BtStateReceiver extends BroadcastReceiver {
    public static final String CLASS_NAME = BtStateReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Returns before reporting anything when the SDK is not initialized, so nothing is stored,
        // logged or broadcast.
        if (!DrivewaySDKInterpreter.isInitialized()) return;

        // Reported before the config check, so it is counted even when Bluetooth events are
        // switched off.
        DeviceUtils.reportAppLaunch(19);

        if (!SDKConfig.getInstance().isUseBTEvents()) {
            return;
        }

        String action = intent.getAction();
        BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            if (bluetoothDevice != null) {
                AppController.getInstance().getServices().getStorage().saveBtDeviceConnection(bluetoothDevice);
                // The connection is saved even for a device without a class; only the start
                // request and the log entry need the class.
                if (bluetoothDevice.getBluetoothClass() != null) {
                    int deviceClass = bluetoothDevice.getBluetoothClass().getDeviceClass();
                    // A start is requested only when no tracking session is running, so a connect
                    // during tracking does not request another start.
                    if (!SessionState.getInstance().isTracking() &&
                                (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO
                                    || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE)) {
                        SpeChService.startWithAction("st_by_bt", null, context);
                    }

                    // Logged for every device that has a class, whatever that class is, as
                    // "class-" followed by the numeric device class.
                    EventLogger.getInstance().logEvent(EventLogger.EventType.bt_connected, "class-" + deviceClass);
                }
            }
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            // Passing null clears the stored device; the device extra is not checked on this path.
            AppController.getInstance().getServices().getStorage().saveBtDeviceConnection(null);
        }

        // Sent for every action that gets past both checks, including a connect that carries no
        // device extra.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.pririvia.co.b_t_s_c_n"));
    }

}
