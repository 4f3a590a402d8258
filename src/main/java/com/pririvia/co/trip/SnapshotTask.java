package com.pririvia.co.trip;

class SnapshotTask implements Runnable {

    final TripRecorderService service;

    SnapshotTask(TripRecorderService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // The stored timestamp is offset by tripStartMs.
        long timestamp = service.getAccelTs() + service.tripStartMs;
        float accelTs = service.getAccelX();
        float accelX = service.getAccelY();
        long accelY = service.getAccelValue();
        int accelValue = service.getAccelCount();
        double accelTs1 = service.getAccelZ();
        double accelX1 = service.getAccelLat();
        double accelY1 = service.getAccelLon();
        double accelZ = service.getAccelAlt();

        // reportStats takes the int count before the long value, the reverse of the order they are
        // read above.
        service.reportStats(timestamp, accelTs, accelX, accelValue, accelY, accelTs1, accelX1, accelY1, accelZ);
    }
}
