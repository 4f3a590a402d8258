package com.pririvia.io.network.light;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs the service's next queue step on the main thread; message 1 is sent after each completed
 * request.
 */
class SenderHandler extends Handler {
    final SenderService service;

    SenderHandler(SenderService service) {
        super(Looper.getMainLooper());
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            service.processNext();
        }
    }
}
