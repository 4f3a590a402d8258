package com.pririvia.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pririvia.co.trip.TripRecorderService;
import com.pririvia.io.network.light.SenderService;
import com.velsavan.bestdriver.io.cache.AppStorage;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device and the system around the started application: the local server the settings point at
 * (serving this rule's folder), the storage, the time zone, the main looper, the services and screens the app
 * starts, the location fixes and trips. As a rule, it undoes after the test what would outlive it.
 */
public class Host extends TemporaryFolder {

    /** The services that talk to the server. */
    public static final Class<?>[] SERVED = {SenderService.class, RegistratorService.class};

    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<Class<?>, ServiceController<? extends Service>>();
    private static Application runningFor;
    private static int startId;
    private final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();
    private AppServer server;
    private TimeZone zone;

    /** The server at 127.0.0.1:8080 on this folder, waiting while another run still holds the port. */
    public AppServer server() throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                server = new AppServer(8080, getRoot());
                server.start();
                return server;
            } catch (BindException e) {
                if (attempt == 100) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /** An install the server registered as the given client, with the server up and the starts of the app's start dropped. */
    public void registered(int client) throws Exception {
        AppController.getInstance().getStore().getStorage().setConfigId(client);
        server();
        idle();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
    }

    /** The service started with the intent, as the system starts it; destroyed after the test. */
    public <T extends Service> T run(Class<T> type, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        services.add(controller);
        idle();
        return controller.get();
    }

    @Override
    protected void before() throws Throwable {
        zone = TimeZone.getDefault();
        super.before();
    }

    @Override
    protected void after() {
        if (server != null) {
            server.stop();
        }
        TimeZone.setDefault(zone);
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        // the local broadcast manager would outlive this test's application
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        super.after();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** External storage becomes available, as on a device after boot: the app's file storage then opens. */
    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
        idle();
    }

    /** A user past the sign-in and the wizard, on a phone with its storage mounted: the home screen stays. */
    public static void signedIn() {
        mountStorage();
        AppStorage storage = (AppStorage) AppController.getInstance().getStore().getStorage();
        storage.setWizDone(true);
        storage.setLoginTime(System.currentTimeMillis());
    }

    /** Moves the default time zone so that the local time now is hour:minute (put back after the test). */
    public static void clockAt(int hour, int minute) {
        long nowMinutes = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis()) % (24 * 60);
        long offset = hour * 60 + minute - nowMinutes;
        if (offset > 14 * 60) {
            offset -= 24 * 60;
        } else if (offset < -12 * 60) {
            offset += 24 * 60;
        }
        TimeZone.setDefault(new SimpleTimeZone((int) TimeUnit.MINUTES.toMillis(offset), "Test"));
    }

    /** Lets the app's queued background tasks (of singletons that outlive a test) end and delivers what they post. */
    public static void settleTasks() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        done.await(20, TimeUnit.SECONDS);
        idle();
    }

    /** Runs the started services of the given classes and the main looper, while background work goes on, until done. */
    public static void await(Callable<Boolean> done, Class<?>... services) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            runStarted(services);
            if (done.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /**
     * Hands each start of a service of the given classes to its running instance, creating it first as the system
     * would, drops the other starts, and idles. Without classes, no start is touched.
     */
    @SuppressWarnings("unchecked")
    public static void runStarted(Class<?>... services) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        if (runningFor != app) {
            running.clear();
            runningFor = app;
        }
        List<Class<?>> run = Arrays.asList(services);
        for (Intent intent; services.length > 0 && (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = intent.getComponent() == null ? null : Class.forName(intent.getComponent().getClassName());
            if (!run.contains(type)) {
                continue;
            }
            ServiceController<? extends Service> service = running.get(type);
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                service = Robolectric.buildService((Class<? extends Service>) type, intent).create();
                running.put(type, service);
            }
            service.get().onStartCommand(intent, 0, ++startId);
        }
        idle();
    }

    /** The activity the given one starts next (running the given services meanwhile), created and resumed. */
    public static <T extends Activity> T awaitStart(final Activity from, Class<T> type, Class<?>... services) throws Exception {
        final Intent[] next = new Intent[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(from).getNextStartedActivity();
                return next[0] != null;
            }
        }, services);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    public static Intent started(Class<?> type) {
        return started(type, null);
    }

    /** A trip start as the speed check sends it, handed on to the recorder by the engine. */
    public static ServiceController<TripRecorderService> startTrip() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("com.pririvia.dt.TStD"));
        idle();
        Intent start = started(TripRecorderService.class);
        assertNotNull(start);
        return Robolectric.buildService(TripRecorderService.class, start).create().startCommand(0, 1);
    }

    /** The manual stop from the trip screen; the stop check on the trip's "end" thread ends it within a second or two. */
    public static void stopTrip(TripRecorderService trip) {
        trip.onStartCommand(new Intent(RuntimeEnvironment.getApplication(), TripRecorderService.class).setAction("stop_driving_manual"), 0, 2);
        for (int i = 0; i < 30 && !shadowOf(trip).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            shadowOf(((Handler) ReflectionHelpers.getField(trip, "endHandler")).getLooper()).idle();
        }
        idle();
    }

    /** The last start of a service of the given class, with the given action unless that is null. */
    public static Intent started(Class<?> type, String action) {
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        for (int i = started.size() - 1; i >= 0; i--) {
            Intent intent = started.get(i);
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())
                    && (action == null || action.equals(intent.getAction()))) {
                return intent;
            }
        }
        return null;
    }

    public static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** A fix the platform reports; a negative speed is a fix without one. */
    public static void fix(String provider, double lat, double lon, float speed, float accuracy, long time) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        if (speed >= 0) {
            location.setSpeed(speed);
        }
        location.setAccuracy(accuracy);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    /** The file the app keeps under the name in its storage. */
    public static File file(String name) {
        return new File(AppController.getInstance().getStore().getStorage().resolvePath(name));
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The visible view whose text is the given one, as a user finds a button by its label. */
    public static View withText(Activity activity, String text) {
        View view = withText(activity.getWindow().getDecorView(), text);
        assertNotNull("no view reads " + text, view);
        return view;
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
