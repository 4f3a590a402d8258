/*
 * Shows the summary of one stored trip, chosen by the start time in the launching intent, and lets
 * the user correct the trip's role. onCreate and onNewIntent go through showTripFromIntent and
 * loadTrip, which fetch the trip from AppStorage, wire the click listeners and call fillTripViews.
 * onStart reloads the same trip by detection time to refresh the bottom bar. Choosing a role calls
 * onRoleSelected, which applies a driver role at once and asks first for any other role through a
 * dialog whose confirm listener calls applyRole. The listener classes in this package reach back
 * into the package-private fields and methods here.
 */
package com.velsavan.bestdriver.v3.ui;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pririvia.app.AppController;
import com.pririvia.v3.model.BaseTripData;
import com.pririvia.v3.model.TripTypeLog;
import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.io.cache.AppStorage;
import com.velsavan.bestdriver.v3.model.TripData;
import com.velsavan.bestdriver.v3.widget.HintDialog;
import com.velsavan.bestdriver.v3.widget.RoleButton;
import com.velsavan.bestdriver.v3.widget.summary.AchievementView;
import com.velsavan.bestdriver.v3.widget.summary.OdometerView;
import com.velsavan.bestdriver.v3.widget.summary.TipSwitcherPanel;
import com.velsavan.bestdriver.v3.widget.summary.UserRolePopup;
import com.velsavan.bestdriver.v4.ui.UpdatePromptActivity;
import com.velsavan.bestdriver.v4.ui.screen.HomeScreen;

import java.util.List;
import java.util.Locale;

public class SummaryScreen extends UpdatePromptActivity implements UserRolePopup.RoleSelectedListener {
    /**
     * The trip currently shown, replaced by loadTrip and again by onStart. Listeners and applyRole
     * read and mutate it.
     */
    TripData trip;
    UserRolePopup summaryWidget;
    AchievementView greenMilesButton;
    private OdometerView odometer;
    private TipSwitcherPanel tipSwitcherPanel;
    TextView tipTitleView;
    TextView tipContentView;
    private ImageButton mapButton;
    RoleButton roleButton;
    /**
     * Tokens in the green-miles description string that GreenMilesClickListener replaces with the
     * miles name and the count.
     */
    static String milesPlaceholder = "#_miles_#";
    static String countPlaceholder = "#_count_#";

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.summary_screen);
        odometer = (OdometerView) findViewById(R.id.summary_odometer);
        tipSwitcherPanel = (TipSwitcherPanel) findViewById(R.id.tip_switcher_panel);
        tipTitleView = (TextView) findViewById(R.id.tip_title_text_view);
        tipContentView = (TextView) findViewById(R.id.tip_content_text_view);
        greenMilesButton = (AchievementView) findViewById(R.id.summary_green_miles_btn);
        odometer = (OdometerView) findViewById(R.id.summary_odometer);

        mapButton = (ImageButton) findViewById(R.id.summary_map_btn);


        roleButton = (RoleButton) findViewById(R.id.role_button);

        // The role button is wired before any trip is loaded. The trip-dependent listeners are
        // attached later in loadTrip, only once a trip was found.
        roleButton.setOnClickListener(new SummaryRoleClickListener(this));
        showTripFromIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent reuses this activity and shows the trip it names, without recreating the
        // views.
        super.onNewIntent(intent);
        showTripFromIntent(intent);
    }

    private void showTripFromIntent(Intent intent) {
        // The extra is the trip start time. A missing extra falls back to -1, and any non-positive
        // value skips loading so the current views stay as they are.
        long startTime = intent.getLongExtra("trip_start_time_extra", -1L);
        if (startTime > 0) {
            loadTrip(startTime);
        }
        ((AppStorage) AppController.getInstance().getStore().getStorage()).setSummaryNotificationTime(0l);
    }

    @Override
    public void onRoleSelected(int roleType) {
        // The value is looked up directly as a transportation mode id only to decide whether to
        // confirm. Drivers apply immediately, and every other role goes through the YES/NO dialog
        // first.
        BaseTripData.UserRole role = BaseTripData.getRoleByTransportationModeId(roleType);
        if (role != BaseTripData.UserRole.driver) {
            showRoleConfirmDialog(roleType);
        } else {
            applyRole(roleType);
        }
    }

    /**
     * Maps a popup position to a mode id, then updates the button, the trip, the type log and the
     * views, and saves on a new thread.
     */
    void applyRole(int index) {
        // map the popup position to a transportation mode id
        if (index > 0) {
            if (index == 1) {
                index = BaseTripData.getTransportationModeId(BaseTripData.UserRole.passenger);
            } else {
                index -= 1;
            }
        }
        BaseTripData.UserRole newRole = BaseTripData.getRoleByTransportationModeId(index);
        // The check runs on the already mapped value, so popup position 7, which maps to 6, always
        // ends up as other_vehicle.
        if(index == 6) newRole = BaseTripData.UserRole.other_vehicle;
        roleButton.setRole(newRole);

        // Marks the role as chosen by the user before it is logged and saved.
        trip.setFlaggedByUser(true);
        trip.setRole(newRole);

        // The type log is keyed by the trip's detection time and stores the mode id of the final
        // role, so it reflects the other_vehicle override.
        TripTypeLog.recordTripType(trip.getTripDetectionTime(), BaseTripData.getTransportationModeId(newRole));
        fillTripViews();
        // The save runs on a plain background thread after the views are refreshed, so the UI is
        // not held up by storage.
        new Thread(new SaveTripRunnable(this)).start();
    }

    private void fillTripViews() {
        // Short driving-style labels, under 15 characters, are forced onto a single line. Longer
        // or empty labels keep the view's own line setting.
        if (!TextUtils.isEmpty(trip.getDrivingStyle())
                && trip.getDrivingStyle().length() < 15) {
            ((TextView) findViewById(R.id.summary_odometer_status_text))
                    .setSingleLine(true);
        }
        if (trip.getRole() == BaseTripData.UserRole.driver) {
            odometer.setDigits(trip.getMainScore());
            greenMilesButton.setMiles((int) trip.getGreenMiles());

            ((TextView) findViewById(R.id.summary_odometer_status_text))
                    .setText(trip.getDrivingStyle());
            int i = 0;
            // Tips fill the panel by position in the order the trip returns them.
            for (TripData.Tip tip : trip.getTips()) {
                tipSwitcherPanel.setTip(i, tip);
                i += 1;

            }
            // The gas-tip light turns on only when saved money is below the potential savings. For
            // example, 2.0 saved against 5.0 possible lights it, and equal values do not.
            if (trip.getSavedMoney() < trip.getPotentialSavings()) {
                tipSwitcherPanel.setItemLedActive(TipSwitcherPanel.TipItemType.GAS_TIP_ITEM.ordinal(), true);
            }
            if (trip.getProblematicCategoryIndex() >= 0) {
                // Category indexes are shifted by one to reach the matching panel item, so
                // category 0 lights item 1. A negative index means there is none.
                tipSwitcherPanel.setItemLedActive(trip.getProblematicCategoryIndex() + 1, true);
            }
        } else {
            //reset values to default
            odometer.setDigits(-1);
            greenMilesButton.setMiles(-1);
            ((TextView) findViewById(R.id.summary_odometer_status_text))
                    .setText(trip.getDrivingStyle());
            int i = 0;
            for (TripData.Tip tip : trip.getTips()) {
                tipSwitcherPanel.setTip(i, new TripData.Tip("", ""));
                i += 1;
            }
            tipSwitcherPanel.setItemLedActive(TipSwitcherPanel.TipItemType.GAS_TIP_ITEM.ordinal(), false);
            if (trip.getProblematicCategoryIndex() >= 0) {
                tipSwitcherPanel.setItemLedActive(trip.getProblematicCategoryIndex() + 1, false);
            }
        }
        // Forces the miles view to redraw with the value just set.
        greenMilesButton.invalidate();
        // A fresh tip listener is attached on every fill. It copies the selected tip's title and
        // content into the two text views.
        tipSwitcherPanel
                .setOnTipsSwitcherStateChangedListener(new SummaryTipListener(this));

    }

    private void showRoleConfirmDialog(int role) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The role value indexes the user_roles array directly for the title, so it must be a
        // valid position in that array.
        builder.setTitle(getResources().getStringArray(R.array.user_roles)[role] + " selected").setMessage(getString(R.string.role_changed_alert_message))
                .setPositiveButton("YES", new RoleConfirmClickListener(SummaryScreen.this, role)).setNegativeButton("NO", new CancelRoleClickListener(SummaryScreen.this));
        AlertDialog alert = builder.create();

        alert.show();

    }

    /**
     * Dismisses the notification with this fixed id each time the screen starts.
     */
    private void cancelNotification() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .cancel(77);
    }

    /**
     * Marks the trip as read before loading it, then sets up the header and hides both toolbar
     * buttons.
     */
    private void loadTrip(long startTime) {
        ((AppStorage)AppController.getInstance().getStore().getStorage()).markTripAsRead(startTime);

        ((TextView) findViewById(R.id.top_bar_title))
                .setText(R.string.summary_screen_title);
        // Dithering is enabled on the gradient background's drawable.
        findViewById(R.id.summary_gradient_layout).getBackground()
                .setDither(true);
        findViewById(R.id.toolbar_left_button).setVisibility(View.INVISIBLE);
        findViewById(R.id.toolbar_right_button).setVisibility(View.INVISIBLE);
        trip = ((AppStorage)AppController.getInstance().getStore().getStorage()).getTripData(startTime);
        // When no trip is stored for this start time, the screen closes before any listeners are
        // attached.
        if (trip == null) {
            finish();
            return;
        }

        odometer.setClickable(true);
        odometer.setOnClickListener(new DrivingScoreClickListener(this));
        greenMilesButton.setClickable(true);
        greenMilesButton.setOnClickListener(new GreenMilesClickListener(this));
        mapButton.setOnClickListener(new MapClickListener(this));

        // The role button is set from the stored role. applyRole updates it later when the user
        // changes the role.
        roleButton.setRole(trip.getRole());

        ((TextView) findViewById(R.id.bottom_bar_left_item_text_big))
                .setText(trip.getFormattedStartTime().toLowerCase(
                        Locale.US));
        fillTripViews();

    }

    @Override
    protected void onStart() {
        super.onStart();

        cancelNotification();
        // Reloads the trip by its detection time so the bottom bar shows current stored data. The
        // screen closes if the trip is gone.
        trip = ((AppStorage)AppController.getInstance().getStore().getStorage()).getTripData(trip.getTripDetectionTime());
        if (trip == null) {
            finish();
            return;
        }
        setBottomBarTexts(formatDistance(),
                BitmapUtils.formatShortDuration(trip.getDuration()));

    }

    private void setBottomBarTexts(String dist, String duration) {

        ((TextView) findViewById(R.id.bottom_bar_middle_item_text_big))
                .setText(dist);
        ((TextView) findViewById(R.id.bottom_bar_right_item_text_big))
                .setText(duration);
    }

    private String formatDistance() {
        // Distances of 1.0 or less are shown as 1.0 mi, and larger ones are rounded to one
        // decimal. For example, 0.4 shows "1.0 mi" and 12.36 shows "12.4 mi".
        if (trip.getDistance() > 1.0) {
            return String.format(Locale.US, "%.1f", trip.getDistance())
                    + " mi";
        } else return "1.0" + " mi";
    }

    final void showInfoDialog(String title, String text) {
        HintDialog dialog = new HintDialog(this);
        dialog.setTitle(title);
        dialog.setText2(text);
        dialog.show();
    }

    /**
     * Looks at the most recent running task, the first of up to 10 returned. It is true only when
     * that task holds a single activity and its top activity is this class.
     */
    private boolean isOnlyActivityInTask() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(10);
        return tasks.get(0).numActivities == 1 && tasks.get(0).topActivity.getClassName().equals(
                this.getClass().getName());
    }

    @Override
    public void onBackPressed() {
        // When the summary is the only screen in its task, Back opens HomeScreen and closes this
        // screen instead of leaving the app.
        if (isOnlyActivityInTask()) {
            startActivity(new Intent(this, HomeScreen.class));
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Passes MapScreen the trip's detection time and display strings already formatted here,
     * including the same distance text shown in the bottom bar.
     */
    final void openMap() {
        Intent i = new Intent(this, MapScreen.class);
        i.putExtra("extra_trip_time", trip.getTripDetectionTime());
        i.putExtra("extra_distance",
                formatDistance());
        i.putExtra("extra_formatted_duration",
                BitmapUtils.formatElapsed(trip.getDuration()));
        i.putExtra("extra_formatted_start",
                trip.getFormattedStartTime().toLowerCase(
                        Locale.US));
        startActivity(i);
    }
}
