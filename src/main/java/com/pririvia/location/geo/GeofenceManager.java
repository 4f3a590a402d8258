package com.pririvia.location.geo;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one add or one remove at a time over its own GoogleApiClient and reports results by local
 * broadcast. A second request while one is running throws.
 */
public class GeofenceManager implements GoogleApiClient.ConnectionCallbacks,
                                        GoogleApiClient.OnConnectionFailedListener{
    private static final String TAG = GeofenceManager.class.getCanonicalName();

    private PendingIntent pendingIntent;
    final Context context;

    GoogleApiClient client;
    ArrayList<String> pendingRemoves;
    List<Geofence> pendingAdds;


    /**
     * Set when an operation starts. It is cleared by either result callback, by a connection
     * failure or by a suspension.
     */
    boolean busy;

    public GeofenceManager(Context context) {
        this.context = context;
        this.pendingIntent = null;
        this.client = null;
        busy = false;
    }

    /**
     * pendingAdds is cleared because onConnected checks adds first, and a leftover add list would
     * be registered instead.
     */
    public synchronized void removeGeofences(ArrayList<String> geofencesToRemove) {
        if(busy) {
            throw new UnsupportedOperationException("remove can't be started twice");
        } else {
            busy = true;
            this.pendingRemoves = geofencesToRemove;
            pendingAdds = null;
            getClient().connect();
        }
    }

    /**
     * pendingRemoves is cleared so that only this list is acted on after connecting.
     */
    public synchronized void addGeofences(List<Geofence> geofenceList) {
        if(busy) {
            throw new UnsupportedOperationException("adding can't be started twice");
        } else {
            this.pendingAdds = geofenceList;
            pendingRemoves = null;
            busy = true;
            getClient().connect();
        }
    }

    /**
     * The client is built once and reused. Each operation connects it, and the result callbacks
     * disconnect it.
     */
    private GoogleApiClient getClient() {
        if(client == null) {
            client = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        return client;
    }

    private void registerGeofences() {
        pendingIntent = getPendingIntent();
        LocationServices.GeofencingApi.addGeofences(
                client,
                pendingAdds,
                pendingIntent
        ).setResultCallback(new AddGeofencesCallback(this));
    }

    private void unregisterGeofences() {
        LocationServices.GeofencingApi.removeGeofences(
                client,
                pendingRemoves
        ).setResultCallback(new RemoveGeofencesCallback(this));
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Exactly one of the two lists is non-null per operation, set by the request that started
        // it.
        if(pendingAdds != null) {
            registerGeofences();
        } else if(pendingRemoves != null) {
            unregisterGeofences();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspension ends the operation and sends the connection-error action without an error
        // code.
        busy = false;
        Intent broadcastIntent = new Intent("com.pririvia.dt.g.A_CO_E");
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    private PendingIntent getPendingIntent() {
        // Reuses the cached intent. FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent
        // and replaces its extras.
        if(pendingIntent != null) {
            return pendingIntent;
        } else {
            Intent intent = new Intent("com.velsavan.RECEIVE_GEOFENCE_TRANSITION");
            intent.setPackage(context.getPackageName());
            return PendingIntent.getBroadcast(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Frees the manager and broadcasts the connection-error action with the failure's error
        // code.
        busy = false;
        Intent broadcastIntent = new Intent("com.pririvia.dt.g.A_CO_E");
        broadcastIntent.putExtra("com.pririvia.dt.g.EXTRA_CONNECTION_ERROR_CODE", connectionResult.getErrorCode());
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }
}
