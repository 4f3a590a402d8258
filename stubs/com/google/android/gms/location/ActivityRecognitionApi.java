/*
 * Stand-in for Google Play Services location: com.google.android.gms.location.ActivityRecognitionApi.
 * There is no recognizer here: the PendingIntents registered for updates are kept, and a run
 * delivers a result by sending one with an ActivityRecognitionResult extra.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public final class ActivityRecognitionApi {
    private final List<PendingIntent> registered = new ArrayList<PendingIntent>();

    ActivityRecognitionApi() {
    }

    public synchronized PendingResult<Status> requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
        registered.remove(callbackIntent);
        registered.add(callbackIntent);
        return new PendingResult<Status>(new Status(0));
    }

    public synchronized PendingResult<Status> removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        registered.remove(callbackIntent);
        return new PendingResult<Status>(new Status(0));
    }
}
