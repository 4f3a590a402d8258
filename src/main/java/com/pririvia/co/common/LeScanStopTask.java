package com.pririvia.co.common;

import android.bluetooth.BluetoothAdapter;

class LeScanStopTask implements Runnable {
    final BtEnvironmentScan scan;
    final BluetoothAdapter.LeScanCallback callback;


    LeScanStopTask(BtEnvironmentScan scan, BluetoothAdapter.LeScanCallback callback) {
        this.scan = scan;
        this.callback = callback;
    }


    @Override
    public void run() {
        // The scan must be stopped with the same callback instance that started it. The results
        // are then broadcast and the service stops.
        scan.adapter.stopLeScan(callback);
        scan.sendResultsAndStop();
    }
}
