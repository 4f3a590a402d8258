/*
 * Obtains one location fix through the Google Play services fused location API and hands it to a
 * LocationCallback. connect builds a GoogleApiClient once and connects it, and onConnected then
 * requests updates. The first update removes them, disconnects and reports the fix, while
 * suspension or connection failure report null. disconnect cancels the request at whatever stage
 * it has reached.
 */
package com.pririvia.co.de.engine;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class LocationFetcher implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    public static final String CLASS_NAME = LocationFetcher.class.getCanonicalName();

    private GoogleApiClient client;
    private LocationCallback callback;
    private Context context;

    public interface LocationCallback {
        void onLocation(Location location);
    }

    public LocationFetcher(Context appContext, LocationCallback locCallback) {
        this.context = appContext;
        this.callback = locCallback;
    }

    public void connect() {
        buildClient().connect();
    }

    private GoogleApiClient buildClient() {
        // The client is built once and reused, so a connect after disconnect reconnects the same
        // client.
        if (this.client == null) {
            this.client = new GoogleApiClient.Builder(this.context).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        }
        return this.client;
    }

    private void notifyLocation(Location loc) {
        if (this.callback != null) {
            this.callback.onLocation(loc);
        }
    }

    public void disconnect() {
        if (this.client != null && this.client.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(this.client, this);
            this.client.disconnect();
        } else if (this.client != null && this.client.isConnecting()) {
            this.client.disconnect();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        LocationRequest request = new LocationRequest();
        // The 100 ms interval matters only until the first fix, since onLocationChanged stops
        // updates then.
        request.setInterval(100L);
        request.setFastestInterval(100L);
        request.setPriority(102);
        LocationServices.FusedLocationApi.requestLocationUpdates(this.client, request, this);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Suspension and failure both deliver null, so callbacks must handle a null location.
        notifyLocation(null);
    }

    @Override
    public void onConnectionFailed(ConnectionResult cause) {
        notifyLocation(null);
    }

    // a single fix is enough: stop updates and report it
    @Override
    public void onLocationChanged(Location location) {
        // Updates arriving after disconnect are ignored, so the callback fires at most once per
        // connection.
        if (this.client.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(this.client, this);
            this.client.disconnect();
            notifyLocation(location);
        }
    }
}
