package com.pririvia.sensor.highfreq.extra;

/**
 * Speed state machine fed with the speed of every fix: "stop" after the given number of
 * consecutive samples at or under the stop speed, "driving" after as many samples above the
 * driving speed. It is active once a first state is known.
 */
public class DrivingStateDetector {

    public enum State {unknown, driving, stop}

    private final int stopSpeed;
    private final int drivingSpeed;
    private final int samplesNeeded;

    private State state = State.unknown;
    private int stopRun;
    private int drivingRun;
    private long stopRunStart;
    private long stopTimestamp;

    public DrivingStateDetector(int stopSpeed, int drivingSpeed, int samplesNeeded) {
        this.stopSpeed = stopSpeed;
        this.drivingSpeed = drivingSpeed;
        this.samplesNeeded = samplesNeeded;
    }

    public synchronized void addSample(int speed, long fixTimeMs) {
        if (speed <= stopSpeed) {
            if (stopRun == 0) {
                stopRunStart = fixTimeMs;
            }
            stopRun++;
            drivingRun = 0;
            if (stopRun >= samplesNeeded && state != State.stop) {
                state = State.stop;
                stopTimestamp = stopRunStart;
            }
        } else if (speed > drivingSpeed) {
            drivingRun++;
            stopRun = 0;
            if (drivingRun >= samplesNeeded) {
                state = State.driving;
            }
        } else {
            stopRun = 0;
            drivingRun = 0;
        }
    }

    public synchronized boolean isActive() {
        return state != State.unknown;
    }

    public synchronized State getState() {
        return state;
    }

    /**
     * Fix time of the first sample of the last stop.
     */
    public synchronized long getStopTimestamp() {
        return stopTimestamp;
    }
}
