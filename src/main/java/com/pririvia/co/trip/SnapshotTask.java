/*
 * Reads the stored speeding fields from the service and reports them once through
 * reportSpeedingEvent, using the end time plus tripStartMs as the event timestamp.
 */
package com.pririvia.co.trip;

class SnapshotTask implements Runnable {

    final TripRecorderService service;

    SnapshotTask(TripRecorderService service) {
        this.service = service;
    }

    @Override
    public void run() {
        long timestamp = service.getSpeedingEndTs() + service.tripStartMs;
        float accelTs = service.getSpeedingSpeed();
        float accelX = service.getSpeedingPercent();
        // The start time is passed as stored, without tripStartMs added, unlike the end time.
        long accelY = service.getSpeedingStartTs();
        int accelValue = service.getSpeedingLevel();
        // The start latitude and longitude, then the end latitude and longitude, are the last four
        // arguments.
        double accelTs1 = service.getSpeedingStartLat();
        double accelX1 = service.getSpeedingStartLon();
        double accelY1 = service.getSpeedingEndLat();
        double accelZ = service.getSpeedingEndLon();

        // reportSpeedingEvent takes the int count before the long value, the reverse of the order they are
        // read above.
        service.reportSpeedingEvent(timestamp, accelTs, accelX, accelValue, accelY, accelTs1, accelX1, accelY1, accelZ);
    }
}
