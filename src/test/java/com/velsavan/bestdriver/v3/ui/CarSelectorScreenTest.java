package com.velsavan.bestdriver.v3.ui;

import android.widget.Button;

import com.kankan.wheel.widget.WheelView;
import com.kankan.wheel.widget.adapters.WheelViewAdapter;
import com.pririvia.app.Host;
import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.app.SharedComponents;
import com.velsavan.bestdriver.v3.model.CarInfo;
import com.velsavan.bestdriver.v3.widget.picker.CsvWheelAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CarSelectorScreenTest {

    @Rule
    public Host host = new Host();

    @Test
    public void walksMakeAndYearModelAndEngineAndSavesTheCar() throws Exception {
        Files.write(new File(host.getRoot(), "cars.json").toPath(), "{\"Ford/2012\":{\"Fusion\":[\"2.5L I4\"],\"Focus\":[\"2.0L I4\",\"1.6L I4\"]}}".getBytes("UTF-8"));
        host.server();
        CarSelectorScreen screen = Robolectric.buildActivity(CarSelectorScreen.class).setup().get();
        Button next = (Button) screen.findViewById(R.id.selector_bar_layout).findViewById(R.id.toolbar_right_button);
        WheelView make = (WheelView) screen.findViewById(R.id.make_picker);
        WheelView year = (WheelView) screen.findViewById(R.id.year_picker);
        WheelView model = (WheelView) screen.findViewById(R.id.model_picker);
        WheelView engine = (WheelView) screen.findViewById(R.id.submodel_picker);

        // makes from the app's list, then a year of that make
        awaitItems(make, "Ford");
        make.setCurrentItem(indexOf(make, "Ford"));
        assertFalse("no year yet", next.isEnabled());
        year.setCurrentItem(indexOf(year, "2012"));
        assertTrue(next.isEnabled());
        next.performClick();

        // the models of a Ford of 2012 come from the cars DB, sorted
        awaitItems(model, "Focus");
        assertEquals("Focus", item(model, 1));
        assertEquals("Fusion", item(model, 2));
        model.setCurrentItem(1);
        next.performClick();

        engine.setCurrentItem(indexOf(engine, "2.0L I4"));
        assertEquals("Done", next.getText().toString());
        next.performClick();

        CarInfo car = SharedComponents.getAppPreferences().getCarInfo();
        assertEquals("Ford Focus 2012", car.toString());
        assertEquals("2.0L I4", car.toJson().getString("engine"));
        assertEquals("My car : Ford Focus 2012", Host.text(screen, R.id.my_car_tv));
    }

    private static void awaitItems(final WheelView wheel, final String item) throws Exception {
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return indexOf(wheel, item) > 0;
            }
        });
    }

    private static int indexOf(WheelView wheel, String item) {
        WheelViewAdapter adapter = ReflectionHelpers.getField(wheel, "viewAdapter");
        for (int i = 0; adapter != null && i < adapter.getItemsCount(); i++) {
            if (item.equals(item(wheel, i))) {
                return i;
            }
        }
        return -1;
    }

    private static String item(WheelView wheel, int index) {
        CsvWheelAdapter adapter = ReflectionHelpers.getField(wheel, "viewAdapter");
        return adapter.getItem(index);
    }
}
