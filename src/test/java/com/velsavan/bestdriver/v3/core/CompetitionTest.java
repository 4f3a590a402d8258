package com.velsavan.bestdriver.v3.core;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

import com.pririvia.app.Host;
import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.app.SharedComponents;
import com.velsavan.bestdriver.v3.model.VirtualDriversManager;
import com.velsavan.bestdriver.v3.ui.Drives;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CompetitionTest {

    @Rule
    public Host host = new Host();

    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.mountStorage();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_contest_end_notifications", true).commit();
    }

    @Test
    public void theEveningAlarmAfterADayWithATripPostsThePlaceTheScoresGive() throws Exception {
        // The friends' scores of the day, kept per friend and asked for with the ids of both opponents at once.
        Files.write(new File(host.getRoot(), "scores.json").toPath(), ("{\"9001\":[" + score("9001", 90) + "],\"9002\":[" + score("9002", 70) + "]}").getBytes("UTF-8"));
        host.server();
        Host.clockAt(21, 30);
        Drives.record(System.currentTimeMillis() - 60000L, 20, 15000, 82, 0);
        VirtualDriversManager drivers = VirtualDriversManager.getInstance();
        drivers.syncScores(82, app, false);
        // Both opponents are friends whose scores of the day come from the server.
        drivers.addFacebookDriver("9001", null, VirtualDriversManager.DriversIndices.left, "Lee Fox");
        drivers.addFacebookDriver("9002", null, VirtualDriversManager.DriversIndices.right, "Kim Ray");

        Host.settleTasks();
        Robolectric.buildService(CompetitionManager.class).create().startCommand(0, 1);
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(notifications).getNotification(12345) != null;
            }
        });
        Notification result = shadowOf(notifications).getNotification(12345);

        assertEquals(app.getString(R.string.competition_second_message), shadowOf(result).getContentText().toString());
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), SharedComponents.getAppPreferences().getCompetitionLastReportDay());
        assertEquals(tomorrowAt2100(), nextAlarm() / 1000);
    }

    @Test
    public void beforeNineOrWithoutATripTodayItOnlySetsTheAlarm() {
        Host.clockAt(10, 0);
        Drives.record(System.currentTimeMillis() - 60000L, 20, 15000, 82, 0);
        Robolectric.buildService(CompetitionManager.class).create().startCommand(0, 1);
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 21);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 1);
        assertEquals(today.getTimeInMillis() / 1000, nextAlarm() / 1000);
        assertNull(shadowOf(notifications).getNotification(12345));

        Host.clockAt(21, 30);
        SharedComponents.getAppPreferences().setLastTripDay(0);
        Robolectric.buildService(CompetitionManager.class).create().startCommand(0, 1);
        assertEquals(tomorrowAt2100(), nextAlarm() / 1000);
        assertNull(shadowOf(notifications).getNotification(12345));
    }

    @Test
    public void aDayWhoseTripsScoreNothingStillSetsTomorrowsAlarm() {
        Host.clockAt(21, 30);
        Drives.record(System.currentTimeMillis() - 60000L, 20, 15000, 0, 0);
        CompetitionManager competition = Robolectric.buildService(CompetitionManager.class).create().startCommand(0, 1).get();
        assertEquals(tomorrowAt2100(), nextAlarm() / 1000);
        assertTrue(shadowOf(competition).isStoppedBySelf());
    }

    private static String score(String id, int score) {
        return "{\"fb_id\":\"" + id + "\",\"score_date\":\"today\",\"score_DrivingScore\":" + score
                + ",\"state\":\"CA\",\"car_make\":\"generic_car\"}";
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
