/*
 * Runnable that asks Android to start the BtEnvironmentScan service, with the recorder service as
 * context, each time it runs.
 */
package com.pririvia.co.trip;

import android.content.Intent;

import com.pririvia.co.common.BtEnvironmentScan;

class BtScanStarter implements Runnable {

    final TripRecorderService service;

    BtScanStarter(TripRecorderService service) {
        this.service = service;
    }

    @Override
    public void run() {
        Intent intent = new Intent(service, BtEnvironmentScan.class);
        service.startService(intent);
    }
}
