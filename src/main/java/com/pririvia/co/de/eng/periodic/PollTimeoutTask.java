package com.pririvia.co.de.eng.periodic;

import com.pririvia.co.de.engine.EventLogger;

/**
 * Runs when a poll gets no fix in time. It stops the tracker and removes location updates before
 * onNoLocation reschedules, so no later fix reaches the policy.
 */
class PollTimeoutTask implements Runnable {
    final BasicPeriodicPolicy policy;

    PollTimeoutTask(BasicPeriodicPolicy policy) {
        this.policy = policy;
    }

    @Override
    public void run() {
        if (policy.tracker != null) {
            policy.tracker.disconnect();
        }
        if (policy.locationManager != null) {
            policy.locationManager.removeUpdates(policy);
        }
        EventLogger.getInstance().logEvent(EventLogger.EventType.polling_fetch_err);
        policy.onNoLocation();
    }
}
