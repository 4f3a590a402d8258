/*
 * Disconnects the requesting client once an activity-update request returns, whether or not it
 * succeeded; the result is cast to Status, so it must be one.
 */
package com.pririvia.co.act;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

class RequestResultCallback implements ResultCallback {

	final ActivityUpdateRequester owner;

	RequestResultCallback(ActivityUpdateRequester owner) {
		this.owner = owner;
	}

	@Override
	public void onResult(Result result)
	{
		handleStatus((Status) result);
	}

	public void handleStatus(Status status)
	{
		if (status.isSuccess())	{
		}
		owner.disconnect3();
	}
}
