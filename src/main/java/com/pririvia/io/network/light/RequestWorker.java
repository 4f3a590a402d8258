/*
 * Runs requests one at a time on its own thread for SenderService. submit fills a single slot, and
 * run waits on the monitor until the slot is filled. It then calls doRequest without the lock,
 * reports to the listener under the lock and clears the slot. cancel ends the loop.
 * hasPendingRequest stays true from submit until the listener returns, so any submit in that
 * window is dropped.
 */
package com.pririvia.io.network.light;

import com.pririvia.io.network.light.request.BaseRequest;

/**
 * Holds the monitor except while waiting and while doRequest runs, so submit and cancel do not
 * wait for a request in flight.
 */
public class RequestWorker extends Thread {

    public static final String TAG = RequestWorker.class.getCanonicalName();
    private final Object monitor = new Object();
    private RequestListener listener;
    private BaseRequest pendingRequest;
    /**
     * Set by submit and cleared only after the listener returns; pendingRequest alone would not
     * cover the span while doRequest runs.
     */
    private boolean hasPendingRequest;
    private volatile boolean running;

    public RequestWorker(RequestListener listener) {
        super();
        this.listener = listener;
        running = true;
        pendingRequest = null;
    }

    public void submit(BaseRequest request) {
        synchronized (monitor) {
            // A second request is ignored while one is in flight. The ignored request is not lost,
            // because SenderService keeps it in its queue until onRequestComplete removes it.
            if (!hasPendingRequest) {
                pendingRequest = request;
                hasPendingRequest = true;
                monitor.notifyAll();
            }
        }
    }

    @Override
    public void run() {
        while (running) {
            synchronized (monitor) {
                // The loop rechecks after every wake-up, because wait can return spuriously or by
                // interrupt, and the interrupt is swallowed here.
                while (running && pendingRequest == null) {
                    try {
                        monitor.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            if (running) {
                pendingRequest.doRequest();

                synchronized (monitor) {
                    // If cancel ran during doRequest, the listener is skipped, so that request is
                    // neither removed from the queue nor answered.
                    if(running){
                        notifyListener();
                    }
                    pendingRequest = null;
                    hasPendingRequest = false;
                }
            }
        }
    }

    private void notifyListener(){
        listener.onRequestComplete(pendingRequest);
    }

    /**
     * Without force, a worker that holds a request keeps running. With force it stops, but
     * doRequest is not interrupted; the loop ends after doRequest returns.
     */
    public synchronized void cancel(boolean force) {
        synchronized (monitor) {
            if(!hasPendingRequest || force){
                running = false;
                monitor.notifyAll();
            }
        }
    }

    //listener for finished request
    interface RequestListener {
        void onRequestComplete(BaseRequest request);
    }
}
