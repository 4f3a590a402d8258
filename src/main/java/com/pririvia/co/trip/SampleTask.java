/*
 * Reads the stored GPS turn fields from the service and reports them once through
 * reportGpsTurnEvent, after adding tripStartMs to the stored turn time.
 */
package com.pririvia.co.trip;

class SampleTask implements Runnable {

    final TripRecorderService service;

    SampleTask(TripRecorderService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // The stored timestamp is offset by tripStartMs. The last two reportGpsTurnEvent arguments
        // are always 0.
        long timestamp = service.getGpsTurnTs() + service.tripStartMs;
        float accelValue = service.getGpsTurnSpeed();
        float accelRateCorrection = service.getGpsTurnBearing();

        // In the call below, latitude, longitude and altitude follow speed and bearing, in that
        // order.
        double rawAccelZ = service.getGpsTurnLat();
        double accelX = service.getGpsTurnLon();
        double accelY = service.getGpsTurnAlt();

        service.reportGpsTurnEvent(timestamp, accelValue, accelRateCorrection, rawAccelZ, accelX, accelY, 0, 0);
    }
}
