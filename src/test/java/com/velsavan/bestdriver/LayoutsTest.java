package com.velsavan.bestdriver;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.login.widget.LoginButton;
import com.google.android.gms.maps.SupportMapFragment;
import com.kankan.wheel.widget.WheelView;
import com.velsavan.bestdriver.v3.widget.HintDialog;
import com.velsavan.bestdriver.v3.widget.RoleButton;
import com.velsavan.bestdriver.v3.widget.history.ScoreBadgeView;
import com.velsavan.bestdriver.v3.widget.history.TripHistoryItemView;
import com.velsavan.bestdriver.v3.widget.picker.CsvWheelAdapter;
import com.velsavan.bestdriver.v3.widget.progress.AlternativeProgressBar;
import com.velsavan.bestdriver.v3.widget.progress.CoinsProgressView;
import com.velsavan.bestdriver.v3.widget.progress.CompetitionMemberView;
import com.velsavan.bestdriver.v3.widget.progress.CroppableView;
import com.velsavan.bestdriver.v3.widget.progress.FloatingImageView;
import com.velsavan.bestdriver.v3.widget.progress.HorizontalBubbleLayout;
import com.velsavan.bestdriver.v3.widget.progress.MilesProgressView;
import com.velsavan.bestdriver.v3.widget.progress.ProgressBadgesView;
import com.velsavan.bestdriver.v3.widget.progress.RoadProgressView;
import com.velsavan.bestdriver.v3.widget.progress.RoadView;
import com.velsavan.bestdriver.v3.widget.summary.AchievementView;
import com.velsavan.bestdriver.v3.widget.summary.OdometerView;
import com.velsavan.bestdriver.v3.widget.summary.TipSwitcherItemView;
import com.velsavan.bestdriver.v3.widget.summary.TipSwitcherPanel;
import com.velsavan.bestdriver.v3.widget.summary.WrappedLayout;
import com.velsavan.bestdriver.v4.ui.GraphView;
import com.velsavan.bestdriver.v4.ui.LeaderBoardItemView;
import com.velsavan.bestdriver.v4.ui.RoundAchievementView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Every layout is inflated the way the code does it (setContentView of a screen, a view inflating into itself, an
 * adapter row, a dialog, RemoteViews), and holds the ids the code looks up, of the classes the code casts them to.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    private FragmentActivity host;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private View show(int layout) {
        host.setContentView(layout);
        return host.findViewById(android.R.id.content);
    }

    /** Pairs of id and class: each id is found under root and is an instance of its class. */
    private static void assertViews(View root, Object... idsAndClasses) {
        for (int i = 0; i < idsAndClasses.length; i += 2) {
            int id = (Integer) idsAndClasses[i];
            View view = root.findViewById(id);
            String name = root.getResources().getResourceEntryName(id);
            assertNotNull(name, view);
            assertTrue(name + " is a " + view.getClass().getName(), ((Class<?>) idsAndClasses[i + 1]).isInstance(view));
        }
    }

    private static void assertBars(View root) {
        assertViews(root, R.id.top_bar_title, TextView.class, R.id.toolbar_left_button, Button.class,
                R.id.toolbar_right_button, Button.class);
    }

    private static void assertBottomBar(View root) {
        assertViews(root, R.id.bottom_bar_left_item_text_big, TextView.class,
                R.id.bottom_bar_middle_item_text_big, TextView.class, R.id.bottom_bar_right_item_text_big, TextView.class);
    }

    @Test
    public void screensHoldTheirViews() {
        View home = show(R.layout.main4);
        assertViews(home, R.id.ach_1, RoundAchievementView.class, R.id.ach_2, RoundAchievementView.class,
                R.id.ach_3, RoundAchievementView.class, R.id.home_top_bar_logo, ImageView.class,
                R.id.home_tip_title, TextView.class, R.id.home_tip_content, TextView.class, R.id.home_top_title, TextView.class,
                R.id.home_middle_title, TextView.class, R.id.home_bottom_title, TextView.class, R.id.sprint_graph, GraphView.class,
                R.id.get_driving_bounds, View.class, R.id.get_driving_text, TextView.class, R.id.toolbar_left_button, Button.class,
                R.id.leader_1, LeaderBoardItemView.class, R.id.leader_2, LeaderBoardItemView.class,
                R.id.leader_3, LeaderBoardItemView.class, R.id.top_title_layout, View.class, R.id.second_title_layout, View.class,
                R.id.third_title_layout, View.class, R.id.leaderboar_section, View.class);

        View trip = show(R.layout.in_trip_screen);
        assertViews(trip, R.id.toolbar_left_button, Button.class, R.id.home_top_bar_logo, ImageView.class,
                R.id.in_trip_car, ImageView.class, R.id.in_trip_road, RoadView.class, R.id.in_trip_bubble, View.class,
                R.id.in_trip_drive_wrapper, View.class, R.id.in_trip_safely_wrapper, View.class);
        assertBottomBar(trip);
        // shown only once the trip starts
        assertEquals(View.GONE, trip.findViewById(R.id.in_trip_drive).getVisibility());
        assertEquals(View.GONE, trip.findViewById(R.id.in_trip_safely).getVisibility());

        View summary = show(R.layout.summary_screen);
        assertViews(summary, R.id.summary_odometer, OdometerView.class, R.id.tip_switcher_panel, TipSwitcherPanel.class,
                R.id.tip_title_text_view, TextView.class, R.id.tip_content_text_view, TextView.class,
                R.id.summary_green_miles_btn, AchievementView.class, R.id.summary_map_btn, ImageButton.class,
                R.id.role_button, RoleButton.class, R.id.summary_odometer_status_text, TextView.class);
        assertBars(summary);
        assertBottomBar(summary);
        assertNotNull(summary.findViewById(R.id.summary_gradient_layout).getBackground());
        // WrappedLayout finds the tip screen, the switcher panel and the tip text among its children
        assertTrue(summary.findViewById(R.id.tip_screen_layout).getParent() instanceof WrappedLayout);
        assertTrue(summary.findViewById(R.id.tip_switcher_panel).getParent() instanceof WrappedLayout);

        View map = show(R.layout.map_screen);
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.map_fragment) instanceof SupportMapFragment);
        assertViews(map, R.id.map_info_button, ImageButton.class);
        assertBars(map);
        assertBottomBar(map);

        View usage = show(R.layout.usage_screen);
        assertBars(usage);
        assertViews(usage, R.id.usage_daily_progress, AlternativeProgressBar.class,
                R.id.usage_weekly_progress, AlternativeProgressBar.class, R.id.usage_daily_progress_data, AlternativeProgressBar.class,
                R.id.usage_weekly_progress_data, AlternativeProgressBar.class, R.id.bubble_layout_daily, HorizontalBubbleLayout.class,
                R.id.bubble_layout_weekly, HorizontalBubbleLayout.class, R.id.bubble_layout_daily_data, HorizontalBubbleLayout.class,
                R.id.bubble_layout_weekly_data, HorizontalBubbleLayout.class, R.id.battery_usage_info, View.class,
                R.id.data_usage_info, View.class);

        View about = show(R.layout.about_screen);
        assertBars(about);
        assertViews(about, R.id.about_version, TextView.class, R.id.about_cpr, TextView.class, R.id.about_faq, View.class,
                R.id.about_feedback, View.class, R.id.about_rate, View.class, R.id.about_policy, View.class,
                R.id.about_terms, View.class);
        View web = show(R.layout.about_web_screen);
        assertBars(web);
        assertViews(web, R.id.about_web, WebView.class);
        View stats = show(R.layout.statistics_screen);
        assertBars(stats);
        assertViews(stats, R.id.about_view, WebView.class);
        View history = show(R.layout.trip_history_screen);
        assertBars(history);
        assertViews(history, R.id.history_list, ListView.class);
        View prefs = show(R.layout.alt_prefs);
        assertBars(prefs);
        // PreferenceActivity requires its list under this platform id
        assertViews(prefs, R.id.car_label, TextView.class, android.R.id.list, ListView.class);
        View feedback = show(R.layout.feedback_screen);
        assertBars(feedback);
        assertViews(feedback, R.id.feedback_text, EditText.class);

        View cars = show(R.layout.car_selection_screen);
        // the top bar twice: the title bar and the Prev/Next bar
        assertBars(cars.findViewById(R.id.selector_top_bar));
        assertBars(cars.findViewById(R.id.selector_bar_layout));
        assertViews(cars, R.id.make_picker, WheelView.class, R.id.year_picker, WheelView.class,
                R.id.model_picker, WheelView.class, R.id.submodel_picker, WheelView.class, R.id.make_button, Button.class,
                R.id.model_button, Button.class, R.id.submodel_button, Button.class, R.id.checkbox_text_make, TextView.class,
                R.id.checkbox_text_model, TextView.class, R.id.checkbox_text_submodel, TextView.class,
                R.id.my_car_tv, TextView.class, R.id.take_drive_tv, TextView.class);
        assertEquals(View.GONE, cars.findViewById(R.id.start_button_layout).getVisibility());

        assertViews(show(R.layout.fb_login_screen), R.id.auth_button, LoginButton.class, R.id.skip_button, Button.class);
        View friends = show(R.layout.fb_friend_select_screen);
        assertBars(friends);
        assertViews(friends, R.id.fb_friend_select_progress, ProgressBar.class, R.id.friends_list, ListView.class,
                R.id.fb_friend_selection_empty, View.class);
        assertViews(show(R.layout.policy_wizard_screen), R.id.policy_wizard_top_text, TextView.class,
                R.id.policy_wizard_bottom_text, TextView.class, R.id.policy_wizard_web, WebView.class);
        assertViews(show(R.layout.signin_screen), R.id.sign_number, EditText.class, R.id.sign_code, EditText.class,
                R.id.singnin_text_me, TextView.class, R.id.singnin_need_help, TextView.class);
        assertViews(show(R.layout.contact_me_screen), R.id.contact_me_name, EditText.class,
                R.id.contact_me_number, EditText.class, R.id.contact_me_company, EditText.class, R.id.contact_me_data, EditText.class);
        show(R.layout.lego_login_screen);
        show(R.layout.splash_screen);

        assertViews(show(com.pririvia.Resources.LayoutRes.tools), com.pririvia.Resources.IdRes.commands_list, Spinner.class,
                com.pririvia.Resources.IdRes.run_btn, Button.class, com.pririvia.Resources.IdRes.logs_tools, TextView.class);
        View tools = show(com.pririvia.Resources.LayoutRes.tool_map_screen);
        assertTrue(host.getSupportFragmentManager().findFragmentById(com.pririvia.Resources.IdRes.tool_map_fragment)
                instanceof SupportMapFragment);
        assertViews(tools, com.pririvia.Resources.IdRes.regions_list, Spinner.class,
                com.pririvia.Resources.IdRes.tool_apply_region_button, Button.class,
                com.pririvia.Resources.IdRes.cur_color_view, View.class, com.pririvia.Resources.IdRes.end_color_view, View.class,
                com.pririvia.Resources.IdRes.sos_color_view, View.class);
    }

    @Test
    public void viewsInflateTheirOwnLayoutsAndReadTheirAttributes() {
        MilesProgressView miles = new MilesProgressView(host);
        assertViews(miles, R.id.miles_progress_badges, ProgressBadgesView.class, R.id.miles_progress_bar, AlternativeProgressBar.class,
                R.id.alt_progress_empty, ImageView.class, R.id.alt_progress_full, CroppableView.class,
                R.id.alt_hat, FloatingImageView.class);
        // three badge values: three badges and two separators; the hat shows once hatSrc is given
        assertEquals(5, ((ViewGroup) miles.findViewById(R.id.miles_progress_badges)).getChildCount());
        assertEquals(View.VISIBLE, miles.findViewById(R.id.alt_hat).getVisibility());
        assertTrue(((ImageView) miles.findViewById(R.id.alt_hat)).getDrawable() instanceof BitmapDrawable);
        CoinsProgressView coins = new CoinsProgressView(host);
        assertViews(coins, R.id.coins_progress_badges, ProgressBadgesView.class, R.id.coins_progress_bar, AlternativeProgressBar.class);

        // the usage bars are horizontal (vertical=false, the fourth attribute) and have no hat
        View usage = LayoutInflater.from(host).inflate(R.layout.usage_screen, null);
        View daily = usage.findViewById(R.id.usage_daily_progress);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, daily.findViewById(R.id.alt_progress_full).getLayoutParams().height);
        assertEquals(View.GONE, daily.findViewById(R.id.alt_hat).getVisibility());
        assertViews(new HorizontalBubbleLayout(host), R.id.percent_daily, TextView.class);

        TipSwitcherPanel panel = new TipSwitcherPanel(host);
        int[] items = { R.id.tip_main_item, R.id.tip_accel_item, R.id.tip_brake_item, R.id.tip_turn_item,
                R.id.tip_speed_item, R.id.tip_gas_item };
        for (int item : items) {
            View view = panel.findViewById(item);
            assertViews(view, R.id.switcher_item_image, ImageView.class, R.id.switcher_item_led, ImageView.class);
            assertTrue(view instanceof TipSwitcherItemView);
            assertNotNull(((ImageView) view.findViewById(R.id.switcher_item_image)).getDrawable());
            assertNotNull(((ImageView) view.findViewById(R.id.switcher_item_led)).getDrawable());
        }

        assertViews(new OdometerView(host), R.id.odometer_digits_text, TextView.class);
        assertViews(new TripHistoryItemView(host), R.id.score_badge, ScoreBadgeView.class,
                R.id.history_item_status_text, TextView.class, R.id.history_item_data_text, TextView.class);
        assertViews(new RoadProgressView(host), R.id.road_progress, RelativeLayout.class, R.id.add_friend_left, Button.class,
                R.id.add_friend_right, Button.class, R.id.road_left_racer, CompetitionMemberView.class,
                R.id.road_right_racer, CompetitionMemberView.class, R.id.road_center_racer, CompetitionMemberView.class);
    }

    @Test
    public void rowsPopupsAndNotificationHoldTheirViews() {
        FrameLayout parent = new FrameLayout(host);
        LayoutInflater inflater = LayoutInflater.from(host);
        // section headers and footers are used as the TextView itself
        assertTrue(inflater.inflate(R.layout.trip_history_section, parent, false) instanceof TextView);
        assertTrue(inflater.inflate(R.layout.trip_history_footer, null, false) instanceof TextView);
        assertTrue(inflater.inflate(R.layout.friend_section_view, parent, false) instanceof TextView);
        assertViews(inflater.inflate(R.layout.friend_item_view, parent, false), R.id.firend_name, TextView.class,
                R.id.friend_icon, ImageView.class);
        assertViews(inflater.inflate(R.layout.role_item_view, null), R.id.role_icon, ImageView.class, R.id.role_text, TextView.class);

        // the menu listens to the ImageButtons that are direct children of the grid's rows
        ViewGroup grid = (ViewGroup) inflater.inflate(R.layout.menu_popup_grid_layout, null);
        int buttons = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) grid.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                buttons += row.getChildAt(j) instanceof ImageButton ? 1 : 0;
            }
        }
        assertEquals(5, buttons);
        assertViews(grid, R.id.menu_history_btn, ImageButton.class, R.id.menu_usage_btn, ImageButton.class,
                R.id.menu_about_btn, ImageButton.class, R.id.menu_statistics_btn, ImageButton.class,
                R.id.menu_settings_btn, ImageButton.class);

        HintDialog hint = new HintDialog(host);
        hint.show();
        assertViews(hint.getWindow().getDecorView(), R.id.popup_title, TextView.class, R.id.popup_content, TextView.class,
                R.id.popup_x_button, ImageButton.class);
        assertViews(inflater.inflate(R.layout.popup_map_info, null), R.id.map_popup_speeding, TextView.class,
                R.id.popup_x_button, ImageButton.class);

        // a notification layout holds only views RemoteViews may inflate
        View notification = new RemoteViews(host.getPackageName(), R.layout.custom_notififcation).apply(host, parent);
        assertViews(notification, R.id.notif_icon, ImageView.class, R.id.notif_title, TextView.class, R.id.notif_text, TextView.class);
    }

    @Test
    public void resourcesAreOfTheKindsTheCodeCastsAndKeepTheirPinnedIds() throws Exception {
        Resources res = host.getResources();
        assertTrue(res.getDrawable(R.drawable.avatar_up) instanceof NinePatchDrawable);
        assertTrue(res.getDrawable(R.drawable.avatar_down) instanceof NinePatchDrawable);
        assertTrue(res.getDrawable(R.drawable.tips_display) instanceof NinePatchDrawable);
        assertTrue(res.getDrawable(R.drawable.green_black_top_round_rect) instanceof GradientDrawable);
        assertTrue(res.getDrawable(R.drawable.black_green_top_round_rect) instanceof GradientDrawable);
        int[] bitmaps = { R.drawable.me, R.drawable.bmw, R.drawable.fb_avatar_stub, R.drawable.generic_car, R.drawable.other_car,
                R.drawable.road_bg, R.drawable.arrow };
        for (int bitmap : bitmaps) {
            assertTrue(res.getResourceEntryName(bitmap), res.getDrawable(bitmap) instanceof BitmapDrawable);
        }
        // virtual drivers pick cars and avatars by drawable name
        for (String name : res.getStringArray(R.array.driverCars)) {
            assertTrue(name, res.getDrawable(res.getIdentifier(name, "drawable", host.getPackageName())) instanceof BitmapDrawable);
        }
        for (String name : res.getStringArray(R.array.driverIcons)) {
            assertTrue(name, res.getDrawable(res.getIdentifier(name, "drawable", host.getPackageName())) instanceof BitmapDrawable);
        }
        assertEquals(res.getStringArray(R.array.user_roles).length, res.obtainTypedArray(R.array.user_roles_icons).length());

        // every literal id of com.pririvia.Resources names the resource of the same name
        for (Class<?> type : com.pririvia.Resources.class.getClasses()) {
            for (Field field : type.getFields()) {
                assertEquals(type.getSimpleName() + "." + field.getName(), field.getName(),
                        res.getResourceEntryName(field.getInt(null)));
            }
        }
        assertEquals(R.layout.custom_notififcation, com.pririvia.Resources.LayoutRes.custom_notififcation);
        assertTrue(res.getString(R.string.default_domain).endsWith("/"));

        // bundled data: the make list of the car picker
        assertTrue(CsvWheelAdapter.loadCsv(host, "make_year.csv").size() > 1);
    }
}
