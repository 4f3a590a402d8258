/*
 * Two-wheel make-and-year picker. The constructor shows a loading dialog and calls fetchList on
 * make_year.csv; bindAdapter then closes the dialog, fills the make wheel from the loaded rows and
 * resets the year wheel. Both wheels share one PickerStateListener, which keeps scrollLock, and
 * one PickerScrollListener, which calls updateText and rebuilds the year list after a make change
 * once scrolling has stopped. updateText enables the year wheel only after a make is chosen, and
 * getValue returns the make and year with placeholders blanked.
 */
package com.velsavan.bestdriver.v3.widget.picker;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.kankan.wheel.widget.WheelView;
import com.kankan.wheel.widget.OnWheelClickedListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VehiclePicker extends BasePicker {
    private CsvWheelAdapter yearAdapter;
    private ProgressDialog progressDialog;
    /**
     * Bit 1 belongs to the make wheel and bit 2 to yearWheel. PickerStateListener sets them in
     * onScrollingStarted and clears them in onScrollingFinished, and selection handling waits until both are clear.
     */
    int scrollLock;
    protected WheelView yearWheel;
    private String selection;
    /**
     * Created by a field initializer, so it exists before the constructor body registers it on
     * yearWheel.
     */
    protected OnWheelClickedListener scrollListener2 = new PickerChangeListener(this);

    public VehiclePicker(WheelView makeWheel, WheelView yearWheel, Button doneButton,
                         TextView initialView, Context context, String defaultText) {
        super(makeWheel, doneButton, initialView, context, defaultText);
        this.yearWheel = yearWheel;
        // Stays disabled until updateText sees the make wheel past index 0.
        this.yearWheel.setEnabled(false);
        this.changeListener = new PickerScrollListener(this);
        this.scrollListener = new PickerStateListener(this);
        // The same listener objects serve both wheels and tell them apart by comparing against
        // wheel.
        makeWheel.addScrollingListener(scrollListener);
        makeWheel.addChangingListener(this.changeListener);
        yearWheel.addChangingListener(this.changeListener);
        yearWheel.addScrollingListener(this.scrollListener);
        yearWheel.addClickingListener(scrollListener2);
        progressDialog = ProgressDialog.show(context, "", "Loading...", true, true);
        fetchList("make_year.csv");
    }

    protected void bindAdapter() {
        // Closes the loading dialog opened in the constructor.
        progressDialog.cancel();
        this.adapter = new MakeAdapter(context);
        setYearList("");
        wheel.setViewAdapter(this.adapter);
    }

    final void setYearList(String year) {
        yearAdapter = new YearAdapter(context, year);
        yearWheel.setViewAdapter(yearAdapter);
        // Index 0 is "--select--", so each make change clears the year choice.
        yearWheel.setCurrentItem(0);
        yearWheel.invalidate();
    }

    public String[] getValue() {
        String make = adapter.getItem(wheel.getCurrentItem());
        // Make "--select--" becomes "" but "--other--" is returned unchanged because it lacks
        // "sele", while either year placeholder contains "--" and becomes "".
        if(make.contains("sele"))
            make = "";
        String year = yearAdapter.getItem(yearWheel.getCurrentItem());
        if(year.contains("--"))
            year = "";
        return new String[]{make, year};
    }

    public void disable() {
        super.disable();
        this.button.setClickable(false);
        // Resets the year to "--select--" without animation before hiding the wheel.
        yearWheel.setCurrentItem(0, false);
        yearWheel.invalidate();
        yearWheel.setVisibility(8);
    }

    public void show() {
        super.show();
        yearWheel.setVisibility(View.VISIBLE);
    }

    /**
     * Index 0 on either wheel wins over "--other--": make "--other--" with year "--select--" gives
     * onClear, and with year "2010" gives onSelect. Otherwise the text is the make, four spaces,
     * then the year.
     */
    protected void updateText() {

        /* if make is not selected don't enable year dropdown */
        if (wheel.getCurrentItem() > 0)
            yearWheel.setEnabled(true);
        else
            yearWheel.setEnabled(false);

         if ((wheel.getCurrentItem() == 0) || (yearWheel.getCurrentItem() == 0)) {
            this.button.setText(defaultText);
            if (callback != null)
                callback.onClear();
        }
        else if (adapter.getItem(wheel.getCurrentItem()).equals("--other--") || yearAdapter.getItem(yearWheel.getCurrentItem()).equals("--other--")) {
            this.button.setText(defaultText);
            if (callback != null )
                callback.onSelect();
        }
        else {
            selection = adapter.getItem(wheel.getCurrentItem()) + "    " + yearAdapter.getItem(yearWheel.getCurrentItem());
            this.button.setText(selection);
            if (callback != null )
                callback.onChange();
        }
     }

    public void enable() {
        super.enable();
        // Like disable, this leaves the year wheel hidden; show is what makes it visible.
        yearWheel.setVisibility(View.GONE);
    }

    private class YearAdapter extends CsvWheelAdapter {
        /**
         * 2014 - 1984 + 3 is 33 slots: "--select--" at 0, 2014 at 1 down to 1984 at 31, and
         * "--other--" at 32.
         */
        private String[] years = new String[2014 - 1984 + 3];

        private YearAdapter(Context context, String make) {
            super(context);
            years[0] = "--select--";
            int i = 1;
            for(int y = 2014; y >= 1984; y--)
                years[i++] = String.valueOf(y);
            years[years.length - 1] = "--other--";
        }

        protected CharSequence getItemText(int index) {
            return years[index];
        }

        public int getItemsCount() {
            return years.length;
        }
    }

    private class MakeAdapter extends CsvWheelAdapter {
        private String[] makes;

        private MakeAdapter(Context context) {
            super(context);
            List<String> list = new ArrayList<String>();
            list.add("--select--");
            // Every value of every loaded row is added once, in first-seen order: rows {A, B} and
            // {A, C} give "--select--", A, B, C, "--other--".
            Iterator iterator = VehiclePicker.this.items.iterator();
            while(iterator.hasNext()) {
                for(String name : (String[])iterator.next()) {
                    if(!list.contains(name))
                        list.add(name);
                }
            }
            list.add("--other--");
            makes = list.toArray(new String[list.size()]);
        }

        protected CharSequence getItemText(int index) {
            return makes[index];
        }

        public int getItemsCount() {
            return makes.length;
        }
    }

}
