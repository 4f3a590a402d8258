package com.velsavan.bestdriver.v3.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.pririvia.app.DeviceUtils;
import com.pririvia.app.Host;
import com.pririvia.app.RegistratorService;
import com.pririvia.io.network.light.SenderService;
import com.velsavan.bestdriver.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackScreenTest {

    @Rule
    public Host host = new Host();

    @Test
    public void sendStaysOffWhileTheTextIsEmptyAndSendsTheTextToTheServer() throws Exception {
        host.server();
        // the install registers at the start, as SplashScreen has it do
        Context app = RuntimeEnvironment.getApplication();
        app.startService(new Intent(app, RegistratorService.class).setAction("com.S.app.R.perform_reg"));
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return DeviceUtils.isClientIdSet();
            }
        }, Host.SERVED);

        FeedbackScreen screen = Robolectric.buildActivity(FeedbackScreen.class).setup().get();
        Button send = (Button) screen.findViewById(R.id.toolbar_right_button);
        EditText text = (EditText) screen.findViewById(R.id.feedback_text);
        assertFalse(send.isEnabled());
        text.setText("Nice");
        assertTrue(send.isEnabled());
        text.setText("");
        assertFalse(send.isEnabled());

        text.setText("The summary of my drive to work was right on");
        send.performClick();
        Host.idle();
        AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Thank you for your feedback!", shadowOf(thanks).getMessage().toString());

        final File record = new File(host.getRoot(), "records/feedback.jsonl");
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return record.exists();
            }
        }, SenderService.class);
        String sent = new String(Files.readAllBytes(record.toPath()), "UTF-8");
        assertTrue(sent, sent.contains("\"message\":\"The summary of my drive to work was right on\""));

        thanks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(screen.isFinishing());
    }
}
