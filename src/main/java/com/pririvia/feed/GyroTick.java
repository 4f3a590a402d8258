/*
 * Reposts itself on the feeder's handler every half tick interval while both location and gyro
 * data remain; it consumes no samples.
 */
package com.pririvia.feed;

class GyroTick implements Runnable {

    final SensorFeeder feeder;

    GyroTick(SensorFeeder feeder) {
        this.feeder = feeder;
    }

    @Override
    public void run() {
        if (feeder.buffer.hasMoreLocation() && feeder.buffer.hasMoreGyro()) {
            feeder.handler.postDelayed(this, feeder.tickInterval / 2L);
        }
    }
}
