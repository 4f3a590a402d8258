package com.pririvia.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.pririvia.io.network.RequestSender;
import com.pririvia.io.network.light.NetworkManager;
import com.pririvia.io.network.light.request.BaseResponse;
import com.pririvia.io.network.light.request.PubTransResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the server which trips it flagged as public transport and hands them to the notifier as
 * samples (trip detection time, trip type), holding a wake lock while it works.
 */
public class PubTransUpdateService extends Service {

    private static PowerManager.WakeLock wakeLock = null;

    private boolean running;

    private synchronized static PowerManager.WakeLock getWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PubTransUpdateService.class.getCanonicalName());
            wakeLock.setReferenceCounted(false);
        }
        return wakeLock;
    }

    public static void requestUpdate(Context context, boolean force) {
        getWakeLock(context.getApplicationContext()).acquire();
        context.startService(new Intent(context, PubTransUpdateService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Further starts while a reply is awaited are ignored.
        if (!running) {
            running = true;
            RequestSender.sendPubTrans(getApplicationContext(), new NetworkManager.ResponseCallback() {
                @Override
                public void onResponse(BaseResponse response) {
                    onUpdate((PubTransResponse) response);
                }
            });
        }
        return START_NOT_STICKY;
    }

    void onUpdate(PubTransResponse response) {
        if (response.getStatus() == 1 && response.isStatusOne()) {
            List<TripNotifier.Sample> samples = new ArrayList<TripNotifier.Sample>();
            try {
                JSONArray trips = new JSONArray(response.getTrips());
                for (int i = 0; i < trips.length(); i++) {
                    JSONObject trip = trips.getJSONObject(i);
                    TripNotifier.Sample sample = new TripNotifier.Sample();
                    sample.timestamp = trip.getLong("startTimeTS");
                    sample.count = trip.getInt("tripType");
                    samples.add(sample);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            AppController.getInstance().getStore().getNotifier().processEntries(samples, getApplicationContext());
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        running = false;
        PowerManager.WakeLock lock = getWakeLock(getApplicationContext());
        if (lock.isHeld()) {
            lock.release();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
