package com.pririvia.app;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.pririvia.io.network.light.request.MarketVersionResponse;
import com.pririvia.io.storage.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    private Application app;
    private AppPreferences storage;

    @Before
    public void installVersion() {
        app = RuntimeEnvironment.getApplication();
        storage = AppController.getInstance().getStore().getStorage();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.9";
    }

    @Test
    public void newerStoreVersionIsAnnouncedAndCheckedAgainInAnHour() {
        storeReplies("<div class=\"content\" itemprop=\"softwareVersion\"> 2.10  </div>");

        assertEquals("2.10", storage.getAppUpdateAvailable());
        assertNotNull(shadowOf(notifications()).getNotification(3958391));
        assertTrue(storage.getScChUploadDate() - System.currentTimeMillis() <= 60 * 60 * 1000L);
    }

    @Test
    public void sameVersionWaitsUntilElevenTomorrow() {
        storeReplies("<div itemprop=\"softwareVersion\">2.9</div>");

        assertNull(shadowOf(notifications()).getNotification(3958391));
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(storage.getScChUploadDate());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR));
        assertEquals(11, next.get(Calendar.HOUR_OF_DAY));
    }

    private void storeReplies(String page) {
        AppUpdateManager manager = Robolectric.buildService(AppUpdateManager.class).create().get();
        MarketVersionResponse response = new MarketVersionResponse(1);
        response.handleBody(page);
        new MarketVersionCallback(manager).onResponse(response);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
