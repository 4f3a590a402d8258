/*
 * Broadcasts a trip update about once a second by reposting itself on the service's reportHandler.
 */
package com.pririvia.co.trip;

import com.pririvia.sdk.SDKConfig;

class PeriodicUpdateTask implements Runnable {

    final TripRecorderService service;

    PeriodicUpdateTask(TripRecorderService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // When reportingData is cleared or SDK mode is on, the task is not reposted and the loop
        // ends.
        if (service.reportingData && !SDKConfig.getInstance().isSdkMode()) {
            service.broadcastTripUpdate();
            service.reportHandler.postDelayed(this, 1000);
        }
    }
}
