package com.velsavan.bestdriver.v4;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host for the screen tests: it runs the main looper while background work (timers, tasks,
 * the local server) goes on, starts the activity a screen asked for and runs a service the app started.
 */
public final class ScreenHost {

    private ScreenHost() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, or fails after the given time. */
    public static void await(String what, long millis, Callable<Boolean> condition) throws Exception {
        for (long waited = 0; waited <= millis; waited += 50) {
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

    /** Runs the next started service of the given type, as the system would. */
    public static <T extends Service> T runStartedService(Class<T> type) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            }
        }
        fail(type.getSimpleName() + " was not started");
        return null;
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
