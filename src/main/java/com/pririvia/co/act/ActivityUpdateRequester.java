/*
 * Starts activity updates at a fixed interval, delivered to ActivityRecognitionIntentService.
 * start connects a lazily built client, and onConnected sends the request with periodMillis and a
 * PendingIntent. RequestResultCallback disconnects the client when the request's result arrives.
 * The PendingIntent is kept so the owning service can hand it to ActivityUpdateRemover.
 */
package com.pririvia.co.act;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;

public class ActivityUpdateRequester implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	public static final String className = ActivityUpdateRequester.class.getCanonicalName();

	private GoogleApiClient client;

	private PendingIntent pendingIntent;

	private long periodMillis;

	private Context context;

	public ActivityUpdateRequester(Context context, long periodMillis) {
		this.context = context;
		this.periodMillis = periodMillis;
		pendingIntent = null;
		client = null;
	}

	public PendingIntent getPendingIntent()
	{
		return pendingIntent;
	}

	public void setPendingIntent(PendingIntent pendingIntent)
	{
		this.pendingIntent = pendingIntent;
	}

	public void start()
	{
		connect3();
	}

	private void requestUpdates()
	{
		ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(client, periodMillis, getOrCreatePendingIntent()).setResultCallback(new RequestResultCallback(this));
	}

	private void connect3()
	{
		getClient().connect();
	}

	private GoogleApiClient getClient()
	{
		if (client == null)	{
			client = new GoogleApiClient.Builder(context)
					.addApi(ActivityRecognition.API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.build();
		}
		return client;
	}

	/**
	 * Called from RequestResultCallback; the client is kept, so a later start reconnects the same
	 * client and requests again.
	 */
	final void disconnect3()
	{
		getClient().disconnect();
	}

	@Override
	public void onConnected(Bundle bundle) {
		requestUpdates();
	}

	@Override
	public void onConnectionSuspended(int i) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	private PendingIntent getOrCreatePendingIntent()
	{
		PendingIntent pendingIntent;
		if (getPendingIntent() != null) {
			pendingIntent = this.pendingIntent;
		} else {
			Intent intent = new Intent(context, ActivityRecognitionIntentService.class);
			// Request code 0 with FLAG_UPDATE_CURRENT returns the existing matching PendingIntent
			// for this service intent, with its extras replaced, rather than a second one.
			pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			setPendingIntent(pendingIntent);
		}
		return pendingIntent;
	}
}
