package com.velsavan.bestdriver.v4.ui.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.pririvia.app.Host;
import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.app.SharedComponents;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static com.pririvia.app.Host.await;
import static com.pririvia.app.Host.awaitStart;
import static com.pririvia.app.Host.SERVED;
import static com.pririvia.app.Host.idle;
import static com.pririvia.app.Host.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SignInTest {

    private static final String PHONE = "5551234567";

    @Rule
    public Host host = new Host();

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.mountStorage();
        host.server();
    }

    @Test
    public void theLoginScreenSignsInWithThePhoneAndTheCodeTheServerTexted() throws Exception {
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
        withText(login, app.getString(R.string.sign_in)).performClick();
        SignInScreen signIn = awaitStart(login, SignInScreen.class, SERVED);

        type(signIn, R.id.sign_number, PHONE);
        signIn.findViewById(R.id.singnin_text_me).performClick();
        AlertDialog sent = awaitAlert("A code was sent to " + PHONE);
        sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        type(signIn, R.id.sign_code, textedCode());
        withText(signIn, app.getString(R.string.sign_in)).performClick();
        await(finishing(signIn), SERVED);

        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertEquals("drv-" + PHONE, SharedComponents.getAppPreferences().getDriveGuid());
        assertTrue(SharedComponents.getAppPreferences().getLoginTime() != 0);
        shadowOf(login).receiveResult(new Intent(login, SignInScreen.class), Activity.RESULT_OK, null);
        awaitStart(login, PolicyWizardScreen.class, SERVED);
        assertTrue(login.isFinishing());
    }

    @Test
    public void aBadPhoneOrCodeIsRejectedWithTheScreensDialog() throws Exception {
        SignInScreen signIn = Robolectric.buildActivity(SignInScreen.class).setup().get();
        for (String phone : new String[]{"555123456", "55512abcde", ""}) {
            type(signIn, R.id.sign_number, phone);
            type(signIn, R.id.sign_code, "1234");
            withText(signIn, app.getString(R.string.sign_in)).performClick();
            AlertDialog rejected = awaitAlert("The number you've entered is not correct US phone number");
            assertEquals("Invalid phone number", title(rejected));
            rejected.dismiss();
        }
        type(signIn, R.id.sign_number, PHONE);
        type(signIn, R.id.sign_code, "123");
        withText(signIn, app.getString(R.string.sign_in)).performClick();
        AlertDialog rejected = awaitAlert("The activation code should be 4 digits long");
        assertEquals("Invalid activation code", title(rejected));
        rejected.dismiss();
        assertFalse(new File(host.getRoot(), "records/lego_login.jsonl").exists());

        // A well formed pair the server never issued comes back with the server's reason.
        type(signIn, R.id.sign_code, "0000");
        withText(signIn, app.getString(R.string.sign_in)).performClick();
        assertEquals("Login Error", title(awaitAlert("Wrong phone number or code")));
        assertFalse(signIn.isFinishing());
    }

    @Test
    public void needHelpSendsAContactRequestForTheTypedNumber() throws Exception {
        SignInScreen signIn = Robolectric.buildActivity(SignInScreen.class).setup().get();
        type(signIn, R.id.sign_number, PHONE);
        signIn.findViewById(R.id.singnin_need_help).performClick();
        ContactMeScreen contact = awaitStart(signIn, ContactMeScreen.class, SERVED);
        assertEquals(PHONE, ((TextView) contact.findViewById(R.id.contact_me_number)).getText().toString());

        withText(contact, app.getString(R.string.send)).performClick();
        awaitAlert("Please enter your name").dismiss();
        type(contact, R.id.contact_me_name, "Dana Roe");
        type(contact, R.id.contact_me_data, "The code never came");
        withText(contact, app.getString(R.string.send)).performClick();

        AlertDialog done = awaitAlert(app.getString(R.string.sign_in_contact_me_ok_text));
        String request = new String(Files.readAllBytes(new File(host.getRoot(), "records/contactme.jsonl").toPath()), "UTF-8");
        assertTrue(request.contains(PHONE) && request.contains("The code never came"));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(contact.isFinishing());
    }

    private String textedCode() throws Exception {
        JSONObject clients = new JSONObject(new String(Files.readAllBytes(new File(host.getRoot(), "clients.json").toPath()), "UTF-8"));
        return clients.getJSONObject("phones").getString(PHONE);
    }

    private static AlertDialog awaitAlert(final String message) throws Exception {
        final AlertDialog[] found = new AlertDialog[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                found[0] = ShadowAlertDialog.getLatestAlertDialog();
                return found[0] != null && found[0].isShowing() && message.equals(message(found[0]));
            }
        }, SERVED);
        return found[0];
    }

    private static Callable<Boolean> finishing(final Activity activity) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        };
    }

    private static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    private static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
