package com.pririvia.co.de.eng.periodic;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.pririvia.app.AppController;
import com.pririvia.app.SessionState;
import com.pririvia.co.DeviceUtils;
import com.pririvia.co.de.engine.EngineEventsReceiver;
import com.pririvia.co.de.engine.GManipulator;
import com.pririvia.io.storage.AppPreferences;
import com.pririvia.location.geo.GWrapper;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

    Application app;
    AppPreferences storage;
    LocationManager locationManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        storage = AppController.getInstance().getStore().getStorage();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // the session is a process singleton: no speed check or trip of an earlier test holds it
        SessionState.getInstance().resume();
        SessionState.getInstance().stopTracking();
        idle();
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        // the local broadcast manager would outlive this test's application
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @Test
    public void cyclePollsLocationAndRearmsGeofencesAroundIt() {
        // fences left 50 km away
        storage.saveGWrapper(new GWrapper("0end", LON + 0.5, LAT + 0.5, 300, -1, 3));

        PeriodicPolicyHolder.dispatch(2);
        idle();
        runService(PolicyExecutorService.class, startedService(PolicyExecutorService.class));
        feedNetwork(LAT, LON);

        Intent rearm = startedService(GManipulator.class);
        assertNotNull("a fix far from every fence moves the fences", rearm);
        assertEquals(2, rearm.getIntExtra("com.pririvia.core.dt.GM.EXTRA_TYPE_KEY", -1));
        runService(GManipulator.class, rearm);

        boolean around = false;
        for (GWrapper wrapper : storage.getGWrappers()) {
            if (wrapper.getId().contains("cur") && DeviceUtils.distanceMiles(wrapper.getPoint(), new LatLng(LAT, LON)) < 1000) {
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
        runService(PolicyExecutorService.class, startedService(PolicyExecutorService.class));
        feedNetwork(LAT + 0.001, LON);

        assertNull(startedService(GManipulator.class));
        assertNotNull(alarm("com.pririvia.dt.LaunchService"));
    }

    @Test
    public void bootRearmsPollAndScheduledOperationAlarms() {
        storage.setPollAlarmTime(System.currentTimeMillis() + 10 * 60 * 1000);
        storage.setSchedOpTimes(new ArrayList<Long>(Arrays.asList(System.currentTimeMillis() + 60 * 60 * 1000)));

        new EngineEventsReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent boot = startedService(SchedOperationsService.class);
        assertNotNull(boot);
        assertEquals("do_boot", boot.getAction());
        Robolectric.buildIntentService(SchedOperationsService.class, boot).create().handleIntent();

        assertNotNull("the pending poll is armed again", alarm("com.pririvia.dt.LaunchService"));
        assertNotNull("the backup alarm too", alarm("com.pririvia.dt.LaunchService2"));
        assertNotNull("the stored operation is armed again", alarm("do_operation"));
        assertNotNull("the boot re-registers the geofences", startedService(GManipulator.class));
    }

    @Test
    public void launchAlarmFromAnotherPackageIsIgnored() {
        Intent launch = new Intent("com.pririvia.dt.LaunchService").putExtra("ex_p_name", "other.package");
        new EngineEventsReceiver().onReceive(app, launch);
        idle();

        assertNull(startedService(PolicyExecutorService.class));
        assertNull(alarm("com.pririvia.dt.LaunchService"));
    }

    ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    void feedNetwork(double lat, double lon) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(20f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent startedService(Class<?> type) {
        List<Intent> started = shadowOf(app).getAllStartedServices();
        for (int i = started.size() - 1; i >= 0; i--) {
            Intent intent = started.get(i);
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    static <T extends Service> T runService(Class<T> type, Intent intent) {
        T service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        idle();
        return service;
    }
}
