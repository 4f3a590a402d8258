/*
 * Implements the host library's trip notifier callbacks for the app. It posts and cancels
 * notifications that ask the user to fix location or mobile-data settings, and shows low-battery,
 * trip-summary and new-version notifications. It also schedules or cancels a Wi-Fi reminder alarm.
 * Finished trips arrive through postTrip, which generates tips, writes summary texts into the
 * extra map, saves the trip, posts a scored notification, broadcasts a progress refresh and
 * updates statistics. Notification ids pair set and cancel calls (123323 for mobile data, 123321
 * for location, 78 for low battery), and timestamps kept in app storage carry state between calls
 * such as pause and resume.
 */
package com.velsavan.bestdriver.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.pririvia.app.AppController;
import com.pririvia.co.DeviceUtils;
import com.pririvia.co.de.engine.EventLogger;
import com.pririvia.io.network.NetworkUtils;
import com.pririvia.sdk.SDKConfig;
import com.pririvia.v3.model.BaseTripData;
import com.pririvia.v3.model.DrvLocation;
import com.pririvia.v3.model.TripEvent;
import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.io.cache.AppStorage;
import com.velsavan.bestdriver.io.network.light.LightRequests;
import com.velsavan.bestdriver.v3.model.TripData;
import com.velsavan.bestdriver.v3.model.TripHistoryDataItem;
import com.velsavan.bestdriver.v3.model.TripStatistics;
import com.velsavan.bestdriver.v3.model.VirtualDriversManager;
import com.velsavan.bestdriver.v3.ui.BitmapUtils;
import com.velsavan.bestdriver.v3.ui.SettingsScreen;
import com.velsavan.bestdriver.v3.ui.SplashScreen;
import com.velsavan.bestdriver.v4.b.SprintTracker;
import com.velsavan.bestdriver.v4.ui.screen.HomeScreen;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class TripNotifier implements com.pririvia.app.TripNotifier
{
	public static final String CLASS_NAME = TripNotifier.class.getCanonicalName();

	@Override
	public int getPriority()
	{
		return R.string.foreground_service_started;
	}

	@Override
	public void startTracking(Context context)
	{
		// Delegates to the settings screen helper; this class keeps no tracking state of its own.
		SettingsScreen.resumeTripDetectionIfExpired(context);
	}

	@Override
	public boolean isActive(Context context)
	{
		return SettingsScreen.isTripDetectionActive(context);
	}

	@Override
	public Notification buildNotification(Context context)
	{
		CharSequence appName = context.getResources().getString(R.string.app_name);
		CharSequence notificationText = context.getText(R.string.app_settings);

		// The ongoing and no-clear flags, time and icon are set on a bare Notification first, so
		// recoverBuilder carries them into the builder that adds title, text and tap intent.
		Notification notification = new Notification();
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_NO_CLEAR;

		notification.when = System.currentTimeMillis();
		notification.icon = R.drawable.ic_placeholder;


		Intent notificationIntent = new Intent(context, SplashScreen.class);
		// Request code 0 with no flags; tapping the ongoing notification opens the splash screen.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		// Notification.Builder.recoverBuilder exists only from API level 24, so this method needs
		// that level at runtime.
		notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle(appName).setContentText(notificationText).setContentIntent(contentIntent).build();

		return notification;
	}

	@Override
	public void setActive(boolean active, Context context)
	{
		// When active, the mobile-data prompt (id 123323) is removed; otherwise it is posted with
		// wording that depends on whether the device has a cellular data settings screen, which
		// showSettingsNotification also checks to choose the tap target.
		if (active)
		{
			cancelNotification(123323, context);
		} else if (DeviceUtils.hasCellularDataSettings())
		{
			showSettingsNotification(context, Settings.ACTION_DATA_ROAMING_SETTINGS, DeviceUtils.getAppLabel(context),
					"For optimal trip recording, turn on \"Settings->Data usage->Cellular data\"", "Settings changed", 123323);
		} else
		{
			showSettingsNotification(context, Settings.ACTION_DATA_ROAMING_SETTINGS, DeviceUtils.getAppLabel(context),
					"For optimal trip recording, turn on \"Mobile Data\"", "Settings changed", 123323);
		}
	}

	@Override
	public String getTitle2()
	{
		return null;
	}

	@Override
	public String getLabel()
	{
		return null;
	}

	@Override
	public int getCount()
	{
		return 0;
	}

	@Override
	public String getName()
	{
		return "4";
	}

	@Override
	public int getStatus()
	{
		return 6;
	}

	@Override
	public JSONObject getTripJson()
	{
		// Returns null when no drive GUID is stored or when building the object fails; otherwise
		// the object holds the GUID, carrier id and package name.
		JSONObject obj = null;
		try
		{
			if (!TextUtils.isEmpty(SharedComponents.getAppPreferences().getDriveGuid()))
			{
				obj = new JSONObject();
				obj.put("driverGUID", SharedComponents.getAppPreferences().getDriveGuid());
				obj.put("carrierID", SharedComponents.getAppPreferences().getCarrierId());
				obj.put("bundle", AppController.getInstance().getContext().getPackageName());
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
			obj = null;
		}

		return obj;
	}

	@Override
	public String buildTitle(Context context)
	{
		return context.getResources().getString(R.string.gcm_sender_id);
	}

	@Override
	public void processEntries(List entries, Context context)
	{
		// A null or empty list returns at once, before any stored trips are loaded.
		if(entries == null || entries.isEmpty())
			return;
		
		// Stored trips are looked up by each history item's detection time; items whose trip data
		// is missing are dropped from the candidate list.
		List<TripHistoryDataItem> entries2 = SharedComponents.getAppPreferences().getTripHistoryItems();
		ArrayList<TripData> trips = new ArrayList<TripData>(entries2.size());
		for (TripHistoryDataItem entry : entries2)
		{
			TripData trip = SharedComponents.getAppPreferences().getTripData(entry.getDetectionTime());
			if (trip != null)
			{
				trips.add(trip);
			}
		}

		for (Object entry : entries)
		{
			// Every entry must be a Sample; any other type makes this cast throw
			// ClassCastException.
			Sample sample = (Sample) entry;
			boolean found = false;

			// Each sample is checked against every stored trip by exact detection time, so two
			// trips sharing a timestamp are both updated. Example: sample timestamp 1000 with
			// count 2 gives an unflagged trip detected at 1000 role 2 and saves it.
			for (TripData trip : trips)
			{
				if (trip.getTripDetectionTime() == sample.timestamp)
				{
					// A trip the user flagged keeps its role but still counts as found, so no "not
					// found" line is logged for it.
					if (trip.isFlaggedByUser())
					{
						EventLogger.getInstance().logEvent(EventLogger.EventType.debug, "trip with start " + sample.timestamp + " marked by user");
						found = true;
					} else
					{
						trip.setRole(sample.count);
						CharSequence date = DateFormat.format("HH:mm:ss dd-MM-yyyy", trip.getStartTime());
						EventLogger.getInstance().logEvent(EventLogger.EventType.debug, "Trip date : " + date + " ; duration : " + trip.getDuration() +
								" ; distance : " + trip.getDistance() + " ||| Trip type Changed to " + sample.count);
						SharedComponents.getAppPreferences().saveTrip(trip, true);
						found = true;
					}
				}
			}

			if (!found)
			{
				EventLogger.getInstance().logEvent(EventLogger.EventType.debug, "trip with start " + sample.timestamp + " not found");
			}
		}
	}

	@Override
	public BaseTripData createTrip(long timeStart, long timeEnd, double distance, DrvLocation closestLocation, int tripType)
	{
		// Delegates so that every trip the library creates is a TripData, which postTrip later
		// casts back.
		return createTripData(timeStart, timeEnd, distance, closestLocation, tripType);
	}

	public TripData createTripData(long timeStart, long timeEnd, double distance, DrvLocation closestLocation, int tripType)
	{
		return new TripData(timeStart, timeEnd, distance, closestLocation, tripType);
	}

	@Override
	public void setTracking(boolean provider, boolean on, Context context)
	{
		String notificationMessage = null;
		// Only when both the provider flag and the on flag are true is the location prompt (id
		// 123321) removed; every other combination posts it.
		if (on && provider)
		{
			cancelNotification(123321, context);
		} else
		{
			// From API level 19 the message asks for the High Accuracy location mode; older levels
			// name the separate GPS and wireless-network toggles.
			if (Build.VERSION.SDK_INT >= 19)
			{
				if (!provider && on)
				{
					notificationMessage = "Tap to ENABLE the \"High Accuracy\" Location for capturing trips!";
				} else
				{
					notificationMessage = "Tap to ENABLE the \"High Accuracy\" Location for capturing trips!";
				}
			} else
			{
				notificationMessage = "Tap to ENABLE the \"Use GPS satellites\" and \"Use wireless networks\" \nfor capturing trips!";
			}
		}

		if (notificationMessage != null)
		{
			String title2 = DeviceUtils.getAppLabel(context);
			showSettingsNotification(context, Settings.ACTION_LOCATION_SOURCE_SETTINGS,
					title2, notificationMessage, "Settings changed", 123321);
			long lastNotification = AppController.getInstance().getStore().getStorage().getScLastDeviceNotifyTime();

			// The notification is posted every time, but the stored time moves only if it is unset
			// or more than five minutes (300000 ms) old. Example: stored 10:00, now 10:03 keeps
			// 10:00; now 10:06 stores 10:06.
			if (lastNotification == 0 || (lastNotification < System.currentTimeMillis() - 1000 * 60 * 5))
			{
				AppController.getInstance().getStore().getStorage().setScLastDeviceNotifyTime(DeviceUtils.getCurrentTime());
			}
		}
	}

	@Override
	public void setEnabled(boolean active, Context context)
	{
		// Enabling removes prompt 123322 and the pending Wi-Fi alarm; disabling schedules that
		// alarm for the next reminder time.
		if (active)
		{
			cancelNotification(123322, context);
			cancelWifiAlarm(context);
		} else
		{
			scheduleWifiAlarm(nextReminderTime(), context);
		}
	}

	private void showTripInfoNotification(BaseTripData tripData, Context context)
	{
		int eventsCount = 0;
		// Events are summed across all event lists; a key whose list is null adds nothing.
		HashMap<Integer, ArrayList<TripEvent>> events = tripData.getEvents();
		for (Integer eventKey : events.keySet())
		{
			if (events.get(eventKey) != null)
				eventsCount += events.get(eventKey).size();
		}
		// The three sub-scores are read from the scores array by the ordinal of their ScoreIndices
		// entries.
		int drivingScore = computeDrivingScore(tripData.getScores()[BaseTripData.ScoreIndices.cornering.ordinal()],
				tripData.getScores()[BaseTripData.ScoreIndices.braking.ordinal()],
				tripData.getScores()[BaseTripData.ScoreIndices.acceleration.ordinal()], eventsCount);
		// Thresholds on the combined score: 80 and above reads "Excellent", 65 to 79 "Good",
		// anything lower "Nice".
		String message = "Nice trip! Tap to view details...";
		if (drivingScore >= 80)
			message = "Excellent trip! Tap to view details...";
		else if (drivingScore >= 65)
			message = "Good trip! Tap to view details...";
		((AppStorage) AppController.getInstance().getStore().getStorage()).setSummaryNotificationTime(tripData.getTripDetectionTime());
		// The detection time was just stored as the summary notification time and is also the
		// value the home screen receives when the notification is tapped.
		showTripNotification("Last trip info", message, tripData.getTripDetectionTime(), context);
	}

	@Override
	public void stopTracking(Context context)
	{
		// The low-battery notification is posted only when this config flag is set; nothing
		// happens otherwise.
		if (SharedComponents.getConfigWrapper().isTripEnabledFlagOne())
		{
			CharSequence appName = context.getString(R.string.low_battery_notif_title);
			// The "#x#" placeholder in the message is replaced by the integer resource holding the
			// minimum working battery level.
			CharSequence notificationText = context.getString(R.string.low_battery_notif_message).
					replace("#x#", "" + context.getResources().getInteger(R.integer.min_working_bat_level));

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
					.setSmallIcon(context.getApplicationInfo().icon)
					.setWhen(System.currentTimeMillis())
					.setTicker(appName);

			builder.setAutoCancel(true);

			RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.custom_notififcation);
			contentView.setTextViewText(R.id.notif_title, DeviceUtils.getAppLabel(context));
			contentView.setTextViewText(R.id.notif_text, notificationText);
			contentView.setImageViewResource(R.id.notif_icon, context.getApplicationInfo().icon);

			builder.setContent(contentView);
			// A tap intent to the power usage summary is attached only on API level 10 or lower;
			// on newer levels the notification has no content intent.
			if (Build.VERSION.SDK_INT <= 10)
			{
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
						new Intent("android.intent.action.POWER_USAGE_SUMMARY"), PendingIntent.FLAG_CANCEL_CURRENT);
				builder.setContentIntent(pendingIntent);
			}


			int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
			// At 240 dpi or less the title view of the custom layout is hidden.
			if (densityDpi <= 240)
			{
				contentView.setViewVisibility(R.id.notif_title, View.GONE);
			}

			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			final Notification notification = builder.build();
			// The custom layout is set on the built notification as well as through setContent on
			// the builder.
			notification.contentView = contentView;

			// Id 78 is shared with cancelLowBatteryNotification, which removes this notification.
			final int id = 78;

			mNotificationManager.notify(id, notification);
		}
	}

	/**
	 * Cancels id 78, the notification posted by stopTracking.
	 */
	@Override
	public void cancelLowBatteryNotification(Context context)
	{
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(78);
	}

	@Override
	public void pause(Context context)
	{
		// Reads the same timestamp that setTracking writes; 0 means no location prompt is
		// currently pending.
		final long lastPaused = AppController.getInstance().getStore().getStorage().getScLastDeviceNotifyTime();
		SimpleDateFormat format = new SimpleDateFormat("HH:mm dd-MM-yyyy");
		// Returns when no prompt time is stored or when the stored time lies in the future.
		if (lastPaused == 0 || lastPaused > System.currentTimeMillis())
		{
			return;
		}

		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null)
		{
			boolean isGpsEnabled = false;
			boolean isNetworkEnabled = false;
			try
			{
				// Any exception from the provider check is swallowed, leaving that provider
				// treated as disabled.
				isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			} catch (Exception ex)
			{
			}

			try
			{
				isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			} catch (Exception ex)
			{
			}

			String notificationMessage = null;

			// With both GPS and network providers on, the location prompt is removed (except in
			// SDK mode) and the stored time reset to 0, so later calls return early until a prompt
			// is stored again.
			if (isGpsEnabled == true && isNetworkEnabled == true)
			{
				if (!SDKConfig.getInstance().isSdkMode())
				{
					NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					mNotificationManager.cancel(123321);
				}
				AppController.getInstance().getStore().getStorage().setScLastDeviceNotifyTime(0);
			} else
			{
				// Same API-level split of message text as setTracking.
				if (Build.VERSION.SDK_INT >= 19)
				{
					notificationMessage = "Tap to ENABLE the \"High Accuracy\" Location for capturing trips!";
				} else
				{
					notificationMessage = "Tap to ENABLE the \"Use GPS satellites\" and \"Use wireless networks\" \nfor capturing trips!";
				}
			}

			if (notificationMessage != null)
			{
				String title2 = DeviceUtils.getAppLabel(context);
				showSettingsNotification(context, Settings.ACTION_LOCATION_SOURCE_SETTINGS,
						title2, notificationMessage, "Settings changed", 123321);
				// After reposting, the stored time becomes now, so the next call re-checks the
				// providers.
				long now = DeviceUtils.getCurrentTime();
				AppController.getInstance().getStore().getStorage().setScLastDeviceNotifyTime(now);

			}
		}
	}

	@Override
	public void resume(Context context)
	{
		// A value of 0 or less means no Wi-Fi reminder is pending; cancelWifiAlarm stores -1.
		final long paused = AppController.getInstance().getStore().getStorage().getScWifiDeviceNotifyTime();
		if (paused <= 0)
		{
			return;
		}

		boolean wifiOn = NetworkUtils.isOnWifi(context);
		// On Wi-Fi the reminder is cancelled; otherwise it is rescheduled, and the matching
		// broadcast PendingIntent replaces the alarm already set.
		if (wifiOn)
		{
			cancelWifiAlarm(context);
		} else
		{
			scheduleWifiAlarm(nextReminderTime(), context);
		}
	}

	@Override
	public void notifyUpdate(String pkg, String version, Context context)
	{
		// The migration check runs before the geofence and photo steps below.
		applyVersionFix(pkg, version, context.getPackageName());
		if (pkg != null)
		{
			// The second dot-separated part of pkg is parsed as the major number. Example:
			// "1.11.3" gives 11, which is 11 or less, so geofences are saved at the best last
			// known location.
			StringTokenizer tokenizer = new StringTokenizer(pkg, ".");
			if (tokenizer.countTokens() > 1)
			{
				tokenizer.nextToken();
				int major = Integer.parseInt(tokenizer.nextToken());
				if (major <= 11)
				{
					// The location may be null when no provider has a fix; it is passed on
					// unchanged.
					LatLng latLng = getLastKnownLatLng(context);
					((AppStorage) AppController.getInstance().getStore().getStorage()).saveGeoFences(latLng);
				}
			}

			// Resets the last update time to 0 before the profile photo step.
			SharedComponents.getAppPreferences().setLastUpdateTime(0L);

			refreshProfilePhoto();
		}
	}

	private void applyVersionFix(String pkg, String version, String currentPkg)
	{
		if (pkg != null)
		{
			// Dots are removed and the digits read as one number. Example: "1.0.29" becomes 1029,
			// below 1030, so a current package name containing "best" triggers the legacy trip
			// migration.
			String versionStr = pkg.replace(".", "");
			try
			{
				int v = Integer.parseInt(versionStr);

				if (((currentPkg.contains("best") && v < 1030) || (currentPkg.contains("ooth") && v < 416914)))
				{
					((AppStorage) AppController.getInstance().getStore().getStorage()).migrateLegacyTrips();
				}
			} catch (NumberFormatException e)
			{
				// A pkg with non-digit characters fails to parse and the migration is skipped.
				e.printStackTrace();
			}
		}
	}

	private LatLng getLastKnownLatLng(Context context)
	{
		LatLng latLng = null;
		LocationManager locmanager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location bestLoc = null;
		// Every provider's last fix is checked and the one with the smallest accuracy radius wins;
		// null is returned when no provider has a fix.
		List<String> names = locmanager.getAllProviders();
		for (String name : names)
		{
			Location location = locmanager.getLastKnownLocation(name);
			if (location != null)
			{
				if (bestLoc == null || (bestLoc != null && location.getAccuracy() < bestLoc.getAccuracy()))
				{
					bestLoc = location;
				}
			}
		}
		if (bestLoc != null)
		{
			latLng = new LatLng(bestLoc.getLatitude(), bestLoc.getLongitude());
		}
		return latLng;
	}

	private void refreshProfilePhoto()
	{
		try
		{
			String currentVersionStr = AppController.getInstance().getStore().getStorage().getAppVersion();
			// Takes the text between the first and last dot. Example: "2.14.3" gives "14"; with
			// fewer than two dots substring throws and the catch below ends the method.
			String versionStr = currentVersionStr.substring(currentVersionStr.indexOf(".") + 1, currentVersionStr.lastIndexOf("."));
			if(versionStr.length() > 0)
			{
				int version = Integer.parseInt(versionStr);

				// For a middle number below 15, both virtual drivers are deleted and the stored
				// profile photo is rotated again.
				if (version < 15)
				{
					((AppStorage) AppController.getInstance().getStore().getStorage()).deleteVirtualDriver(VirtualDriversManager.DriversIndices.left, true);
					((AppStorage) AppController.getInstance().getStore().getStorage()).deleteVirtualDriver(VirtualDriversManager.DriversIndices.right, true);

					// The photo is looked up in the app's files directory first, then at the path
					// resolvePath gives for the same name; nothing runs if neither exists.
					String selectedPhoto = AppController.getInstance().getContext().getFilesDir().getPath() + "/" + "me.png";

					if (!((AppStorage) AppController.getInstance().getStore().getStorage()).fileExists(selectedPhoto, true))
					{
						selectedPhoto = ((AppStorage) AppController.getInstance().getStore().getStorage()).resolvePath("me.png");
					}
					if (((AppStorage) AppController.getInstance().getStore().getStorage()).fileExists(selectedPhoto, true))
					{
						// The orientation is read on the calling thread and handed to the task as
						// its only parameter.
						int orientation = BitmapUtils.getPhotoOrientation(AppController.getInstance().getContext());
						new PhotoLoadTask(selectedPhoto).execute(orientation);
					}
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Decodes the photo file off the main thread, rotates it by the given degrees and saves it
	 * back to the same path.
	 */
	private static class PhotoLoadTask extends AsyncTask<Integer, Void, Void>
	{
		private String filePath;

		@Override
		protected Void doInBackground(Integer... params)
		{
			return decodeProfilePhoto(params);
		}

		private PhotoLoadTask(String filePath)
		{
			this.filePath = filePath;
		}

		protected Void decodeProfilePhoto(Integer... degrees)
		{
			// With no orientation parameter the task does nothing.
			if (degrees != null && degrees.length > 0)
			{
				int mappedOrientation = degrees[0];
				Bitmap bitmap = BitmapFactory.decodeFile(filePath);
				// A file that cannot be decoded yields null and is left untouched.
				if(bitmap != null)
				{
					bitmap = BitmapUtils.rotateBitmap(bitmap, mappedOrientation);
					((AppStorage) AppController.getInstance().getStore().getStorage()).saveBitmap(filePath, bitmap);
				}
			}
			return null;
		}
	}

	public void recordTripSummary(Map extra, TripData tripData, Context context, int maneuvers, int messages, String id)
	{
		// Tips must be generated before they are read below.
		tripData.generateTips(context, maneuvers, messages);

		if (extra.containsKey("Summary"))
		{
			// The "Summary" value must be a Map<String, Object>; it is modified in place, so the
			// caller sees the added "tripTexts" entry.
			Map<String, Object> map = (Map<String, Object>) extra.get("Summary");
			
			Map<String, String> tripTexts = new HashMap<String, String>();

			tripTexts.put("drivingStyle", tripData.getDrivingStyle());

			// With no tips, both tip fields are empty strings, so the keys are always present.
			if (tripData.getTips() != null && tripData.getTips().length > 0)
			{
				tripTexts.put("safetyTipTitle", tripData.getTips()[0].getTitle());
				tripTexts.put("safetyTip", tripData.getTips()[0].getTip());
			}
			else
			{
				tripTexts.put("safetyTipTitle", "");
				tripTexts.put("safetyTip", "");
			}

			map.put("tripTexts",tripTexts);
		}

		((AppStorage) AppController.getInstance().getStore().getStorage()).saveTrip(tripData, false);
						
		// Only the day of the year is stored as the last trip day, without the year.
		int dayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		((AppStorage) AppController.getInstance().getStore().getStorage()).setLastTripDay(dayOfYear);

		showTripInfoNotification(tripData, context);


		// The trip is saved and the notification posted before listeners are told to refresh
		// progress.
		sendProgressRefreshBroadcast(context);

		// Statistics and the sprint score are updated last, after storage and notifications.
		TripStatistics.getInstance().recordTrip(tripData.getMainScore(), tripData.getDuration());
		TripStatistics.getInstance().addSavedMoney(tripData.getSavedMoney());
		TripStatistics.getInstance().addGreenMiles(tripData.getGreenMiles());

		SprintTracker.recordScore();
	}

	@Override
	public void postTrip(Map extra, BaseTripData tripData, Context context, int manCal, int timeSpent, String id)
	{
		// The cast needs a TripData, which createTrip always produces.
		recordTripSummary(extra, (TripData) tripData, context, manCal, timeSpent, id);
	}

	public void uploadTrips(Context context)
	{
		// Uploads the stored profile JSON; the result is handled by a callback that holds this
		// notifier.
		LightRequests.uploadProfile(((AppStorage) AppController.getInstance().getStore().getStorage()).getFbUserDataJson(), context, new FbRegistrationCallback(this));
	}

	private void sendProgressRefreshBroadcast(Context context)
	{
		// An intent carrying only the "progress_refresh_user" action, sent through the application
		// context.
		Intent progressIntent = new Intent("progress_refresh_user");
		context.getApplicationContext().sendBroadcast(progressIntent);
	}

	private long nextReminderTime()
	{
		// Defaults to 16:00 when the configured "HH:mm" time is missing parts or not numeric.
		int timeHour = 16;//16:00
		int timeMinutes = 0;
		String reminderTime = SharedComponents.getConfigWrapper().getDefaultTime();

		String[] components = reminderTime.split(":");
		if (components.length > 1)
		{
			try
			{
				int hour = Integer.parseInt(components[0]);
				int min = Integer.parseInt(components[1]);
				// Negative values are ignored, and others are wrapped. Example: "25:70" becomes
				// 1:10.
				if (hour >= 0 && min >= 0)
				{
					timeHour = hour % 24;
					timeMinutes = min % 60;
				}
			} catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
		}

		Calendar updateTime = Calendar.getInstance();

		updateTime.setTime(new Date());

		updateTime.set(Calendar.HOUR_OF_DAY, timeHour);
		updateTime.set(Calendar.MINUTE, timeMinutes);
		updateTime.set(Calendar.SECOND, 0);

		// Moves the time forward a day while it is in the past. Example: at 17:30 with 16:00 set,
		// the result is tomorrow at 16:00.
		while (updateTime.getTimeInMillis() < System.currentTimeMillis())
		{
			updateTime.add(Calendar.DAY_OF_YEAR, 1);
		}

		return updateTime.getTimeInMillis();
	}

	private int computeDrivingScore(int cornering, int braking, int acceleration, int eventsCount)
	{
		float accelMult = 0.40f;
		float braketMult = 0.40f;
		float corneringMult = 0.20f;

		// Weights are 0.2 cornering and 0.4 each for braking and acceleration; a perfect cornering
		// score of 100 shifts them to 0.1, 0.45 and 0.45.
		if (cornering == 100)
		{
			corneringMult = 0.1f;
			accelMult = 0.45f;
			braketMult = 0.45f;
		}

		// Example: cornering 80, braking 70, acceleration 90 gives 16 + 28 + 36 = 80, truncated to
		// an int.
		int absScore = (int) (cornering * corneringMult +
				(braking * braketMult +
				acceleration * accelMult));
		try
		{
			// The result is clamped to at least 30 and at most 100, or at most 90 when the trip
			// had any events. In the example above, 80 stays 80.
			absScore = Math.max(30, absScore);
			absScore = Math.min((eventsCount) > 0 ? 90 : 100, absScore);
		} catch (Exception ex)
		{
			Log.e("Sam:GetManeuversScore", "Exception: " + ex.toString());
		}
		return absScore;
	}

	public void showTripNotification(String title, String message, long tripStartTime, Context context)
	{
		// Nothing is posted when trip-end notifications are turned off in settings.
		if (SettingsScreen.isTripEndNotificationsEnabled(context))
		{
			try
			{
				try
				{
					NotificationCompat.Builder mBuilder =
							new NotificationCompat.Builder(context)
									.setSmallIcon(R.drawable.icon)
									.setContentTitle(title)
									.setContentText(message)
									.setWhen(System.currentTimeMillis()).
											setTicker("Trip Info Available");

					Intent contentIntent = new Intent(context.getApplicationContext(), HomeScreen.class);
					// The trip start time is passed so the home screen can open that trip.
					contentIntent.putExtra("trip_start_time_extra", tripStartTime);
					contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// FLAG_CANCEL_CURRENT replaces the earlier pending intent, so a tap delivers
					// the latest trip's start time.
					PendingIntent pendingViewIntent = PendingIntent.getActivity(context, 0,
							contentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					mBuilder.setContentIntent(pendingViewIntent);
					mBuilder.setAutoCancel(true);

					// The action sends the "turn_off_trip_notif" broadcast rather than opening an
					// activity.
					PendingIntent pendingIntentDisableTrip_yes = PendingIntent.getBroadcast(context, 0, new Intent("turn_off_trip_notif"), PendingIntent.FLAG_CANCEL_CURRENT);

					mBuilder.addAction(R.drawable.switch_off_icon, context.getResources().getString(R.string.turn_off_trip_end_notification_action_text), pendingIntentDisableTrip_yes);

					NotificationManager mNotificationManager =
							(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					// Fixed id 77, so each new summary replaces the previous one; any failure is
					// printed and not rethrown.
					mNotificationManager.notify(77, mBuilder.build());
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			} finally
			{

			}
		}
	}

	@Override
	public void notifyEvent(String id, Context context)
	{
		// The update id is stored before the notification is posted.
		AppController.getInstance().getStore().getStorage().setAppUpdateAvailable(id);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setWhen(System.currentTimeMillis())
				.setContentText(context.getString(R.string.new_version_notification_message))
				.setContentTitle(context.getString(R.string.new_version_notification_title))
				.setTicker(context.getString(R.string.new_version_notification_title));


		Intent contentIntent = new Intent(context.getApplicationContext(), HomeScreen.class);
		// This extra marks the home screen launch as coming from the update notification.
		contentIntent.putExtra("extra_up_not_fired", true);
		PendingIntent pendingViewIntent = PendingIntent.getActivity(context, 0,
				contentIntent, 0);
		builder.setContentIntent(pendingViewIntent);


		builder.setAutoCancel(true);
		NotificationManager mNotificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(3958391, builder.build());
	}

	private void cancelNotification(int notificationId, Context context)
	{
		// In SDK mode nothing is cancelled, matching showSettingsNotification, which posts nothing
		// in that mode.
		if (!SDKConfig.getInstance().isSdkMode())
		{
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
		}
	}

	public static void showSettingsNotification(final Context context, String target, final String title,
			final String msg, final String ticker, int notificationId)
	{
		if (!SDKConfig.getInstance().isSdkMode())
		{
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
					.setSmallIcon(context.getApplicationInfo().icon)
					.setWhen(System.currentTimeMillis())
					.setTicker(ticker);
			PendingIntent pendingViewIntent = null;

			if (Build.VERSION.SDK_INT < 14 && target.equals(Settings.ACTION_DATA_ROAMING_SETTINGS))
			{
				Intent notificationIntent = new Intent(target);
				notificationIntent.setComponent(new ComponentName("com.android.phone", "com.android.phone.Settings"));

				pendingViewIntent = PendingIntent.getActivity(context, 0, notificationIntent,
						PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
			}

			// The Wi-Fi target sends the "notif_action_wifi" broadcast instead of opening
			// settings.
			if (target.equals(Settings.ACTION_WIFI_SETTINGS))
			{
					pendingViewIntent = PendingIntent.getBroadcast(context, 0, new Intent("notif_action_wifi"),
							PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
			} else
			{
				Intent settingsIntent = new Intent(target);
				// On devices with cellular data settings, a data-roaming target opens the app's
				// own launch intent, or an empty intent if the app has none.
				if (DeviceUtils.hasCellularDataSettings() && target.equals(Settings.ACTION_DATA_ROAMING_SETTINGS))
				{
					settingsIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
					if (settingsIntent == null)
					{
						settingsIntent = new Intent();
					}
				}
				pendingViewIntent = PendingIntent.getActivity(context, 0, settingsIntent,
						PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
			}

			if (pendingViewIntent != null)
			{
				builder.setContentIntent(pendingViewIntent);
				builder.setAutoCancel(true);

				RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.custom_notififcation);
				contentView.setTextViewText(R.id.notif_title, DeviceUtils.getAppLabel(context));
				contentView.setTextViewText(R.id.notif_text, msg);
				contentView.setImageViewResource(R.id.notif_icon, context.getApplicationInfo().icon);

				builder.setContent(contentView);

				// Same density rule and direct contentView assignment as the low-battery
				// notification.
				int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
				if (densityDpi <= 240)
				{
					contentView.setViewVisibility(R.id.notif_title, View.GONE);
				}

				NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				final Notification notification = builder.build();
				notification.contentView = contentView;
				// Posting with an id that is already showing replaces that notification.
				mNotificationManager.notify(notificationId, notification);
			}
		}
	}

	private void scheduleWifiAlarm(long time, Context context)
	{
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent("notif_show_wifi");
		intent.putExtra("ex_p_name", context.getPackageName());
		// Request code 0 and the "notif_show_wifi" action match the lookup in cancelWifiAlarm;
		// extras do not count when PendingIntents are matched.
		PendingIntent pIntent = PendingIntent.getBroadcast(context,
				0, intent, 0);

		// From API level 19 set() may be delayed by the system, so setExact is used to fire at the
		// given time.
		if (Build.VERSION.SDK_INT >= 19)
		{
			alarm.setExact(AlarmManager.RTC_WAKEUP, time, pIntent);
		} else
		{
			alarm.set(AlarmManager.RTC_WAKEUP, time, pIntent);
		}
		// The stored time lets resume tell that a reminder is pending.
		AppController.getInstance().getStore().getStorage().setScWifiDeviceNotifyTime(time);
	}

	private void cancelWifiAlarm(Context context)
	{
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Storing -1 first makes resume skip rescheduling even when no alarm exists.
		AppController.getInstance().getStore().getStorage().setScWifiDeviceNotifyTime(-1);
		PendingIntent pIntent = PendingIntent.getBroadcast(context,
				0, new Intent("notif_show_wifi"), PendingIntent.FLAG_NO_CREATE);
		if (pIntent != null)
		{
			alarm.cancel(pIntent);
			pIntent.cancel();
		}
	}

	@Override
	public void refreshAllNotifications(Context context)
	{
		if (!SDKConfig.getInstance().isSdkMode())
		{
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The mobile-data prompt (id 123323) is removed once mobile data is on.
			if (mNotificationManager != null && NetworkUtils.isMobileDataEnabled(context))
			{
				mNotificationManager.cancel(123323);
			}
		}
	}
}
