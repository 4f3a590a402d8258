package com.velsavan.bestdriver.v4.ui.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.support.v4.content.LocalBroadcastManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pririvia.app.Host;
import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.app.SharedComponents;
import com.velsavan.bestdriver.v4.b.SprintShortData;
import com.velsavan.bestdriver.v4.ui.GraphView;
import com.velsavan.bestdriver.v3.model.TripData;
import com.velsavan.bestdriver.v3.model.TripStatistics;
import com.velsavan.bestdriver.v3.ui.AboutScreen;
import com.velsavan.bestdriver.v3.ui.Drives;
import com.velsavan.bestdriver.v3.ui.InTripScreen;
import com.velsavan.bestdriver.v3.ui.SettingsScreen;
import com.velsavan.bestdriver.v3.ui.SplashScreen;
import com.velsavan.bestdriver.v3.ui.StatisticsScreen;
import com.velsavan.bestdriver.v3.ui.SummaryScreen;
import com.velsavan.bestdriver.v3.ui.TripHistoryScreen;
import com.velsavan.bestdriver.v3.ui.UsageScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static com.pririvia.app.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HomeScreenTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.signedIn();
    }

    @Test
    public void showsAchievementsSprintLeaderboardAndTipOfTheStoredTrip() {
        Drives.record(System.currentTimeMillis() - 60000L, 30, 24000, 82, 0);

        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        idle();

        TripData stored = SharedComponents.getAppPreferences().getLatestTrip();
        assertEquals(stored.getTips()[0].getTip(), ((TextView) home.findViewById(R.id.home_tip_content)).getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.get_driving_bounds).getVisibility());

        // the $ disc shows the saved money, the Miles disc the green miles
        float savedMoney = TripStatistics.getInstance().getSavedMoney();
        float greenMiles = TripStatistics.getInstance().getGreenMiles();
        assertTrue(savedMoney > 0 && greenMiles >= 1);
        assertEquals(String.format(Locale.US, "%.1f", savedMoney), ReflectionHelpers.getField(home.findViewById(R.id.ach_2), "valueText"));
        assertEquals(String.valueOf((int) greenMiles), ReflectionHelpers.getField(home.findViewById(R.id.ach_1), "valueText"));

        int average = TripStatistics.getInstance().getAverage();
        assertTrue(average > 0);
        int[] daily = ReflectionHelpers.getField(home.findViewById(R.id.sprint_graph), "dailyScores");
        int day = ReflectionHelpers.getField(home.findViewById(R.id.sprint_graph), "currentDay");
        assertEquals(average, daily[day - 1]);

        List<String> names = Arrays.asList(name(home, R.id.leader_1), name(home, R.id.leader_2), name(home, R.id.leader_3));
        assertTrue(names.contains("YOU"));
        for (String name : names) {
            assertFalse(name == null || name.isEmpty());
        }
    }

    @Test
    public void theSprintGraphDrawsANewGoalAtItsOwnHeight() {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        idle();
        GraphView graph = (GraphView) home.findViewById(R.id.sprint_graph);
        int[] scores = new int[30];
        Arrays.fill(scores, 0, 5, 90);
        // a sprint whose average is its goal: the goal's number and the average's stand level
        graph.setData(new SprintShortData(scores, 5, 90));
        idle();
        Canvas canvas = new Canvas();
        graph.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        List<Float> heights = new ArrayList<Float>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            if ("90".equals(drawn.getDrawnTextEvent(i).text)) {
                heights.add(drawn.getDrawnTextEvent(i).y);
            }
        }
        assertEquals(2, heights.size());
        assertEquals(heights.get(0), heights.get(1));
    }

    @Test
    public void homeOpensTheSummaryOfTheTripJustEndedOnce() {
        // location and mobile data on: no warning keeps home from looking again on its next resume
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(true);
        TripData trip = Drives.record(System.currentTimeMillis() - 60000L, 25, 12.34, 82, 20);
        ActivityController<HomeScreen> controller = Robolectric.buildActivity(HomeScreen.class).setup();
        idle();
        Intent summary = drainTo(controller.get(), SummaryScreen.class);
        assertNotNull(summary);
        assertEquals(trip.getTripDetectionTime(), summary.getLongExtra("trip_start_time_extra", 0));

        controller.pause();
        Robolectric.buildActivity(SummaryScreen.class, summary).setup();
        idle();
        // back from the summary to home
        controller.resume();
        idle();
        assertNull(drainTo(controller.get(), SummaryScreen.class));
    }

    @Test
    public void theMenuOpensEachListedScreen() {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        idle();
        Button menu = (Button) home.findViewById(R.id.toolbar_left_button);
        int[] buttons = {R.id.menu_history_btn, R.id.menu_usage_btn, R.id.menu_about_btn, R.id.menu_statistics_btn, R.id.menu_settings_btn};
        Class<?>[] screens = {TripHistoryScreen.class, UsageScreen.class, AboutScreen.class, StatisticsScreen.class, SettingsScreen.class};
        for (int i = 0; i < buttons.length; i++) {
            drain(home);
            menu.performClick();
            PopupWindow popup = shadowOf(app).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            assertEquals("Close", menu.getText().toString());
            popup.getContentView().findViewById(buttons[i]).performClick();
            assertFalse(popup.isShowing());
            assertEquals("Menu", menu.getText().toString());

            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void withoutALoginTimeHomeGoesBackToTheSplashScreen() {
        SharedComponents.getAppPreferences().setLoginTime(0);
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();

        assertTrue(home.isFinishing());
        assertNotNull(drainTo(home, SplashScreen.class));
    }

    @Test
    public void withLocationOffHomeWarnsAndOkOpensTheLocationSettings() {
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<HomeScreen> controller = Robolectric.buildActivity(HomeScreen.class).setup();
        HomeScreen home = controller.get();
        idle();

        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.noGpsActive), String.valueOf(shadowOf(warning).getTitle()));
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());

        // Back from the settings with location on, the GPS warning does not come again.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        controller.pause().resume();
        idle();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertTrue(dialog == warning || !app.getString(R.string.noGpsActive).equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())));
        }
    }

    @Test
    public void aTripStartOpensTheTripScreenWhileHomeIsInFront() {
        ActivityController<HomeScreen> controller = Robolectric.buildActivity(HomeScreen.class).setup();
        HomeScreen home = controller.get();
        idle();
        drain(home);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("t_st_br"));
        idle();
        Intent trip = shadowOf(home).getNextStartedActivity();
        assertEquals(InTripScreen.class.getName(), trip.getComponent().getClassName());
        assertTrue(trip.hasExtra("t_st_t"));

        controller.pause();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("t_st_br"));
        idle();
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    private static String name(Activity activity, int id) {
        return ReflectionHelpers.getField(activity.findViewById(id), "name");
    }

    private static void drain(Activity activity) {
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
    }

    private static Intent drainTo(Activity activity, Class<?> type) {
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (type.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }
}
