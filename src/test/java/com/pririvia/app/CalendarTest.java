package com.pririvia.app;

import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;
import com.pririvia.co.de.engine.GManipulator;
import com.pririvia.location.geo.GWrapper;
import com.pririvia.io.storage.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CalendarTest.CaliforniaGeocoder.class)
public class CalendarTest {

    /**
     * Every location is in California.
     */
    @Implements(Geocoder.class)
    public static class CaliforniaGeocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setCountryCode("US");
            address.setAdminArea("California");
            return Collections.singletonList(address);
        }
    }

    @Test
    public void todaysPlacesOfTheRegionBecomeGeofencesAndAreRecorded() {
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences storage = AppController.getInstance().getStore().getStorage();
        storage.setConfigId(5);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        storage.setCalendarJson("{\"entries\":["
                + "{\"region\":\"usca\",\"day\":" + today + ",\"location_num\":17,\"lat\":37.5,\"lon\":-122.2},"
                + "{\"region\":\"usca\",\"day\":" + (today % 7 + 1) + ",\"location_num\":18,\"lat\":37.6,\"lon\":-122.3},"
                + "{\"region\":\"usny\",\"day\":" + today + ",\"location_num\":19,\"lat\":40.7,\"lon\":-74.0}]}");
        storage.setCalendarFetchTime(System.currentTimeMillis());

        shadowOf(app).clearStartedServices();
        Intent update = new Intent(app, CalendarManager.class).setAction("com.pririvia.app.Ca.UP_LO")
                .putExtra("cal_bu_loc", new LatLng(37.5, -122.2));
        Robolectric.buildService(CalendarManager.class, update).create().startCommand(0, 1);

        Intent register = shadowOf(app).getNextStartedService();
        assertEquals(GManipulator.class.getName(), register.getComponent().getClassName());
        assertEquals("com.pririvia.core.dt.GM.REG_FL_GEOS", register.getAction());
        assertEquals("usca", register.getStringExtra("lo_co"));
        ArrayList<GWrapper> geofences = register.getParcelableArrayListExtra("com.pririvia.core.dt.GM.FL_GE_REG_K");
        assertEquals(1, geofences.size());
        assertEquals("17big", geofences.get(0).getId());

        // GManipulator reports the registration back.
        Intent added = new Intent(app, CalendarManager.class).setAction("com.pririvia.app.Ca.GE_AD")
                .putExtra("g_op_st", true).putExtra("lo_co", "usca")
                .putParcelableArrayListExtra("com.pririvia.core.dt.GM.FL_GE_REG_K", geofences);
        Robolectric.buildService(CalendarManager.class, added).create().startCommand(0, 2);
        assertEquals("17big", storage.getSafeFileGenName());
        assertEquals("usca", storage.getRegionCode());
    }
}
