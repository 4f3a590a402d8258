package com.velsavan.bestdriver.v4.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.pririvia.app.AppController;
import com.pririvia.app.Host;
import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.app.SharedComponents;
import com.velsavan.bestdriver.v4.ui.screen.HomeScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class UpdatePromptTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.signedIn();
        // A newer version reported by the update check.
        AppController.getInstance().getStore().getNotifier().notifyEvent("9.9.9", app);
    }

    @Test
    public void newVersionIsPromptedOnceAndUpdateNowOpensTheStore() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(3958391));

        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        Host.idle();

        AlertDialog prompt = updateDialog();
        assertNotNull(prompt);
        assertNull(SharedComponents.getAppPreferences().getAppUpdateAvailable());
        assertNull(shadowOf(notifications).getNotification(3958391));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();

        Intent store = shadowOf(home).getNextStartedActivity();
        while (store != null && !Intent.ACTION_VIEW.equals(store.getAction())) {
            store = shadowOf(home).getNextStartedActivity();
        }
        assertNotNull(store);
        assertEquals(app.getString(R.string.about_rate_url), store.getDataString());
    }

    @Test
    public void theNotificationOpensTheStoreWithoutADialog() {
        Intent fromNotification = new Intent(app, HomeScreen.class).putExtra("extra_up_not_fired", true);
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class, fromNotification).setup().get();
        Host.idle();

        assertNull(updateDialog());
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(app.getString(R.string.about_rate_url), store.getDataString());
    }

    private AlertDialog updateDialog() {
        String title = app.getString(R.string.new_version_notification_title);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }
}
