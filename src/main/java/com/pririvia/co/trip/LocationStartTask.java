/*
 * Defers one reportTurnEvent call on the shared recorder service. A timestamp, three floats, three
 * doubles and an int are stored in final fields on construction, and run forwards them
 * positionally.
 */
package com.pririvia.co.trip;

/**
 * Captures one start location's values at construction, so reportTurnEvent later runs with
 * them unchanged. Argument order must match that method.
 */
class LocationStartTask implements Runnable {

    final TripRecorderService service;
    final long timestamp;
    final float floatA;
    final float floatB;
    final double doubleA;
    final double doubleB;
    final double doubleC;
    final int intValue;
    final float floatC;

    /**
     * Primitives are copied on entry, so later changes to the caller's local variables never reach
     * the task.
     */
    LocationStartTask(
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
     * Every run reports the same stored values again, and no flag prevents a second run.
     */
    @Override
    public void run() {
        service.reportTurnEvent(timestamp, floatA, floatB, doubleA, doubleB, doubleC, intValue, floatC);
    }
}
