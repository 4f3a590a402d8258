package com.pririvia.co.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * this is the receiver for {@link com.pririvia.co.common.BtEnvironmentScan}'s classic discovery
 */
class ScanReceiver extends BroadcastReceiver {
    final BtEnvironmentScan scan;


    ScanReceiver(BtEnvironmentScan scan) {
        super();
        this.scan = scan;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // addDevice ignores a null device or one with no address.
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            scan.addDevice(device);
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            // Unregistered first so that a later discovery broadcast cannot start the LE stage a
            // second time.
            scan.unregisterReceiver(this);
            // The null token clears every pending callback on the shared handler, which includes
            // the 15 s timeout.
            scan.handler.removeCallbacksAndMessages(null); //remove the timeout handler
            scan.startLeScanStage();
        }
    }
}
