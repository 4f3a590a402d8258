/*
 * Builds a drop-down grid menu anchored to a view and opens one of five screens when a button in
 * it is tapped. onInit inflates the grid, registers this object as click listener on the image
 * buttons found inside each row, and sets the grid as the popup content. onClick maps the tapped
 * button's id to an activity class, starts it from the anchor's context, then dismisses the popup.
 */
package com.velsavan.bestdriver.v3.widget.progress;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.v3.ui.AboutScreen;
import com.velsavan.bestdriver.v3.ui.SettingsScreen;
import com.velsavan.bestdriver.v3.ui.StatisticsScreen;
import com.velsavan.bestdriver.v3.ui.TripHistoryScreen;
import com.velsavan.bestdriver.v3.ui.UsageScreen;
import com.velsavan.bestdriver.v3.widget.DropDownPopup;

public class PopupMenuController extends DropDownPopup implements View.OnClickListener {
    public PopupMenuController(View anchor) {
        super(anchor);
    }

    @Override
    protected void onInit() {
        // With a null root the inflated grid is attached to no parent, so the root element's
        // layout_* attributes produce no parent LayoutParams here.
        final LayoutInflater inflater = (LayoutInflater) anchor.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewGroup gridLayout = (ViewGroup) inflater.inflate(
                R.layout.menu_popup_grid_layout, null);

        // every ImageButton in each row of the grid opens a screen
        final int count = gridLayout.getChildCount();
        // Only two levels are scanned: direct children that are ViewGroups count as rows, and only
        // ImageButtons directly inside a row get the listener, so a button at top level or nested
        // deeper gets none.
        for (int i = 0; i < count; i++) {
            final View child = gridLayout.getChildAt(i);
            if (child instanceof ViewGroup) {
                final ViewGroup row = (ViewGroup) child;
                final int rowCount = row.getChildCount();
                for (int ii = 0; ii < rowCount; ii++) {
                    final View rowChild = row.getChildAt(ii);
                    if (rowChild instanceof ImageButton) {
                        final ImageButton button = (ImageButton) rowChild;
                        button.setOnClickListener(this);
                    }
                }
            }
        }

        setContentView(gridLayout);
    }

    @Override
    public void onClick(final View v) {
        // An id that matches no case starts nothing, but control still reaches dismiss() below.
        switch (v.getId()) {
            case R.id.menu_history_btn: {
                final Intent intent = new Intent(anchor.getContext(), TripHistoryScreen.class);
                anchor.getContext().startActivity(intent);
                break;
            }
            case R.id.menu_usage_btn: {
                final Intent intent = new Intent(anchor.getContext(), UsageScreen.class);
                anchor.getContext().startActivity(intent);
                break;
            }
            case R.id.menu_about_btn: {
                final Intent intent = new Intent(anchor.getContext(), AboutScreen.class);
                anchor.getContext().startActivity(intent);
                break;
            }
            case R.id.menu_statistics_btn: {
                final Intent intent = new Intent(anchor.getContext(), StatisticsScreen.class);
                anchor.getContext().startActivity(intent);
                break;
            }
            case R.id.menu_settings_btn: {
                final Intent intent = new Intent(anchor.getContext(), SettingsScreen.class);
                anchor.getContext().startActivity(intent);
                break;
            }
        }

        // Runs after every click, matched or not, so any tap on a registered button closes the
        // menu, after starting a screen when the id matched.
        dismiss();
    }
}
