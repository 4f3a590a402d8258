/*
 * Shows the green-miles info dialog when the green-miles view on SummaryScreen is tapped. The
 * description's placeholders are filled with the miles label and the current miles value.
 */
package com.velsavan.bestdriver.v3.ui;

import android.view.View;

import com.pririvia.v3.model.BaseTripData;
import com.velsavan.bestdriver.R;

class GreenMilesClickListener implements View.OnClickListener {
    final SummaryScreen summaryScreen;

    GreenMilesClickListener(SummaryScreen summaryScreen) {
        this.summaryScreen = summaryScreen;
    }

    @Override
    public void onClick(View v) {
        // Green miles are only explained for driver trips. For any other role the tap is ignored,
        // matching fillTripViews, which resets the miles to -1 for non-drivers.
        if (summaryScreen.trip.getRole() != BaseTripData.UserRole.driver) {
            return;
        }
        String title = summaryScreen.getResources()
                .getString(R.string.green_miles_title);
        String milesName = summaryScreen.getResources().getString(R.string.summary_green_miles_name);
        // Both placeholders come from SummaryScreen. The #_miles_# token becomes the localized
        // miles name and #_count_# becomes the number held by the green-miles view.
        summaryScreen
                .showInfoDialog(
                        title,
                        summaryScreen
                                .getResources()
                                .getString(R.string.green_miles_description)
                                .replace(SummaryScreen.milesPlaceholder, milesName)
                                .replace(
                                        SummaryScreen.countPlaceholder,
                                        summaryScreen.greenMilesButton
                                                .getMiles()));
    }
}
