package com.velsavan.bestdriver.app;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.pririvia.app.AppController;
import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.v3.ui.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TripNotifierTest {

    @Test
    public void recordingNotificationStaysAndOpensTheSplash() {
        Application app = RuntimeEnvironment.getApplication();
        Notification notification = AppController.getInstance().getStore().getNotifier().buildNotification(app);

        assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getText(R.string.app_settings).toString(), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue((notification.flags & Notification.FLAG_NO_CLEAR) != 0);
        Intent target = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashScreen.class.getName(), target.getComponent().getClassName());
    }
}
