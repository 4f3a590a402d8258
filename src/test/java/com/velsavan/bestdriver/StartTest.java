package com.velsavan.bestdriver;

import android.content.Intent;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.pririvia.app.AppController;
import com.pririvia.app.ComponentHolder;
import com.pririvia.app.Host;
import com.pririvia.co.de.engine.GManipulator;
import com.velsavan.bestdriver.app.DrvConfigurationWrapper;
import com.velsavan.bestdriver.app.SharedComponents;
import com.velsavan.bestdriver.app.TipsManager;
import com.velsavan.bestdriver.app.TripNotifier;
import com.velsavan.bestdriver.io.cache.AppStorage;
import com.velsavan.bestdriver.v3.core.CompetitionManager;
import com.velsavan.bestdriver.v3.ui.FacebookLoginScreen;
import com.velsavan.bestdriver.v3.ui.SplashScreen;
import com.velsavan.bestdriver.v4.ui.screen.HomeScreen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public Host host = new Host();

    @Test
    public void applicationStartsItsParts() {
        BestDriverApplication app = (BestDriverApplication) RuntimeEnvironment.getApplication();
        ComponentHolder store = AppController.getInstance().getStore();
        assertEquals(app, AppController.getInstance().getContext());
        assertTrue(store.getNotifier() instanceof TripNotifier);
        assertTrue(store.getConfig() instanceof DrvConfigurationWrapper);
        assertTrue(store.getStorage() instanceof AppStorage);
        // Defaults of R.xml.preferences are in place.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_crash_report", false));

        ShadowApplication shadow = shadowOf(app);
        Intent tips = shadow.getNextStartedService();
        assertEquals(TipsManager.class.getName(), tips.getComponent().getClassName());
        assertEquals(false, tips.getBooleanExtra(TipsManager.BOOT_LAUNCH_EXTRA, true));
        assertEquals(CompetitionManager.class.getName(), shadow.getNextStartedService().getComponent().getClassName());

        // The config is loaded: the URL getters read it without a null check.
        DrvConfigurationWrapper config = SharedComponents.getConfigWrapper();
        assertEquals(config.getDomain() + "carsdb", config.getCarsDbUrl());
    }

    @Test
    public void appliedConfigIsLoadedAgainAtTheNextStart() {
        assertTrue(SharedComponents.getConfigWrapper().updateConfig(
                "{\"configID\":5,\"configVer\":2,\"data\":{\"urls\":{\"cars_db\":\"http://127.0.0.1/cars\"}}}", true));
        assertTrue(com.pririvia.app.DeviceUtils.isClientIdSet());

        DrvConfigurationWrapper restarted = new DrvConfigurationWrapper();
        restarted.init(RuntimeEnvironment.getApplication());
        assertEquals("http://127.0.0.1/cars", restarted.getCarsDbUrl());
    }

    @Test
    public void storedConfigThatNoLongerParsesStartsEmpty() {
        AppController.getInstance().getStore().getStorage().setServerConfig("{\"configID\":5,\"data\":\"x\"}");

        DrvConfigurationWrapper restarted = new DrvConfigurationWrapper();
        restarted.init(RuntimeEnvironment.getApplication());
        assertEquals(restarted.getDomain() + "carsdb", restarted.getCarsDbUrl());
    }

    @Test
    public void anUpgradeWithNoStoredFencesLetsTheFenceServiceStop() throws Exception {
        SharedComponents.getAppPreferences().setAppVersion("0.9");
        routeFromSplash();

        GManipulator fences = host.run(GManipulator.class, Host.started(GManipulator.class, "com.pririvia.core.dt.GM.I_UP_LA"));
        assertTrue(shadowOf(fences).isStoppedBySelf());
    }

    @Test
    public void splashSendsAFreshInstallToLogin() throws Exception {
        Intent next = routeFromSplash();
        assertEquals(FacebookLoginScreen.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("extra_just_login", false));
    }

    @Test
    public void firstLaunchSendsTheLaunchMessagesAndRegistersTheFirstLaunchGeofences() throws Exception {
        // the phone's last known fix
        Host.fix(LocationManager.GPS_PROVIDER, 32.0853, 34.7818, 0f, 5f, System.currentTimeMillis());
        routeFromSplash();

        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.pririvia.dt.AppL", launch.getAction());
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), launch.getStringExtra("ex_p_name"));
        assertEquals(com.pririvia.app.DeviceUtils.getVersionName(), SharedComponents.getAppPreferences().getAppVersion());
        host.run(GManipulator.class, Host.started(GManipulator.class, "com.pririvia.core.dt.GM.I_F_LA"));
        assertFalse(SharedComponents.getAppPreferences().getGWrappers().isEmpty());
    }

    @Test
    public void splashSendsToHomeOnceTheWizardIsDone() throws Exception {
        SharedComponents.getAppPreferences().setWizDone(true);
        Intent next = routeFromSplash();
        assertEquals(HomeScreen.class.getName(), next.getComponent().getClassName());
        // A missing login time is set on the way.
        assertNotEquals(0L, SharedComponents.getAppPreferences().getLoginTime());
    }

    /**
     * LaunchTask runs on SplashScreen's Timer thread 1.5 s after onCreate.
     */
    private static Intent routeFromSplash() throws InterruptedException {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        ShadowActivity shadow = shadowOf(splash);
        Intent next = null;
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            Host.idle();
            next = shadow.getNextStartedActivity();
        }
        assertTrue(splash.isFinishing());
        return next;
    }
}
