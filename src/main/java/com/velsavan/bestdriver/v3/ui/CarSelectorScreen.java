/*
 * Runs a three-stage car selection: make and year, then model, then engine, each in its own
 * picker. The step field, from 0 to 3, drives refreshStep, which enables or disables the pickers.
 * Before showing a picker, it fills it with values derived from the previous picker's choice:
 * models from the make and year, engines from the model map. Step 3 saves a CarInfo to app
 * preferences and shows it in a label. Step changes go through stepForward, stepBack and setStep,
 * each of which ends in refreshStep.
 */
package com.velsavan.bestdriver.v3.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.app.SharedComponents;
import com.velsavan.bestdriver.v3.model.CarInfo;
import com.velsavan.bestdriver.v3.widget.picker.BasePicker;
import com.velsavan.bestdriver.v3.widget.picker.MapPicker;
import com.velsavan.bestdriver.v3.widget.picker.SelectPicker;
import com.velsavan.bestdriver.v3.widget.picker.VehiclePicker;
import com.kankan.wheel.widget.WheelView;

/*
 * UI screen used for car selection.
 */
public class CarSelectorScreen extends Activity {

    Button nextButton;
    /**
     * refreshStep handles only 0..3. Any other value leaves the screen as it is.
     */
    int step;
    BasePicker makeSelector;
    private BasePicker modelSelector;
    private BasePicker engineSelector;
    private TextView myCarText;
    private TextView takeDriveText;
    private Button prevButton;
    /**
     * These listeners are built during field initialization, each holding this activity.
     */
    private BasePicker.PickerCallback selectionListener = new CarSelectionListener(this);
    private View.OnClickListener clickListener = new ButtonClickListener(this);
    private com.kankan.wheel.widget.OnWheelChangedListener wheelListener = new WheelChangeListener(this);

    private void setTopBarTitle(String title) {
        View topBar = findViewById(R.id.selector_top_bar);
        TextView titleText = (TextView) topBar.findViewById(R.id.top_bar_title);
        titleText.setText(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.car_selection_screen);
        prevButton = (Button) findViewById(R.id.selector_bar_layout).findViewById(R.id.toolbar_left_button);
        nextButton = (Button) findViewById(R.id.selector_bar_layout).findViewById(R.id.toolbar_right_button);
        findViewById(R.id.selector_bar_layout).findViewById(R.id.top_bar_title).setVisibility(View.INVISIBLE);
        WheelView makePicker = (WheelView) findViewById(R.id.make_picker);
        WheelView yearPicker = (WheelView) findViewById(R.id.year_picker);
        Button makeButton = (Button) findViewById(R.id.make_button);
        TextView makeText = (TextView) findViewById(R.id.checkbox_text_make);
        makeSelector =
                new VehiclePicker(makePicker, yearPicker, makeButton, makeText, this, "Select make & year");
        Button modelButton = (Button) findViewById(R.id.model_button);
        WheelView modelPicker = (WheelView) findViewById(R.id.model_picker);
        TextView modelText = (TextView) findViewById(R.id.checkbox_text_model);
        modelSelector = new MapPicker(modelPicker, modelButton, modelText, this, "Select car model");
        WheelView enginePicker = (WheelView) findViewById(R.id.submodel_picker);
        TextView engineText = (TextView) findViewById(R.id.checkbox_text_submodel);
        Button subModelBtn = (Button) findViewById(R.id.submodel_button);
        engineSelector = new SelectPicker(enginePicker, subModelBtn, engineText, this, "Select engine");
        makeSelector.setCallback(selectionListener);
        modelSelector.setCallback(selectionListener);
        engineSelector.setCallback(selectionListener);
        myCarText = (TextView) findViewById(R.id.my_car_tv);
        takeDriveText = (TextView) findViewById(R.id.take_drive_tv);
        // This initial picker state matches case 0 of refreshStep, which onStart applies again.
        makeSelector.show();
        modelSelector.disable();
        engineSelector.disable();
        TextView topBarTitle = (TextView) findViewById(R.id.selector_top_bar).findViewById(R.id.top_bar_title);
        topBarTitle.setTextColor(getResources().getColor(R.color.gold_title_text_color));
        setTopBarTitle("My car");
        findViewById(R.id.selector_top_bar).findViewById(R.id.toolbar_left_button).setVisibility(View.INVISIBLE);
        findViewById(R.id.selector_top_bar).findViewById(R.id.toolbar_right_button).setVisibility(View.INVISIBLE);

        makeButton.setOnClickListener(clickListener);
        modelButton.setOnClickListener(clickListener);
        subModelBtn.setOnClickListener(clickListener);
        nextButton.setText("Next");
        nextButton.setOnClickListener(new NextButtonListener(this));
        prevButton.setText("Prev");
        prevButton.setOnClickListener(new PrevButtonListener(this));
        // onStart runs after this and on every return to the foreground, re-applying the current
        // step. At step 3, that saves the car again.
        step = 0;
    }

    @Override
    protected void onStart() {
        super.onStart();
        refreshStep();
    }

    final void stepBack() {
        // Steps never go below 0. stepForward and setStep have no upper bound.
        if (step > 0) {
            step--;
            refreshStep();
        }
    }

    final void stepForward() {
        step++;
        refreshStep();
    }

    void setStep(int st) {
        step = st;
        refreshStep();
    }

    private void refreshStep() {
        switch (step) {
            case 0:
                prevButton.setVisibility(View.INVISIBLE);
                modelSelector.disable();
                engineSelector.disable();
                makeSelector.show();
                findViewById(R.id.selector_bar_layout).setVisibility(View.VISIBLE);
                break;
            case 1:
                makeSelector.enable();
                engineSelector.disable();
                // The model list is rebuilt from the current make and year values each time step 1
                // is entered, so it follows a changed make.
                modelSelector.setValues(makeSelector.getValue());
                modelSelector.show();
                prevButton.setVisibility(View.VISIBLE);
                findViewById(R.id.selector_bar_layout).setVisibility(View.VISIBLE);
                break;
            case 2:
                makeSelector.enable();
                modelSelector.enable();
                // The cast relies on modelSelector being the MapPicker built in onCreate.
                engineSelector.setValues(((MapPicker) modelSelector).getModels());
                engineSelector.show();
                prevButton.setVisibility(View.VISIBLE);
                findViewById(R.id.selector_bar_layout).setVisibility(View.VISIBLE);
                break;
            case 3:
                makeSelector.enable();
                modelSelector.enable();
                engineSelector.enable();
                // The navigation bar is hidden at the final step. saveCar runs before
                // showMyCarLabel because the label reads back the car info that was just saved.
                findViewById(R.id.selector_bar_layout).setVisibility(View.INVISIBLE);
                this.saveCar();
                this.showMyCarLabel();
                break;
        }

    }

    final void showMyCarLabel() {
        takeDriveText.setVisibility(View.VISIBLE);
        myCarText.setVisibility(View.VISIBLE);
        String text =
                "My car : " + SharedComponents.getAppPreferences().getCarInfo();
        myCarText.setText(text);
    }

    final void saveCar() {
        // Element 0 of the make picker's value is the make, with every "--" removed (for example
        // "--X" becomes "X"), and element 1 is the year. That array needs at least two entries,
        // and the others at least one.
        String make = makeSelector.getValue()[0].replaceAll("--", "");
        String yearInfo = makeSelector.getValue()[1];
        CarInfo car = new CarInfo(make, yearInfo, modelSelector.getValue()[0],
                engineSelector.getValue()[0]);
        SharedComponents.getAppPreferences().saveCarInfo(car);
    }

    /**
     * Has the public single-View signature used by layout onClick attributes, and simply closes
     * the screen.
     */
    public void onStartBtnClick(View v) {
        finish();
    }
}
