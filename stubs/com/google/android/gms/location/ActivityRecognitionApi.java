/*
 * Stand-in for Google Play Services location: com.google.android.gms.location.ActivityRecognitionApi.
 * There is no recognizer here: the registered PendingIntents are kept, and a run delivers a result
 * by sending them with an ActivityRecognitionResult extra.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public final class ActivityRecognitionApi {
    private final List<PendingIntent> callbackIntents = new ArrayList<PendingIntent>();

    ActivityRecognitionApi() {
    }

    public PendingResult<Status> requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
        // a request with an equal PendingIntent replaces the earlier one
        callbackIntents.remove(callbackIntent);
        callbackIntents.add(callbackIntent);
        return new PendingResult<Status>(new Status(0));
    }

    public PendingResult<Status> removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        callbackIntents.remove(callbackIntent);
        return new PendingResult<Status>(new Status(0));
    }
}
