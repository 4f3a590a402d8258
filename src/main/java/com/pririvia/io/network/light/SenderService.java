/*
 * Android service that queues requests and runs them one after another in the background.
 * startRequest takes a shared wake lock and starts the service. onStartCommand then fails, queues
 * or runs the incoming request, depending on whether a client ID is set and whether the network is
 * up. processNext gives the queue head to a single RequestWorker. onRequestComplete removes that
 * head, sends its reply to the latest ResultReceiver and posts a message to handler.
 * releaseAndStop cancels the worker, releases the wake lock and stops the service. Persistent
 * requests are saved as JSON in app storage and reloaded whenever a RequestQueue is built.
 */
package com.pririvia.io.network.light;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;

import com.pririvia.app.AppController;
import com.pririvia.app.DeviceUtils;
import com.pririvia.io.network.NetworkUtils;
import com.pririvia.io.network.light.request.BaseRequest;
import com.pririvia.io.network.light.request.BaseResponse;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SenderService extends Service implements RequestWorker.RequestListener {

    public static final String TAG = SenderService.class.getCanonicalName();
    /**
     * Static, so every startRequest call and releaseAndStop share one lock. It is not reference
     * counted, so a single release undoes any number of acquires.
     */
    private static volatile PowerManager.WakeLock wakeLock = null;

    private Handler handler;

    private final Object queueLock = new Object();
    private RequestQueue requestQueue;
    private RequestWorker worker;
    /**
     * Only the most recent receiver is kept, and every reply goes to it.
     */
    private ResultReceiver resultReceiver;
    /**
     * Holds the latest start id. stopSelf(int) stops the service only when that id is still the
     * newest start, so a start that arrives later keeps the service alive.
     */
    private AtomicInteger startId = new AtomicInteger();

    /********************************static methods*********************************/

    public static void startRequest(Context context, Intent intent) {
        // The lock is held from before startService until releaseAndStop, so the device stays
        // awake until the request has been handled.
        PowerManager.WakeLock lock = getWakeLock(context.getApplicationContext());
        lock.acquire();
        context.startService(intent);
    }

    /**
     * Synchronized so that racing callers share one lock object.
     */
    private static synchronized PowerManager.WakeLock getWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.setReferenceCounted(false);
        }
        return wakeLock;
    }


    /**********************************inherited methods************************************/

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        handler = new SenderHandler(this);
        requestQueue = new RequestQueue();
    }

    @Override
    public void onRequestComplete(BaseRequest request) {
        // The request is removed, and a persistent one rewritten to storage, before the client
        // sees the reply.
        requestQueue.remove(request);
        sendResponse(request.getResponse());
        // onRequestComplete is called from the worker thread. The follow-up is posted to handler,
        // so it runs after this callback returns.
        handler.sendEmptyMessage(1);
    }

    private void sendResponse(BaseResponse response) {
        // The receiver is null when no Intent has carried one yet, for example a start with a null
        // Intent. In that case the reply is dropped.
        if (resultReceiver != null) {
            Bundle bundle = new Bundle(1);
            bundle.putParcelable("sender_bundle_response", response);
            resultReceiver.send(1, bundle);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // without a new request the queue is still processed
        boolean processNext = true;
        this.startId.set(startId); //kept for stopSelf
        BaseRequest request = null;

        if (intent != null) { //save request
            request = intent.getParcelableExtra("sender_bundle_req");
            resultReceiver = intent.getParcelableExtra("sender_bundle_receiver");
        }

        // The listed types and type 100 pass without a client ID. For example, a registration
        // request (type 3) goes on to the network check, while a config request (type 2) is queued
        // if persistent and failed if not.
        if (!DeviceUtils.isClientIdSet() && request != null
                && request.getType() != BaseRequest.REGISTRATION_REQUEST_TYPE
                && request.getType() != BaseRequest.LEGO_LOGIN_REQUEST_TYPE
                && request.getType() != BaseRequest.LEGO_TEXT_ME_REQUEST_TYPE
                && request.getType() != BaseRequest.LEGO_CONTACT_ME_REQUEST_TYPE
                && request.getType() != 100) { //no clientId for a request that needs one
            if (request.isPersist()) {
                requestQueue.enqueue(request);
            } else { //fail
                request.generateFailedResponse();
                sendResponse(request.getResponse());
            }
            // Queued persistent requests are already written to preferences and are reloaded when
            // the next RequestQueue is built. A request in flight (the registration) goes on.
            if (worker == null) {
                // Stops only when idle. A running worker, such as one doing the registration, is
                // left to finish.
                releaseAndStop();
            }
        } else if (!NetworkUtils.isNetworkAvailable(this)) { //network not available, postpone
            if (request != null) {
                if (request.isPersist()) {
                    requestQueue.enqueue(request);
                } else { //fail
                    request.generateFailedResponse();
                    sendResponse(request.getResponse());
                }
            }
            // Runs even while a worker is busy. The forced cancel means that worker's reply is not
            // delivered and its request stays queued.
            releaseAndStop();
        } else { //network OK, enqueue
            if (intent != null && request != null) {
                resultReceiver = intent.getParcelableExtra("sender_bundle_receiver");
                // A new request starts processing only when no worker exists; otherwise it waits
                // in the queue. With a null request, processNext stays true and the queue head is
                // submitted.
                processNext = (worker == null);
                requestQueue.enqueue(request);
            }

            if (processNext) { //no active worker, start processing
                processNext();
            }
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * The head is not removed here; it stays queued until onRequestComplete. The worker drops a
     * submit while it is busy, so calling this again never runs two requests. An empty queue stops
     * the service whether or not a worker exists.
     */
    final void processNext() {
        synchronized (queueLock) {
            BaseRequest request = requestQueue.peek();
            if (request != null) {
                if (worker == null) {
                    worker = new RequestWorker(this);
                    worker.start();
                }
                worker.submit(request);
            } else if (worker != null) {
                releaseAndStop();
            } else {
                releaseAndStop();
            }
        }
    }

    private void releaseAndStop() {
        // Holding queueLock keeps processNext from starting a worker while this one is being torn
        // down.
        synchronized (queueLock) {
            if (worker != null) {
                worker.cancel(true);
                worker = null;
            }
            PowerManager.WakeLock lock = getWakeLock(getApplicationContext());
            if (lock.isHeld()) {
                lock.release();
            }
            stopSelf(startId.get());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /*****************************************helper class************************************/
    private static class RequestAdapter implements JsonSerializer<BaseRequest>, JsonDeserializer {
        /**
         * Delegates to parseRequest, which reads the shape that serialize writes.
         */
        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return parseRequest(json, typeOfT, context);
        }

        /**
         * Writes each request as an object with package, type and properties. An ARequest, for
         * example, becomes
         * {"package":"com.pririvia.io.network.light.request","type":"ARequest","properties":{...}}.
         */
        @Override
        public JsonElement serialize(BaseRequest src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject result = new JsonObject();
            result.add("package", new JsonPrimitive(src.getClass().getPackage().getName()));
            result.add("type", new JsonPrimitive(src.getClass().getSimpleName()));
            // Serializing with the runtime class writes the subclass fields. The adapter is
            // registered for BaseRequest only, so Gson does not call it again here.
            result.add("properties", context.serialize(src, src.getClass()));
            return result;
        }

        /**
         * The class is looked up as package + "." + simple name, so only top-level request classes
         * round-trip. An unknown name is thrown as JsonParseException.
         */
        public BaseRequest parseRequest(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            BaseRequest req;
            JsonObject jsonObject = json.getAsJsonObject();
            String type = jsonObject.get("type").getAsString();
            String packg = jsonObject.get("package").getAsString();
            JsonElement element = jsonObject.get("properties");
            try {
                req = context.deserialize(element, Class.forName(packg + "." + type));
            } catch (ClassNotFoundException cnfe) {
                throw new JsonParseException("Unknown element type: " + type, cnfe);
            }
            return req;
        }
    }

    /**
     * Synchronized queue of requests. Uses TreeMap to store all request
     * subscriptions in ordered by priority collections
     */
    private static class RequestQueue {
        private final Object lock = new Object();
        /**
         * Maps priority to a list in insertion order. TreeMap keys ascend, so priority 0 is served
         * before 3.
         */
        private TreeMap<Integer, ArrayList<BaseRequest>> requests;


        private RequestQueue() {
            requests = new TreeMap<>();
            // The queue starts with whatever was last persisted, so persistent requests outlive
            // the service.
            load();
        }

        /**
         * A null request is ignored. Every persistent enqueue rewrites the whole stored queue.
         */
        public void enqueue(BaseRequest req) {
            if (req != null) {
                synchronized (lock) {
                    ArrayList<BaseRequest> bucket = requests.get(req.getPriority());
                    if (bucket == null) {
                        bucket = new ArrayList<BaseRequest>();
                        requests.put(req.getPriority(), bucket);
                    }
                    // Removes the first request in this bucket that equals req. BaseRequest.equals
                    // compares type only, so an older request of the same type and priority is
                    // replaced, and the new one goes to the end.
                    if (req.isSingleInstance()) {
                        bucket.remove(req);
                    }
                    bucket.add(req);
                    if (req.isPersist()) {
                        persist();
                    }
                }
            }
        }

        /**
         * Matches by identity, not equals, so only this exact object is removed. If the bucket is
         * absent, nothing is removed and storage is not rewritten.
         */
        public void remove(BaseRequest req) {
            synchronized (lock) {
                ArrayList<BaseRequest> bucket = requests.get(req.getPriority());
                if (bucket != null) {
                    for (Iterator<BaseRequest> it = bucket.iterator(); it.hasNext(); ) {
                        if (it.next() == req) {
                            it.remove();
                            break;
                        }
                    }
                    // Empty buckets are dropped so that peek never lands on one.
                    if (bucket.isEmpty()) {
                        requests.remove(req.getPriority());
                    }
                    if (req.isPersist()) {
                        persist();
                    }
                }
            }
        }

        /**
         * Returns the oldest request at the lowest priority number without removing it, or null
         * when the queue is empty.
         */
        public BaseRequest peek() {
            synchronized (lock) {
                if (!requests.isEmpty()) {
                    Integer priority = requests.firstKey();
                    ArrayList<BaseRequest> bucket = requests.get(priority);
                    if (!bucket.isEmpty()) {
                        return bucket.get(0);
                    }
                }
                return null;
            }
        }

        /**
         * Collects every persistent request in priority order and overwrites the stored queue with
         * them, so the stored copy mirrors the queue.
         */
        private void persist() {
            synchronized (lock) {
                ArrayList<BaseRequest> allPersist = new ArrayList<>();
                for (Iterator<Integer> iterator = requests.keySet().iterator(); iterator.hasNext(); ) {
                    Integer entry = iterator.next();
                    for (BaseRequest req : requests.get(entry)) {
                        if (req.isPersist()) {
                            allPersist.add(req);
                        }
                    }
                }

                String json = toJson(allPersist);
                AppController.getInstance().getStore().getStorage().setQueue(json);
            }
        }

        private String toJson(ArrayList<BaseRequest> allPersist) {
            GsonBuilder gson = new GsonBuilder();
            gson.registerTypeAdapter(BaseRequest.class, new RequestAdapter());
            BaseRequest[] array = allPersist.toArray(new BaseRequest[allPersist.size()]);
            return gson.create().toJson(array);
        }

        private ArrayList<BaseRequest> fromJson(String json) {
            ArrayList<BaseRequest> array = null;
            // A null stored value gives an empty list, so a fresh install loads nothing.
            if (json != null) {
                GsonBuilder gson = new GsonBuilder();
                gson.registerTypeAdapter(BaseRequest.class, new RequestAdapter());
                BaseRequest[] objects = gson.create().fromJson(json, BaseRequest[].class);
                array = new ArrayList<>(Arrays.asList(objects));
            } else {
                array = new ArrayList<>();
            }
            return array;
        }

        private void load() {
            synchronized (lock) {
                // Each loaded request goes through enqueue, so single-instance replacement applies
                // again and storage is rewritten once per persistent item. The lock is reentrant,
                // so enqueue can take it again here.
                ArrayList<BaseRequest> list = fromJson(AppController.getInstance().getStore().getStorage().getQueue());
                for (BaseRequest request : list) {
                    enqueue(request);
                }
            }
        }
    }
}
