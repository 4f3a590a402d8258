package com.pririvia.co.common;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

/**
 * Used only on API 18 and above, as guarded in startLeScan.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class LeScanCallbackImpl implements BluetoothAdapter.LeScanCallback {
    final BtEnvironmentScan scan;


    LeScanCallbackImpl(BtEnvironmentScan scan) {
        this.scan = scan;
    }


    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // RSSI and the scan record are ignored. Repeat reports of one device merge in the found
        // set.
        scan.addDevice(device);
    }
}
