/*
 * Opens an info dialog with the driving-score title and description when the odometer on
 * SummaryScreen is tapped. All text comes from string resources through the screen's
 * showInfoDialog.
 */
package com.velsavan.bestdriver.v3.ui;

import android.view.View;

import com.velsavan.bestdriver.R;

class DrivingScoreClickListener implements View.OnClickListener {
    final SummaryScreen summaryScreen;

    DrivingScoreClickListener(SummaryScreen summaryScreen) {
        this.summaryScreen = summaryScreen;
    }

    @Override
    public void onClick(View v) {
        summaryScreen.showInfoDialog(summaryScreen.getResources()
                        .getString(R.string.driving_score_title),
                summaryScreen.getResources().getString(
                        R.string.driving_score_description));
    }
}
