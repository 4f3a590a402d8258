/*
 * Stops activity updates for a given PendingIntent. removeUpdates stores the intent and connects a
 * lazily built client. Removal happens only in onConnected, which then cancels the PendingIntent
 * and disconnects and drops the client, so each later call builds a fresh one. Failed or suspended
 * connections are ignored and leave the updates in place.
 */
package com.pririvia.co.act;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;

public class ActivityUpdateRemover implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	public static final String className = ActivityUpdateRemover.class.getCanonicalName();

	private GoogleApiClient client;

	private PendingIntent pendingIntent;

	private Context context;

	public ActivityUpdateRemover(Context context) {
		this.context = context;
		client = null;
	}

	public void removeUpdates(PendingIntent requestIntent)
	{
		pendingIntent = requestIntent;
		connect2();
	}

	private void connect2()
	{
		getClient().connect();
	}

	public GoogleApiClient getClient()
	{
		if (client == null) {
			client = new GoogleApiClient.Builder(context)
					.addApi(ActivityRecognition.API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.build();
		}
		return client;
	}

	private void disconnect2()
	{
		getClient().disconnect();
		setClient(null);
	}

	public void setClient(GoogleApiClient client)
	{
		this.client = client;
	}

	@Override
	public void onConnected(Bundle bundle) {
		removeAndDisconnect();
	}

	private void removeAndDisconnect()
	{
		// Reads the client field directly; it is set because onConnected only follows a connect
		// made through getClient.
		ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(client, pendingIntent);
		pendingIntent.cancel();
		disconnect2();
	}

	@Override
	public void onConnectionSuspended(int i) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}
}
