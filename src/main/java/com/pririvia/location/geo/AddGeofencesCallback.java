package com.pririvia.location.geo;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;

import java.util.ArrayList;

/**
 * Broadcasts the requested geofence ids with a success or error action, then frees the manager and
 * disconnects. pendingAdds is still valid here because busy blocks any new request until this
 * runs.
 */
class AddGeofencesCallback implements ResultCallback {

    final GeofenceManager manager;
    AddGeofencesCallback(GeofenceManager manager) {
        this.manager = manager;
    }

    @Override
    public void onResult(Result result) {
        handleStatus((Status)result);
    }

    public void handleStatus(Status status) {
        Intent intent = new Intent();
        ArrayList<String> ids = new ArrayList<String>(manager.pendingAdds.size());
        for(Geofence gf: manager.pendingAdds) {
            ids.add(gf.getRequestId());
        }
        intent.putStringArrayListExtra("com.pririvia.dt.g.EXTRA_IDS", ids);
        if(status.isSuccess()) {
            intent.setAction("com.pririvia.dt.g.A_G_A");
        } else {
            intent.setAction("com.pririvia.dt.g.A_G_A_E");
        }
        LocalBroadcastManager.getInstance(manager.context).sendBroadcast(intent);
        manager.busy = false;
        manager.client.disconnect();
    }
}
