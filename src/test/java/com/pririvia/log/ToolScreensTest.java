package com.pririvia.log;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.pririvia.Resources;
import com.pririvia.app.AppController;
import com.pririvia.app.Host;
import com.pririvia.co.de.engine.GManipulator;
import com.pririvia.co.re.log.DebugLogger;
import com.pririvia.io.storage.AppPreferences;
import com.pririvia.location.geo.GWrapper;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.pririvia.app.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The debug tool screens, with the application started.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolScreensTest {

    @Rule
    public Host host = new Host();

    Application app;
    AppPreferences storage;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        storage = AppController.getInstance().getStore().getStorage();
        idle();
        shadowOf(app).clearStartedServices();
    }

    @Test
    public void toolsScreenShowsEngineDebugLog() {
        ToolsScreen screen = Robolectric.buildActivity(ToolsScreen.class).setup().get();
        idle();

        new DebugLogger().log("gps", "fix accepted");
        idle();

        TextView logs = (TextView) screen.findViewById(Resources.IdRes.logs_tools);
        assertTrue(logs.getText().toString().contains("gps fix accepted"));
    }

    @Test
    public void toolMapScreenShowsStoredRegionsAndAppliesTheChosenMode() {
        // the fences a trip end leaves, in the default two-circle mode
        Bundle extras = new Bundle();
        extras.putParcelable("com.pririvia.core.dt.GM.EXTRA_LO_KEY", new LatLng(32.0853, 34.7818));
        extras.putInt("com.pririvia.core.dt.GM.EXTRA_TYPE_KEY", 1);
        GManipulator.startAction("com.pririvia.core.dt.GM.UP_BY_T", extras, app);
        runGManipulator();
        int stored = storage.getGWrappers().size();
        assertTrue(stored > 0);

        ToolMapScreen screen = Robolectric.buildActivity(ToolMapScreen.class).setup().get();
        idle();
        assertEquals(stored, ((List<?>) ReflectionHelpers.getField(screen, "circles")).size());

        Spinner modes = (Spinner) screen.findViewById(Resources.IdRes.regions_list);
        modes.setSelection(2);
        idle();
        screen.findViewById(Resources.IdRes.tool_apply_region_button).performClick();
        idle();

        assertEquals("circular mode is stored", 2, storage.getTopIndex());
        runGManipulator();
        // circular mode: one fence per radius, r, 2r and 3r
        GWrapper outer = null;
        for (GWrapper wrapper : storage.getGWrappers()) {
            if (wrapper.getId().equals("2end")) {
                outer = wrapper;
            }
        }
        assertNotNull("the fences are rebuilt in the chosen mode", outer);
        assertEquals(3 * storage.getTopRange(), outer.getRadius(), 0.1f);

        shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
        assertEquals(storage.getGWrappers().size(), ((List<?>) ReflectionHelpers.getField(screen, "circles")).size());
    }

    void runGManipulator() {
        Intent intent = Host.started(GManipulator.class);
        assertNotNull(intent);
        shadowOf(app).clearStartedServices();
        host.run(GManipulator.class, intent);
    }
}
