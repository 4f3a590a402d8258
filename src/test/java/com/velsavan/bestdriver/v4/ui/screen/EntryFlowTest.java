package com.velsavan.bestdriver.v4.ui.screen;

import android.app.Application;
import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.v4.ScreenHost;
import com.velsavan.bestdriver.app.SharedComponents;
import com.velsavan.bestdriver.io.cache.AppStorage;
import com.velsavan.bestdriver.v3.ui.FacebookLoginScreen;
import com.velsavan.bestdriver.v3.ui.SplashScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import server.AppServer;

import static com.velsavan.bestdriver.v4.ScreenHost.await;
import static com.velsavan.bestdriver.v4.ScreenHost.awaitStart;
import static com.velsavan.bestdriver.v4.ScreenHost.idle;
import static com.velsavan.bestdriver.v4.ScreenHost.withText;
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
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private AppStorage storage;
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ScreenHost.mountStorage();
        storage = SharedComponents.getAppPreferences();
        AccessToken.setCurrentAccessToken(null);
        server = ScreenHost.startServer(folder.newFolder("server"));
        Files.write(new File(server.getDir(), "files/100.png").toPath(), Base64.decode(PICTURE, Base64.DEFAULT));
        String data = "{\"me\":{\"id\":\"100\",\"first_name\":\"Dana\",\"last_name\":\"Roe\",\"email\":\"dana@example.com\","
                + "\"picture\":{\"data\":{\"url\":\"http://127.0.0.1:8080/files/100.png\"}}},\"friends\":[]}";
        FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), FacebookSdk.DATA_FILE));
        out.write(data.getBytes("UTF-8"));
        out.close();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aFreshInstallSignsInWithFacebookAndPassesTheWizardToHome() throws Exception {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        FacebookLoginScreen login = awaitStart(splash, FacebookLoginScreen.class, 5000);
        login.findViewById(R.id.auth_button).performClick();
        idle();
        PolicyWizardScreen wizard = awaitStart(login, PolicyWizardScreen.class, 10000);
        assertTrue(storage.getUserId() != 0);
        assertTrue(storage.getLoginTime() != 0);

        WebView page = (WebView) wizard.findViewById(R.id.policy_wizard_web);
        assertEquals(app.getString(R.string.policy_wizard_terms_title), text(wizard, R.id.policy_wizard_top_text));
        assertEquals(SharedComponents.getConfigWrapper().getTermsOfUseUrl(), shadowOf(page).getLastLoadedUrl());
        withText(wizard, app.getString(R.string.next)).performClick();
        assertEquals(app.getString(R.string.policy_wizard_policy_title), text(wizard, R.id.policy_wizard_top_text));
        assertEquals(SharedComponents.getConfigWrapper().getPrivacyPolicyUrl(), shadowOf(page).getLastLoadedUrl());
        withText(wizard, app.getString(R.string.next)).performClick();

        HomeScreen home = awaitStart(wizard, HomeScreen.class, 1000);
        assertFalse(home.isFinishing());
        assertTrue(storage.isWizDone());
        assertTrue(storage.getFbUserDataJson().contains("dana@example.com"));
        await("the avatar", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new File(storage.getSecureString("me.png")).isFile();
            }
        });
    }

    @Test
    public void skipGoesOnToTheWizardWithoutAFacebookLogin() throws Exception {
        Intent intent = new Intent(app, FacebookLoginScreen.class).putExtra("extra_just_login", true);
        FacebookLoginScreen login = Robolectric.buildActivity(FacebookLoginScreen.class, intent).setup().get();
        login.findViewById(R.id.skip_button).performClick();

        awaitStart(login, PolicyWizardScreen.class, 10000);
        assertTrue(login.isFinishing());
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(storage.getFbUserDataJson());
        assertTrue(storage.getLoginTime() != 0);
    }

    @Test
    public void aRegisteredUsersFacebookLoginRegistersTheProfileWithTheServer() throws Exception {
        // Registered: the user id and the client (config) id that the registration stores.
        storage.setUserId(7);
        storage.setCooldownInterval(1);
        Intent intent = new Intent(app, FacebookLoginScreen.class).putExtra("select_driver_mode", true).putExtra("driver_index", "left");
        FacebookLoginScreen login = Robolectric.buildActivity(FacebookLoginScreen.class, intent).setup().get();
        login.findViewById(R.id.auth_button).performClick();
        idle();
        awaitStart(login, FbFriendSelectionScreen.class, 10000);

        await("the Facebook registration", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "100".equals(storage.getFbUserId());
            }
        });
        assertEquals(1, storage.getUserId());
        assertNull(storage.getFbUserDataJson());
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
