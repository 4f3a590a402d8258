package com.pririvia.co.common;

class ScanTimeoutTask implements Runnable {
    final BtEnvironmentScan scan;


    ScanTimeoutTask(BtEnvironmentScan scan) {
        this.scan = scan;
    }


    @Override
    public void run() {
        // The discovery-finished broadcast that follows starts the LE stage.
        scan.adapter.cancelDiscovery();
    }
}
