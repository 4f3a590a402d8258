package com.velsavan.bestdriver.v3.core;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.pririvia.app.AppController;
import com.pririvia.v3.model.BaseTripData;
import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.v4.ScreenHost;
import com.velsavan.bestdriver.app.SharedComponents;
import com.velsavan.bestdriver.app.TripNotifier;
import com.velsavan.bestdriver.v3.model.TripData;
import com.velsavan.bestdriver.v3.model.VirtualDriversManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CompetitionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private TimeZone zone;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ScreenHost.mountStorage();
        zone = TimeZone.getDefault();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_contest_end_notifications", true).commit();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void theEveningAlarmAfterADayWithATripPostsThePlaceTheScoresGive() throws Exception {
        File data = folder.newFolder("server");
        // The friends' scores of the day, asked for with the ids of both opponents at once.
        FileOutputStream out = new FileOutputStream(new File(data, "scores.json"));
        out.write(("{\"9001,9002\":[" + score("9001", 90) + "," + score("9002", 70) + "]}").getBytes("UTF-8"));
        out.close();
        AppServer server = ScreenHost.startServer(data);
        try {
            clockAt(21, 30);
            driveOneTrip(82);
            VirtualDriversManager drivers = VirtualDriversManager.getInstance();
            drivers.syncScores(82, app, false);
            // Both opponents are friends whose scores of the day come from the server.
            drivers.addFacebookDriver("9001", null, VirtualDriversManager.DriversIndices.left, "Lee Fox");
            drivers.addFacebookDriver("9002", null, VirtualDriversManager.DriversIndices.right, "Kim Ray");

            ScreenHost.settleTasks();
            Robolectric.buildService(CompetitionManager.class).create().startCommand(0, 1);
            Notification result = awaitNotification(12345, 10000);

            assertNotNull(result);
            assertEquals(app.getString(R.string.competition_second_message), shadowOf(result).getContentText().toString());
            assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), SharedComponents.getAppPreferences().getTripKeys());
            assertEquals(tomorrowAt2100(), nextAlarm() / 1000);
        } finally {
            server.stop();
        }
    }

    @Test
    public void beforeNineOrWithoutATripTodayItOnlySetsTheAlarm() {
        clockAt(10, 0);
        driveOneTrip(82);
        Robolectric.buildService(CompetitionManager.class).create().startCommand(0, 1);
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 21);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 1);
        assertEquals(today.getTimeInMillis() / 1000, nextAlarm() / 1000);
        assertNull(shadowOf(notifications).getNotification(12345));

        clockAt(21, 30);
        SharedComponents.getAppPreferences().setLastTripDay(0);
        Robolectric.buildService(CompetitionManager.class).create().startCommand(0, 1);
        assertEquals(tomorrowAt2100(), nextAlarm() / 1000);
        assertNull(shadowOf(notifications).getNotification(12345));
    }

    private static String score(String id, int score) {
        return "{\"fb_id\":\"" + id + "\",\"score_date\":\"today\",\"score_DrivingScore\":" + score
                + ",\"state\":\"CA\",\"car_make\":\"generic_car\"}";
    }

    /** Moves the default time zone so that the local time now is hour:minute. */
    private static void clockAt(int hour, int minute) {
        long nowMinutes = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis()) % (24 * 60);
        long offset = hour * 60 + minute - nowMinutes;
        if (offset > 14 * 60) {
            offset -= 24 * 60;
        } else if (offset < -12 * 60) {
            offset += 24 * 60;
        }
        TimeZone.setDefault(new SimpleTimeZone((int) TimeUnit.MINUTES.toMillis(offset), "Test"));
    }

    private void driveOneTrip(int score) {
        TripNotifier notifier = (TripNotifier) AppController.getInstance().getStore().getNotifier();
        long end = System.currentTimeMillis() - 60000L;
        TripData trip = notifier.createTripData(end - 1200000L, end, 15000, null, 0);
        int[] scores = new int[BaseTripData.INDICES_SIZE];
        Arrays.fill(scores, score);
        trip.setScores(score, scores);
        notifier.postTrip(new HashMap(), trip, app, 0, 0, "1");
    }

    private Notification awaitNotification(int id, long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            Notification notification = shadowOf(notifications).getNotification(id);
            if (notification != null) {
                return notification;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private long nextAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (CompetitionManager.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm.getTriggerAtMs();
            }
        }
        return 0;
    }

    private static long tomorrowAt2100() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 21);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 1);
        return calendar.getTimeInMillis() / 1000;
    }
}
