package com.pririvia.app;

/**
 * In-memory state of the trip being recorded: whether one is tracking, since when, and whether a
 * speed check has paused it.
 */
public class SessionState {

    private static final SessionState instance = new SessionState();

    private volatile boolean tracking;
    private volatile boolean paused;
    private volatile long startTime;

    public static SessionState getInstance() {
        return instance;
    }

    public boolean isTracking() {
        return tracking;
    }

    public void startTracking(long startTime) {
        this.startTime = startTime;
        this.tracking = true;
    }

    public void stopTracking() {
        this.tracking = false;
    }

    public long getStartTime() {
        return startTime;
    }

    public void pause() {
        this.paused = true;
    }

    public void resume() {
        this.paused = false;
    }

    public boolean isPaused() {
        return paused;
    }
}
