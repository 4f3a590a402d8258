/*
 * Routes requests from app code to SenderService and hands each reply back to a callback. send
 * stores the callback under the request's type, then dispatch puts the request and the one shared
 * ResultReceiver into an Intent and starts the service through SenderService.startRequest, which
 * takes a wake lock first. The service sends each reply to that receiver, and onReceiveResult
 * finds the callback by the reply's type. startService passes only the receiver, so the service
 * just works through what is already queued.
 */
package com.pririvia.io.network.light;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.ResultReceiver;

import com.pririvia.io.network.light.request.BaseRequest;
import com.pririvia.io.network.light.request.BaseResponse;

import java.util.HashMap;

/**
 * Process-wide entry point to SenderService. Callbacks are keyed by request type, so a second send
 * of the same type replaces the earlier callback. Each callback is removed when its reply arrives,
 * then fires once.
 */
public class NetworkManager {
    private static NetworkManager instance;

    private Handler handler;
    private ResultReceiver receiver = new ResultReceiver(handler) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // The key matches the one SenderService.sendResponse writes. The lookup uses the
            // reply's type, so a reply only reaches a callback that was stored for a request of
            // the same type.
            BaseResponse response = (BaseResponse) resultData.get("sender_bundle_response");
            ResponseCallback callback;
            synchronized (callbacks) {
                // The callback is taken out under the lock but run outside it, so a slow callback
                // does not hold up send on other threads.
                callback = callbacks.remove(response.getType());
            }
            if (callback != null) {
                callback.onResponse(response);
            }
        }
    };

    /**
     * Maps request type to callback. Always accessed under its own monitor, because send and
     * onReceiveResult can run on different threads.
     */
    HashMap<Integer, ResponseCallback> callbacks = new HashMap<>();


    private NetworkManager() {
    }

    /**
     * Synchronized so that concurrent first calls create one instance and start one handler
     * thread.
     */
    public static synchronized NetworkManager getInstance() {
        if (instance == null) {
            instance = new NetworkManager();
            instance.startHandlerThread();
        }
        return instance;
    }

    /**
     * With no request extra, onStartCommand gets a null request. If the network is up, it goes
     * straight to processNext on the queue, which holds persisted requests reloaded from storage.
     */
    public static void startService(Context context) {
        Intent intent = new Intent(context, SenderService.class);
        intent.putExtra("sender_bundle_receiver", getInstance().receiver);
        SenderService.startRequest(context, intent);
    }

    public static void stopService(Context context) {
        Intent intent = new Intent(context, SenderService.class);
        context.stopService(intent);
    }

    private void startHandlerThread() {
        HandlerThread thread = new HandlerThread("NM response handler", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * A null callback leaves any earlier callback of the same type in place, so that earlier
     * callback receives this request's reply.
     */
    public void send(BaseRequest request, Context context, ResponseCallback callback) {
        if (callback != null) {
            synchronized (callbacks) {
                callbacks.put(request.getType(), callback);
            }
        }
        dispatch(request, context);
    }

    private void dispatch(BaseRequest request, Context context) {
        Intent intent = new Intent(context, SenderService.class);
        intent.putExtra("sender_bundle_req", request);
        intent.putExtra("sender_bundle_receiver", receiver);
        SenderService.startRequest(context, intent);
    }

    public static interface ResponseCallback {
        void onResponse(BaseResponse response);
    }
}
