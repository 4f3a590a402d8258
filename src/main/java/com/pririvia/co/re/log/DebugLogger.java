package com.pririvia.co.re.log;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pririvia.app.AppController;

/**
 * The engine's debug log. Each line goes out as a local "worker_log" broadcast, which the tools
 * screen shows.
 */
public class DebugLogger {

    public void log(String token, String message) {
        Intent intent = new Intent("worker_log");
        intent.putExtra("message", token + " " + message);
        LocalBroadcastManager.getInstance(AppController.getInstance().getContext()).sendBroadcast(intent);
    }
}
