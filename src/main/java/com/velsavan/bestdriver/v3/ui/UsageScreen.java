/*
 * Shows battery-usage scores and data-usage amounts, each as a progress bar plus a labeled bubble
 * for today and a longer period. The values are read from DailyUsage on every onStart. Tapping any
 * bubble or info icon opens an OK dialog with the matching battery or data explanation.
 */
package com.velsavan.bestdriver.v3.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pririvia.co.common.DailyUsage;
import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.v3.widget.progress.AlternativeProgressBar;
import com.velsavan.bestdriver.v3.widget.progress.HorizontalBubbleLayout;
import com.velsavan.bestdriver.v4.ui.UpdatePromptActivity;

import java.util.Locale;

public class UsageScreen extends UpdatePromptActivity {

    private AlternativeProgressBar dailyProgress;
    private AlternativeProgressBar weeklyProgress;
    private HorizontalBubbleLayout dailyBubbles;
    private HorizontalBubbleLayout weeklyBubbles;
    private AlternativeProgressBar dailyDataProgress;
    private AlternativeProgressBar weeklyDataProgress;
    private HorizontalBubbleLayout dailyDataBubbles;
    private HorizontalBubbleLayout weeklyDataBubbles;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usage_screen);

        ((TextView) findViewById(R.id.top_bar_title))
                .setText(R.string.usage_screen_title);
        findViewById(R.id.toolbar_left_button).setVisibility(View.INVISIBLE);
        findViewById(R.id.toolbar_right_button).setVisibility(View.INVISIBLE);
        dailyProgress = (AlternativeProgressBar) findViewById(R.id.usage_daily_progress);
        weeklyProgress = (AlternativeProgressBar) findViewById(R.id.usage_weekly_progress);
        dailyBubbles = (HorizontalBubbleLayout) findViewById(R.id.bubble_layout_daily);
        weeklyBubbles = (HorizontalBubbleLayout) findViewById(R.id.bubble_layout_weekly);
        dailyDataProgress = (AlternativeProgressBar) findViewById(R.id.usage_daily_progress_data);
        weeklyDataProgress = (AlternativeProgressBar) findViewById(R.id.usage_weekly_progress_data);
        dailyDataBubbles = (HorizontalBubbleLayout) findViewById(R.id.bubble_layout_daily_data);
        weeklyDataBubbles = (HorizontalBubbleLayout) findViewById(R.id.bubble_layout_weekly_data);
        // Data bubbles and the data info icon share one listener, and the battery bubbles and
        // battery info icon share the other.
        dailyDataBubbles.setOnClickListener(dataInfoClickListener);
        weeklyDataBubbles.setOnClickListener(dataInfoClickListener);
        dailyBubbles.setOnClickListener(usageInfoClickListener);
        weeklyBubbles.setOnClickListener(usageInfoClickListener);
        findViewById(R.id.battery_usage_info).setOnClickListener(usageInfoClickListener);
        findViewById(R.id.data_usage_info).setOnClickListener(dataInfoClickListener);
    }

    /**
     * The dialog can also be dismissed with Back, since it is cancelable, and the OK button
     * cancels it.
     */
    final void showDetailDialog(String title, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text).setTitle(title).setCancelable(true)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();

        alert.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Values are read again each time the screen starts, so they are current whenever the user
        // returns.
        registerUpdateReceiver();
    }

    private void registerUpdateReceiver() {

        // Scores are percentages divided by 100 for the bar and the bubble. For example, 42.5
        // gives progress 0.425 and the label "42.5%".
        float dailyScore = (float) DailyUsage.getTodayScore(this);
        dailyProgress.setProgress(dailyScore / 100f);
        dailyBubbles.setPercent(dailyScore / 100f, String.format(Locale.US, "%.1f", dailyScore) + "%");
        float weekScore = (float) DailyUsage.getWeeklyAverage(this);
        weeklyProgress.setProgress(weekScore / 100f);
        weeklyBubbles.setPercent(weekScore / 100f,
                String.format(Locale.US, "%.1f", weekScore) + "%");
        // Usage has a floor of 0.1 so an empty day still shows a small value. Amounts are scaled
        // so 1000 MB fills the bar: 250 MB gives 0.25 and the label "250.0MB".
        float dailyUsage = Math.max((float) DailyUsage.getTodayUsage(), .1f);

        dailyDataBubbles.setPercent(dailyUsage / 1000.0F, String.format(Locale.US, "%.1f", dailyUsage) + "MB");
        dailyDataProgress.setProgress(dailyUsage / 1000.0F);
        // The second data bar uses DailyUsage's total usage with the same 0.1 floor and the same
        // 1000 MB scale.
        float weeklyDataUsage = Math.max((float) DailyUsage.getTotalUsage(), .1f);
        weeklyDataBubbles.setPercent(weeklyDataUsage / 1000.0F, String.format(Locale.US, "%.1f", weeklyDataUsage) + "MB");
        weeklyDataProgress.setProgress(weeklyDataUsage / 1000.0F);
    }

    /**
     * Both listeners are field initializers, so they already exist when onCreate attaches them.
     */
    private View.OnClickListener usageInfoClickListener = new View.OnClickListener() {
        /**
         * Called when a view has been clicked.
         *
         * @param v The view that was clicked.
         */
        @Override
        public void onClick(View v) {
            showDetailDialog(getResources().getString(R.string.usage_screen_battery_header), getResources().getString(R.string.battery_usage_hint));

        }
    };
    private View.OnClickListener dataInfoClickListener = new View.OnClickListener() {
        /**
         * Called when a view has been clicked.
         *
         * @param v The view that was clicked.
         */
        @Override
        public void onClick(View v) {
            showDetailDialog(getResources().getString(R.string.usage_screen_data_header), getResources().getString(R.string.data_usage_hint));
        }
    };
}
