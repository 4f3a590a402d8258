/*
 * Defers one reportAccelEvent call on the shared recorder service. The constructor keeps a
 * timestamp, three floats, three doubles and an int as final fields, and run hands them over in
 * that same order.
 */
package com.pririvia.co.trip;

/**
 * Captures one location update's values at construction, so reportAccelEvent later runs with
 * them unchanged. Argument order must match that method.
 */
class LocationUpdateTask implements Runnable {

    /**
     * Strong reference, so a posted but unrun task keeps the service reachable.
     */
    final TripRecorderService service;
    final long timestamp;
    final float floatA;
    final float floatB;
    final double doubleA;
    final double doubleB;
    final double doubleC;
    final int intValue;
    final float floatC;

    LocationUpdateTask(
            TripRecorderService service,
            long timestamp,
            float floatA,
            float floatB,
            double doubleA,
            double doubleB,
            double doubleC,
            int intValue,
            float floatC
    ) {
        this.service = service;
        this.timestamp = timestamp;
        this.floatA = floatA;
        this.floatB = floatB;
        this.doubleA = doubleA;
        this.doubleB = doubleB;
        this.doubleC = doubleC;
        this.intValue = intValue;
        this.floatC = floatC;
    }

    /**
     * Running the task more than once reports the identical values each time.
     */
    @Override
    public void run() {
        service.reportAccelEvent(timestamp, floatA, floatB, doubleA, doubleB, doubleC, intValue, floatC);
    }
}
