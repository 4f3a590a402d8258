package com.pririvia.location.geo;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

class RemoveGeofencesCallback implements ResultCallback {
    final GeofenceManager manager;
    RemoveGeofencesCallback(GeofenceManager manager) {
        this.manager = manager;
    }

    @Override
    public void onResult(Result result) {
        handleStatus((Status)result);
    }

    public void handleStatus(Status status) {
        Intent intent = new Intent();
        intent.putStringArrayListExtra(
                "com.pririvia.dt.g.EXTRA_IDS",
                manager.pendingRemoves
        );
        if(status.isSuccess()) {
            intent.setAction("com.pririvia.dt.g.A_G_D");
        } else {
            intent.setAction("com.pririvia.dt.g.A_G_R_E");
        }
        LocalBroadcastManager.getInstance(manager.context).sendBroadcast(intent);
        manager.busy = false;
        manager.client.disconnect();

    }
}
