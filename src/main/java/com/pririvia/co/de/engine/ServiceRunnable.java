/*
 * Holds a SpeChService reference in a Runnable whose run body is empty, so running it has no
 * effect.
 */
package com.pririvia.co.de.engine;

class ServiceRunnable implements Runnable {
    final SpeChService service;

    ServiceRunnable(SpeChService service) {
        this.service = service;
    }

    @Override
    public void run() {
    }
}
