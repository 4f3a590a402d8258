/*
 * ImageButton whose picture follows a BaseTripData.UserRole: setRole builds a StateListDrawable
 * holding a pressed image and a default image for that role and installs it. The constructor
 * starts every button as driver, so an image is present from inflation on.
 */
package com.velsavan.bestdriver.v3.widget;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.pririvia.v3.model.BaseTripData;
import com.velsavan.bestdriver.R;

public class RoleButton extends ImageButton {
    private BaseTripData.UserRole role;

    public RoleButton(Context context) {
        this(context, null);
    }

    public RoleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setRole(BaseTripData.UserRole.driver);
    }

    public void setRole(BaseTripData.UserRole role) {
        this.role = role;
        // A fresh drawable is built on each call, so changing role replaces the whole image rather
        // than editing it.
        StateListDrawable states = new StateListDrawable();
        // A null role makes this enum switch throw NullPointerException; a constant with no case
        // leaves the state list empty.
        switch(this.role) {
            case driver:
                // The pressed entry must come first: StateListDrawable picks the first matching
                // state set, and the empty set matches every state.
                states.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.driver_on));
                states.addState(new int[0], getResources().getDrawable(R.drawable.driver_off));
                break;

            case train:
                states.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.train_on));
                states.addState(new int[0], getResources().getDrawable(R.drawable.train_off));
                break;

            case taxi:
                states.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.taxi_on));
                states.addState(new int[0], getResources().getDrawable(R.drawable.taxi_off));
                break;

            case bus:
                states.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.bus_on));
                states.addState(new int[0], getResources().getDrawable(R.drawable.bus_off));
                break;

            case boat:
                states.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.boat_on));
                states.addState(new int[0], getResources().getDrawable(R.drawable.boat_off));
                break;

            case airplain:
                states.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.airplane_on));
                states.addState(new int[0], getResources().getDrawable(R.drawable.airplane_off));
                break;

            // Both roles share the other_vehicle images.
            case other_vehicle:
            case passenger:
                states.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.other_vehicle_on));
                states.addState(new int[0], getResources().getDrawable(R.drawable.other_vehicle_off));
                break;
        }
        this.setImageDrawable(states);
    }
}
