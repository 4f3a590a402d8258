package com.pririvia.co.trip;

class SampleTask implements Runnable {

    final TripRecorderService service;

    SampleTask(TripRecorderService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // The stored timestamp is offset by tripStartMs. The last two recordSpeedSample arguments
        // are always 0.
        long timestamp = service.getBrakeTs() + service.tripStartMs;
        float accelValue = service.getBrakeValue2();
        float accelRateCorrection = service.getBrakeLat();

        double rawAccelZ = service.getBrakeLon();
        double accelX = service.getBrakeAlt();
        double accelY = service.getBrakeSpeed();

        service.recordSpeedSample(timestamp, accelValue, accelRateCorrection, rawAccelZ, accelX, accelY, 0, 0);
    }
}
