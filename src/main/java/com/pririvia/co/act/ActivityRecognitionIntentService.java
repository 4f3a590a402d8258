/*
 * Receives activity recognition results as intents, one at a time on a worker thread, and feeds
 * them into ActivityTracker's static state. Each on-foot entry among the probable activities goes
 * to recordActivity with its confidence and the current time, and the full list then goes to
 * recordActivities for per-type counting.
 */
package com.pririvia.co.act;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

public class ActivityRecognitionIntentService extends IntentService {

	public static final String className = ActivityRecognitionIntentService.class.getCanonicalName();

	public ActivityRecognitionIntentService() {
		super("ActivityRecognitionIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// If the intent contains an update
		if (ActivityRecognitionResult.hasResult(intent)) {
			// Get the update
			ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
			handleResult(result);
		}
	}

	private void handleResult(ActivityRecognitionResult result)
	{
		for (DetectedActivity activity : result.getProbableActivities()) {
			if (activity.getType() == DetectedActivity.ON_FOOT)
				ActivityTracker.recordActivity(activity.getConfidence(), ActivityTracker.activityName(activity.getType()), System.currentTimeMillis());
		}
		ActivityTracker.recordActivities(result.getProbableActivities());
	}
}
