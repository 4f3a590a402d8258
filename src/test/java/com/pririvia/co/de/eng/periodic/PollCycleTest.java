package com.pririvia.co.de.eng.periodic;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.pririvia.app.AppController;
import com.pririvia.app.Host;
import com.pririvia.app.SessionState;
import com.pririvia.co.DeviceUtils;
import com.pririvia.co.de.engine.EngineEventsReceiver;
import com.pririvia.co.de.engine.GManipulator;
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

import java.util.ArrayList;
import java.util.Arrays;

import static com.pririvia.app.Host.alarm;
import static com.pririvia.app.Host.fix;
import static com.pririvia.app.Host.idle;
import static com.pririvia.app.Host.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The periodic policy cycle and the boot receiver, with the application started.
 */
@RunWith(RobolectricTestRunner.class)
public class PollCycleTest {

    static final double LAT = 32.0853;
    static final double LON = 34.7818;

    @Rule
    public Host host = new Host();

    Application app;
    AppPreferences storage;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        storage = AppController.getInstance().getStore().getStorage();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // the session is a process singleton: no speed check or trip of an earlier test holds it
        SessionState.getInstance().resume();
        SessionState.getInstance().stopTracking();
        idle();
        shadowOf(app).clearStartedServices();
    }

    @Test
    public void cyclePollsLocationAndRearmsGeofencesAroundIt() {
        // fences left 50 km away
        storage.saveGWrapper(new GWrapper("0end", LON + 0.5, LAT + 0.5, 300, -1, 3));

        PeriodicPolicyHolder.dispatch(2);
        idle();
        host.run(PolicyExecutorService.class, started(PolicyExecutorService.class));
        fix(LocationManager.NETWORK_PROVIDER, LAT, LON, -1, 20f, System.currentTimeMillis());

        Intent rearm = started(GManipulator.class);
        assertNotNull("a fix far from every fence moves the fences", rearm);
        assertEquals(2, rearm.getIntExtra("com.pririvia.core.dt.GM.EXTRA_TYPE_KEY", -1));
        host.run(GManipulator.class, rearm);

        boolean around = false;
        for (GWrapper wrapper : storage.getGWrappers()) {
            if (wrapper.getId().contains("cur") && DeviceUtils.distanceMeters(wrapper.getPoint(), new LatLng(LAT, LON)) < 1000) {
                around = true;
            }
        }
        assertTrue("current-location fences are stored around the fix", around);
        assertNotNull("the next poll is armed", alarm("com.pririvia.dt.LaunchService"));
    }

    @Test
    public void fixNearTheFencesLeavesThemAlone() {
        storage.saveGWrapper(new GWrapper("0end", LON, LAT, 300, -1, 3));

        PeriodicPolicyHolder.dispatch(2);
        idle();
        host.run(PolicyExecutorService.class, started(PolicyExecutorService.class));
        fix(LocationManager.NETWORK_PROVIDER, LAT + 0.001, LON, -1, 20f, System.currentTimeMillis());

        assertNull(started(GManipulator.class));
        assertNotNull(alarm("com.pririvia.dt.LaunchService"));
    }

    @Test
    public void bootRearmsPollAndScheduledOperationAlarms() {
        storage.setPollAlarmTime(System.currentTimeMillis() + 10 * 60 * 1000);
        storage.setSchedOpTimes(new ArrayList<Long>(Arrays.asList(System.currentTimeMillis() + 60 * 60 * 1000)));

        new EngineEventsReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent boot = started(SchedOperationsService.class);
        assertNotNull(boot);
        assertEquals("do_boot", boot.getAction());
        Robolectric.buildIntentService(SchedOperationsService.class, boot).create().handleIntent();

        assertNotNull("the pending poll is armed again", alarm("com.pririvia.dt.LaunchService"));
        assertNotNull("the backup alarm too", alarm("com.pririvia.dt.LaunchService2"));
        assertNotNull("the stored operation is armed again", alarm("do_operation"));
        assertNotNull("the boot re-registers the geofences", started(GManipulator.class));
    }

    @Test
    public void launchAlarmFromAnotherPackageIsIgnored() {
        Intent launch = new Intent("com.pririvia.dt.LaunchService").putExtra("ex_p_name", "other.package");
        new EngineEventsReceiver().onReceive(app, launch);
        idle();

        assertNull(started(PolicyExecutorService.class));
        assertNull(alarm("com.pririvia.dt.LaunchService"));
    }
}
