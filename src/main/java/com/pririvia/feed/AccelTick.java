/*
 * Reposts itself on the feeder's handler every half tick interval while both location and
 * acceleration data remain; it consumes no samples.
 */
package com.pririvia.feed;

class AccelTick implements Runnable {

    final SensorFeeder feeder;

    AccelTick(SensorFeeder feeder) {
        this.feeder = feeder;
    }

    @Override
    public void run() {
        if (feeder.buffer.hasMoreLocation() && feeder.buffer.hasMoreAccel()) {
            feeder.handler.postDelayed(this, feeder.tickInterval / 2L);
        }
    }
}
