/*
 * Drives the replay: each run calls pollSamples and reposts itself after tickInterval for as long
 * as that returns true.
 */
package com.pririvia.feed;

class FeedTask implements Runnable {

    final SensorFeeder feeder;

    FeedTask(SensorFeeder feeder) {
        this.feeder = feeder;
    }

    @Override
    public void run() {
        if (feeder.pollSamples()) {
            feeder.handler.postDelayed(this, feeder.tickInterval);
        }
    }
}
