package com.velsavan.bestdriver.v3.ui;

import android.app.Application;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.pririvia.app.AppController;
import com.pririvia.co.de.eng.periodic.SchedOperationsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pausingTripDetectionStopsItUntilMidnightAndSchedulesTheResume() {
        SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        ListPreference mode = (ListPreference) screen.findPreference("pref_trip_detection_mode");
        assertTrue(AppController.getInstance().getStore().getNotifier().isActive(app));

        // "Paused until tomorrow"
        mode.setValue("86400");

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 0);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        assertEquals(tomorrow.getTimeInMillis(), PreferenceManager.getDefaultSharedPreferences(app).getLong("pref_trip_detection_pause_time", 0));
        assertFalse("the engine sees detection paused", AppController.getInstance().getStore().getNotifier().isActive(app));
        assertTrue(mode.getSummary().toString().startsWith("Trip detection mechanism is paused until : "));

        Intent resume = null;
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            if (started.getComponent().getClassName().equals(SchedOperationsService.class.getName())) {
                resume = started;
            }
        }
        assertEquals("add_new", resume.getAction());
        assertEquals(tomorrow.getTimeInMillis(), resume.getLongExtra("key_sched_time", 0));

        mode.setValue("0");
        assertTrue(AppController.getInstance().getStore().getNotifier().isActive(app));
        assertEquals("Trip detection mechanism is active.", mode.getSummary().toString());
    }

    @Test
    public void anExpiredPauseIsClearedAndAnActiveOneKept() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("pref_trip_detection_pause_time", System.currentTimeMillis() + 60000L).commit();
        AppController.getInstance().getStore().getNotifier().startTracking(app);
        assertFalse(SettingsScreen.isTripDetectionActive(app));

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("pref_trip_detection_pause_time", System.currentTimeMillis() - 60000L).commit();
        AppController.getInstance().getStore().getNotifier().startTracking(app);
        assertTrue(SettingsScreen.isTripDetectionActive(app));
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_trip_detection_mode", null));
    }
}
