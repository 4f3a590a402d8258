package com.velsavan.bestdriver.v4;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pririvia.app.RegistratorService;
import com.pririvia.io.network.light.SenderService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.BindException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host for the screen tests: it runs the main looper while background work (timers, tasks,
 * the local server) goes on, starts the activity a screen asked for, and runs the services that talk to
 * the server (registration and the request sender) when the app starts them. Other services the app
 * starts are not run.
 */
public final class ScreenHost {

    private static final List<Class<? extends Service>> SERVED = Arrays.<Class<? extends Service>>asList(
            SenderService.class, RegistratorService.class);

    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<Class<?>, ServiceController<? extends Service>>();
    private static Application runningFor;
    private static int startId;

    private ScreenHost() {
    }

    /** The local server the app's settings point at (127.0.0.1:8080), waiting while another run still holds the port. */
    public static AppServer startServer(File dir) throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                AppServer server = new AppServer(8080, dir);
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

    /** External storage becomes available, as on a device after boot: the app's file storage then opens. */
    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
        idle();
    }

    /**
     * Lets the app's queued background tasks end (the singletons outlive a test, and so can the tasks
     * they started) and delivers what they post, so that a test starts from a quiet app.
     */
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

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper and runs the started services until the condition holds, or fails after the given time. */
    public static void await(String what, long millis, Callable<Boolean> condition) throws Exception {
        for (long waited = 0; waited <= millis; waited += 50) {
            runServices();
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /** The activity the given one started next (waiting up to the given time), created and resumed. */
    public static <T extends Activity> T awaitStart(final Activity from, Class<T> type, long millis) throws Exception {
        final Intent[] next = new Intent[1];
        await(type.getSimpleName() + " to start", millis, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(from).getNextStartedActivity();
                return next[0] != null;
            }
        });
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /** Hands each start of a served service to its running instance, creating it first as the system would. */
    @SuppressWarnings("unchecked")
    private static void runServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        if (runningFor != app) {
            running.clear();
            runningFor = app;
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = intent.getComponent() == null ? null : Class.forName(intent.getComponent().getClassName());
            if (!SERVED.contains(type)) {
                continue;
            }
            ServiceController<? extends Service> service = running.get(type);
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                service = Robolectric.buildService((Class<? extends Service>) type, intent).create();
                running.put(type, service);
            }
            service.get().onStartCommand(intent, 0, ++startId);
        }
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
