/*
 * Feeds one simulated location per second from sensorSource into onLocationUpdate with sample
 * timestamp 0. Once the source has no more locations, it sets stopRequested instead of reposting
 * itself.
 */
package com.pririvia.co.trip;

class StopCheckTask implements Runnable {

    final TripRecorderService service;

    StopCheckTask(TripRecorderService service) {
        this.service = service;
    }

    @Override
    public void run() {
        TripRecorderService.SensorSource.SimulatedLocation loc = service.sensorSource.nextLocation();
        if (loc != null) {
            service.onLocationUpdate(loc.toLocation(), 0);
        }

        if (!service.sensorSource.hasNext()) {
            service.stopRequested = true;
        } else {
            service.extraHandler.postDelayed(this, 1000);
        }
    }
}
