package com.velsavan.bestdriver.v4.ui.screen;

import android.app.Application;
import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.pririvia.app.Host;
import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.app.SharedComponents;
import com.velsavan.bestdriver.io.cache.AppStorage;
import com.velsavan.bestdriver.v3.ui.FacebookLoginScreen;
import com.velsavan.bestdriver.v3.ui.SplashScreen;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static com.pririvia.app.Host.await;
import static com.pririvia.app.Host.awaitStart;
import static com.pririvia.app.Host.SERVED;
import static com.pririvia.app.Host.idle;
import static com.pririvia.app.Host.text;
import static com.pririvia.app.Host.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class EntryFlowTest {

    /** A 1x1 PNG, the profile picture that the local server hands out. */
    private static final String PICTURE = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    @Rule
    public Host host = new Host();

    private Application app;
    private AppStorage storage;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.mountStorage();
        storage = SharedComponents.getAppPreferences();
        AccessToken.setCurrentAccessToken(null);
        host.server();
        Files.write(new File(host.getRoot(), "files/100.png").toPath(), Base64.decode(PICTURE, Base64.DEFAULT));
        String data = "{\"me\":{\"id\":\"100\",\"first_name\":\"Dana\",\"last_name\":\"Roe\",\"email\":\"dana@example.com\","
                + "\"picture\":{\"data\":{\"url\":\"http://127.0.0.1:8080/files/100.png\"}}},\"friends\":[]}";
        Files.write(new File(app.getFilesDir(), FacebookSdk.DATA_FILE).toPath(), data.getBytes("UTF-8"));
    }

    @Test
    public void aFreshInstallSignsInWithFacebookAndPassesTheWizardToHome() throws Exception {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        FacebookLoginScreen login = awaitStart(splash, FacebookLoginScreen.class, SERVED);
        login.findViewById(R.id.auth_button).performClick();
        idle();
        PolicyWizardScreen wizard = awaitStart(login, PolicyWizardScreen.class, SERVED);
        assertTrue(storage.getUserId() != 0);
        assertTrue(storage.getLoginTime() != 0);

        WebView page = (WebView) wizard.findViewById(R.id.policy_wizard_web);
        assertEquals(app.getString(R.string.policy_wizard_terms_title), text(wizard, R.id.policy_wizard_top_text));
        assertEquals(SharedComponents.getConfigWrapper().getTermsOfUseUrl(), shadowOf(page).getLastLoadedUrl());
        withText(wizard, app.getString(R.string.next)).performClick();
        assertEquals(app.getString(R.string.policy_wizard_policy_title), text(wizard, R.id.policy_wizard_top_text));
        assertEquals(SharedComponents.getConfigWrapper().getPrivacyPolicyUrl(), shadowOf(page).getLastLoadedUrl());
        withText(wizard, app.getString(R.string.next)).performClick();

        HomeScreen home = awaitStart(wizard, HomeScreen.class, SERVED);
        assertFalse(home.isFinishing());
        assertTrue(storage.isWizDone());
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new File(storage.resolvePath("me.png")).isFile() && "100".equals(storage.getFbUserId());
            }
        }, SERVED);
        String registration = new String(Files.readAllBytes(new File(host.getRoot(), "records/facebook.jsonl").toPath()), "UTF-8");
        assertTrue(registration.contains("\"id\":\"100\"") && registration.contains("dana@example.com"));
    }

    @Test
    public void skipGoesOnToTheWizardWithoutAFacebookLogin() throws Exception {
        Intent intent = new Intent(app, FacebookLoginScreen.class).putExtra("extra_just_login", true);
        FacebookLoginScreen login = Robolectric.buildActivity(FacebookLoginScreen.class, intent).setup().get();
        login.findViewById(R.id.skip_button).performClick();

        awaitStart(login, PolicyWizardScreen.class, SERVED);
        assertTrue(login.isFinishing());
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(storage.getFbUserDataJson());
        assertTrue(storage.getLoginTime() != 0);
    }

    @Test
    public void aRegisteredUsersFacebookLoginRegistersTheProfileWithTheServer() throws Exception {
        // Registered: the user id and the client (config) id that the registration stores.
        storage.setUserId(7);
        storage.setConfigId(1);
        Intent intent = new Intent(app, FacebookLoginScreen.class).putExtra("select_driver_mode", true).putExtra("driver_index", "left");
        FacebookLoginScreen login = Robolectric.buildActivity(FacebookLoginScreen.class, intent).setup().get();
        login.findViewById(R.id.auth_button).performClick();
        idle();
        awaitStart(login, FbFriendSelectionScreen.class, SERVED);

        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "100".equals(storage.getFbUserId());
            }
        }, SERVED);
        assertEquals(1, storage.getUserId());
        assertNull(storage.getFbUserDataJson());
    }
}
