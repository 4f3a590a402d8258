/*
 * Collects Bluetooth scan results from a broadcast into the service's foundDevices map, keyed by
 * device address, and stamps every device in one broadcast with the same wall-clock time.
 */
package com.pririvia.co.trip;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

class BtScanResultReceiver extends BroadcastReceiver {

    final TripRecorderService service;

    BtScanResultReceiver(TripRecorderService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("extra_bt_sc_res_arr")) {
            ArrayList<BluetoothDevice> resList = intent.getParcelableArrayListExtra("extra_bt_sc_res_arr");
            long currentTime = System.currentTimeMillis();
            // Repeated addresses share one entry. For example, a device present in three
            // broadcasts holds one FoundDeviceData with three timestamps.
            for (BluetoothDevice device : resList) {
                if (!service.foundDevices.containsKey(device.getAddress())) {
                    service.foundDevices.put(device.getAddress(), new TripRecorderService.FoundDeviceData(device));
                }
                service.foundDevices.get(device.getAddress()).addTimestamp(currentTime);
            }
        }
    }
}
