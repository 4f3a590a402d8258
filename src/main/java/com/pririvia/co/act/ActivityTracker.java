/*
 * Collects activity data for sessions and counts, with most state in static fields shared by every
 * instance and guarded by lock. startSession opens a session. While it is open, recordActivity,
 * fed by the recognition service, logs each named activity into it. The first time confidence
 * summed over the last minute's events exceeds 30, it also stores one sample stamped with the last
 * position from setLocation. endSession moves that sample into walkings and the session into
 * sessions, the two lists the instance serializes. After startCounter, recordActivities sums
 * confidences per type for countsToJson.
 */
package com.pririvia.co.act;

import com.google.android.gms.location.DetectedActivity;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTracker {

	public ActivityTracker()
	{
	}

	public static final transient String className = ActivityTracker.class.getCanonicalName();

	/**
	 * Sliding window of recent events for the walking check; non-null only between startSession
	 * and endSession, which is why recordActivity tests it.
	 */
	private static transient ArrayList<ActivityEvent> pendingEvents;

	/**
	 * Kept per instance while the session fields are static; startSession builds new session state
	 * only when this instance's flag is false.
	 */
	private transient AtomicBoolean active = new AtomicBoolean(false);

	public boolean isActive()
	{
		return active.get();
	}

	@SuppressWarnings("unused")
	public void startCounter()
	{
		// Replaces any earlier counter and drops its sums; until the first call, recordActivities
		// ignores batches and countsToJson returns an empty object.
		counter = new ActivityCounter();
	}

	private static final transient Object lock = new Object();

	public void startSession()
	{
		synchronized (lock) {
			// Repeated calls while active keep the open session and its window.
			if (!active.get()) {
				active.set(true);
				pendingEvents = new ArrayList<ActivityEvent>();
				currentWalkings = new Vector<LocationSample>();
				session = new Session();
			}
		}
	}

	public void endSession()
	{
		synchronized (lock) {
			// With no open session only the flags are reset. Samples are copied into walkings
			// before currentWalkings is cleared, because clearing empties that same vector.
			if (session != null) {
				walkings.addAll(currentWalkings);
				currentWalkings.clear();
				currentWalkings = null;
				session.end();
				pendingEvents.clear();
				pendingEvents = null;
				sessions.add(session);
			}
			active.set(false);
			session = null;
		}
	}

	public boolean isRecording()
	{
		synchronized (lock) {
			// True once the open session has produced its walking sample; false with no session.
			return (session != null) && (session.recorded);
		}
	}

	@SerializedName("data")
	private Vector<Session> sessions = new Vector<Session>();

	private static Vector<LocationSample> currentWalkings;

	@SerializedName("walkings")
	private Vector<LocationSample> walkings = new Vector<LocationSample>();

	/**
	 * Last position from setLocation, zero until it is first called; lastLocationTime is
	 * subtracted from System.currentTimeMillis, so the value is treated as a time on that clock.
	 */
	private static transient double lastLatitude;
	private static transient double lastLongitude;
	private static transient long lastLocationTime;

	/**
	 * Takes both the instance monitor and lock; recordActivity reads these fields under lock.
	 */
	public synchronized void setLocation(double latitude, double longitude, long age)
	{
		synchronized (lock) {
			lastLatitude = latitude;
			lastLongitude = longitude;
			lastLocationTime = age;
		}
	}

	/**
	 * Sums confidence per type code over every batch given to recordActivities and divides by the
	 * batch count on read.
	 */
	private static class ActivityCounter
	{
		HashMap<Integer, Integer> counts = new HashMap<Integer, Integer>();
		private int batches;

		void addActivities(List<DetectedActivity> detectedActivities)
		{
			batches++;
			for (DetectedActivity activity : detectedActivities) {
				// A type seen for the first time starts at zero so the sum below has a value to
				// add to.
				if (counts.get(activity.getType()) == null) {
					counts.put(activity.getType(), 0);
				}
				counts.put(activity.getType(), activity.getConfidence() + counts.get(activity.getType()));
			}
		}

		Map<String, Integer> countsByName()
		{
			HashMap<String, Integer> result = new HashMap<String, Integer>();
			if (counts != null)	{
				for (Integer type : counts.keySet()) {
					if ((type != 7) && (type != 8)) {
						// Type codes 7 and 8 are left out. The divisor is all batches, so a type
						// missing from one counts as zero there: 80 and 60 over two batches give
						// 70, and 80 in only one of two gives 40. batches is never zero here,
						// since counts fills only after a batch.
						result.put(ActivityTracker.activityName(type), counts.get(type) / batches);
					}
				}
			}
			return result;
		}
	}

	private static ActivityCounter counter;


	public static synchronized void recordActivities(List<DetectedActivity> detectedActivities)
	{
		if (counter != null)
			counter.addActivities(detectedActivities);
	}

	/**
	 * Record the given activity to the activity tracker session.
	 * @param confidence confidence of the given activity (0-100)
	 * @param activity name of the given activity
	 * @param timestamp timestamp of when this activity was recorded (System#currentTimeMillis)
	 */
	public static synchronized void recordActivity(int confidence, String activity, long timestamp)
	{
		// activities without a name are ignored
		if (activity == null)
			return;

		// Nested inside the class monitor; lock is the monitor that startSession, endSession and
		// setLocation take.
		synchronized (lock) {
			if (session != null) {
				// The window runs only until the session's first sample; after that, events are
				// only logged.
				if ((pendingEvents != null) && !session.recorded) {
					pendingEvents.add(new ActivityEvent(confidence, activity, timestamp));
					// Drops the oldest events until the span to the newest is at most one minute,
					// and the newest always stays. For events at 0, 30000 and 70000 ms, only the
					// first is dropped, since 70000 − 30000 = 40000.
					while (pendingEvents.get(pendingEvents.size() - 1).timestamp - pendingEvents.get(0).timestamp > 60000) // one minute
						pendingEvents.remove(0);
					int conf = 0;
					for (ActivityEvent ae : pendingEvents)
						conf += ae.confidence;
					// Two events of 20 sum to 40 and record a sample; a single event of 25 does
					// not.
					if (conf > 30) {
						SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
						long now = System.currentTimeMillis();
						String fmt = formatter.format(new Date(now));
						// Stamped with the current time, not the event time; conf is the window
						// sum and can exceed 100.
						LocationSample sample = new LocationSample(now, fmt, conf);
						sample.latitude = lastLatitude;
						sample.longitude = lastLongitude;
						sample.locationAge = now - lastLocationTime;
						currentWalkings.add(sample);
						session.recorded = true;
					}
				}
				// Every named activity is logged in the session, whether or not the window check
				// ran.
				session.addEvent(confidence, activity, timestamp);
			}
		}
	}

	/**
	 * WALKING and RUNNING map to null, which recordActivity skips; unlisted codes give "??? "
	 * followed by the number.
	 */
	public static String activityName(int activity)
	{
		String recordActivity;
		switch (activity) {
			case DetectedActivity.IN_VEHICLE:
				recordActivity = "in_vehicle";
				break;
			case DetectedActivity.ON_BICYCLE:
				recordActivity = "on_bicycle";
				break;
			case DetectedActivity.ON_FOOT:
				recordActivity = "on_foot";
				break;
			case DetectedActivity.STILL:
				recordActivity = "still";
				break;
			case DetectedActivity.UNKNOWN:
				recordActivity = "unknown";
				break;
			case DetectedActivity.TILTING:
				recordActivity = "tilting";
				break;
			case DetectedActivity.WALKING:
			case DetectedActivity.RUNNING:
				recordActivity = null;
				break;
			default:
				recordActivity = "??? " + activity;
		}
		return recordActivity;
	}

	/**
	 * Copies the averages under the class monitor, then writes one entry per name plus "sum",
	 * their total: averages 40 and 50 give a sum of 90.
	 */
	public JSONObject countsToJson()
	{
		JSONObject obj = new JSONObject();
		if (counter != null) {
			Map<String, Integer> cnt;
			synchronized (ActivityTracker.class) {
				cnt = counter.countsByName();
			}
			try {
				int sum = 0;
				for (String key : cnt.keySet()) {
					obj.put(key, cnt.get(key));
					sum += cnt.get(key);
				}
				obj.put("sum", sum);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return obj;
	}

	/**
	 * The session log uses the formatted-time form; the window uses the raw timestamp, which is
	 * transient and so not serialized.
	 */
	public static class ActivityEvent {

		@SerializedName("type")
		public String type;

		@SerializedName("time")
		public String time;

		@SerializedName("confidence")
		public int confidence;

		private transient long timestamp;

		public ActivityEvent(int confidence, String time, String type)
		{
			this.confidence = confidence;
			this.time = time;
			this.type = type;
		}

		public ActivityEvent(int confidence, String type, long timestamp)
		{
			this.confidence = confidence;
			this.type = type;
			this.timestamp = timestamp;
		}
	}

	private static class Session {
		@SerializedName("events")
		private Vector<ActivityEvent> events;

		@SerializedName("startTimestamp")
		private long startTimestamp;

		@SerializedName("startDT")
		private String startTime;

		@SerializedName("endTimestamp")
		private long endTimestamp;

		@SerializedName("endDT")
		private String endTime;

		transient SimpleDateFormat formatter;

		transient boolean recorded;

		private Session()
		{
			long now = System.currentTimeMillis();
			formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
			startTimestamp = now;
			startTime = formatter.format(new Date(startTimestamp));
			events = new Vector<ActivityEvent>();
			recorded = false;
		}

		public void addEvent(int confidence, String activity, long timestamp)
		{
			events.add(new ActivityEvent(confidence, formatter.format(new Date(timestamp)), activity));
		}

		public void end()
		{
			endTimestamp = System.currentTimeMillis();
			endTime = formatter.format(new Date(endTimestamp));
		}
	}

	/**
	 * Holds only samples moved in by endSession, so a sample from a session still open is not
	 * included.
	 */
	public JSONArray walkingsToJson()
	{
		JSONArray jsonArray = new JSONArray();
		for (LocationSample sample : walkings)
			jsonArray.put(sample.toJson());
		return jsonArray;
	}

	/**
	 * One walking detection: when it was recorded, the summed confidence, and the last known
	 * position with its age; recordActivity fills lat, lon and locAge after construction.
	 */
	private static class LocationSample {
		@SerializedName("ts")
		private long timestamp;

		@SerializedName("formattedTime")
		private String formattedTime;

		@SerializedName("conf")
		private int confidence;

		@SerializedName("lat")
		private double latitude;

		@SerializedName("lon")
		private double longitude;

		@SerializedName("locAge")
		private long locationAge;

		private LocationSample(long timestamp, String formattedTime, int confidence)
		{
			this.timestamp = timestamp;
			this.formattedTime = formattedTime;
			this.confidence = confidence;
		}

		JSONObject toJson()
		{
			JSONObject obj = new JSONObject();
			try {
				obj.put("ts", timestamp);
				obj.put("timeFormatted", formattedTime);
				obj.put("conf", confidence);
				obj.put("lat", latitude);
				obj.put("lon", longitude);
				obj.put("locAge", locationAge);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return obj;
		}
	}

	/**
	 * The open session, null outside startSession/endSession; shared by all instances and read
	 * under lock.
	 */
	private static transient Session session;
}
