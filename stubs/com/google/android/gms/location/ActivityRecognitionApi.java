/*
 * Stand-in for Google Play Services location: com.google.android.gms.location.ActivityRecognitionApi.
 * There is no recognizer here: a run delivers a result by sending the registered PendingIntent
 * with an ActivityRecognitionResult extra.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class ActivityRecognitionApi {
    ActivityRecognitionApi() {
    }

    public PendingResult<Status> requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
        return new PendingResult<Status>(new Status(0));
    }

    public PendingResult<Status> removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        return new PendingResult<Status>(new Status(0));
    }
}
