/*
 * Tap handler for the summary map button. It calls SummaryScreen.openMap, which starts MapScreen
 * for the current trip.
 */
package com.velsavan.bestdriver.v3.ui;

import android.view.View;

class MapClickListener implements View.OnClickListener {
    final SummaryScreen summaryScreen;

    MapClickListener(SummaryScreen summaryScreen) {
        this.summaryScreen = summaryScreen;
    }

    @Override
    public void onClick(View v) {
        summaryScreen.openMap();
    }
}
