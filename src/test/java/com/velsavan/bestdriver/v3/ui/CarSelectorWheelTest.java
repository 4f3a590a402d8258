package com.velsavan.bestdriver.v3.ui;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;

import com.kankan.wheel.widget.WheelView;
import com.pririvia.app.Host;
import com.velsavan.bestdriver.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Executor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The make & year wheels of the car picker, worked by touch.
 */
@RunWith(RobolectricTestRunner.class)
public class CarSelectorWheelTest {

    @Test
    public void draggingAMakeAndTappingAYearSelectsTheCar() {
        // the make list is read from the assets on the spot
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        CarSelectorScreen screen = Robolectric.buildActivity(CarSelectorScreen.class).setup().get();
        Host.idle();
        WheelView make = (WheelView) screen.findViewById(R.id.make_picker);
        WheelView year = (WheelView) screen.findViewById(R.id.year_picker);

        // up by one row: the first make of make_year.csv comes to the centre
        touch(make, 0, -1);
        // the row under the centre: the latest year
        touch(year, 1, 1);

        assertEquals(1, make.getCurrentItem());
        assertEquals(1, year.getCurrentItem());
        assertArrayEquals(new String[]{"Acura", "2014"}, screen.makeSelector.getValue());
        assertEquals("Acura    2014", ((Button) screen.findViewById(R.id.make_button)).getText().toString());
    }

    /**
     * Touches the wheel at the given row from its centre and lifts the finger the given rows
     * further. The wheel shows five rows.
     */
    static void touch(WheelView wheel, int fromRow, int toRow) {
        float row = wheel.getHeight() / 5f;
        float x = wheel.getWidth() / 2f;
        float from = wheel.getHeight() / 2f + fromRow * row;
        float to = wheel.getHeight() / 2f + toRow * row;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        if (to != from) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, to, 0));
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, to, 0));
        Host.idle();
    }
}
