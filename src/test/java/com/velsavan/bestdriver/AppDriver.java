package com.velsavan.bestdriver;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsavan.bestdriver.v3.ui.SplashScreen;

import server.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: Robolectric plays the Android host. Starts the local server, boots the application and
 * SplashScreen as the manifest declares them, then acts on typed commands, one a line (README.md lists them).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppDriver {

    private final Deque<Activity> stack = new ArrayDeque<Activity>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
    private int startId;

    @Test
    public void run() throws Exception {
        AppServer server = new AppServer(8080, new File("target/server-data"));
        server.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        context().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
        try {
            stack.push(Robolectric.buildActivity(SplashScreen.class).setup().get());
            show();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null) {
                String[] cmd = line.trim().split("\\s+", 3);
                if (cmd[0].isEmpty()) {
                    continue;
                }
                try {
                    if (!act(cmd)) {
                        break;
                    }
                } catch (RuntimeException e) {
                    System.out.println("error: " + e);
                }
                follow();
            }
        } finally {
            server.stop();
        }
    }

    private boolean act(String[] cmd) throws Exception {
        Activity current = stack.peek();
        if ("tap".equals(cmd[0])) {
            View view = find(current, cmd[1]);
            if (view != null) {
                view.performClick();
            }
        } else if ("type".equals(cmd[0])) {
            View view = find(current, cmd[1]);
            if (view instanceof TextView) {
                ((TextView) view).setText(cmd.length > 2 ? cmd[2] : "");
            }
        } else if ("back".equals(cmd[0])) {
            current.onBackPressed();
        } else if ("wait".equals(cmd[0])) {
            passTime(Long.parseLong(cmd[1]));
        } else if ("location".equals(cmd[0])) {
            String[] values = (cmd[1] + " " + (cmd.length > 2 ? cmd[2] : "")).trim().split("\\s+");
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(Double.parseDouble(values[0]));
            location.setLongitude(Double.parseDouble(values[1]));
            location.setSpeed(values.length > 2 ? Float.parseFloat(values[2]) : 0f);
            location.setAccuracy(5f);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
            shadowOf(manager).simulateLocation(location);
        } else if ("broadcast".equals(cmd[0])) {
            context().sendBroadcast(new Intent(cmd[1]));
        } else if ("shot".equals(cmd[0])) {
            View root = current.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            FileOutputStream out = new FileOutputStream(cmd[1]);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("saved " + cmd[1]);
        } else if ("show".equals(cmd[0])) {
            show();
        } else if ("quit".equals(cmd[0])) {
            return false;
        } else {
            System.out.println("commands: tap ID | type ID TEXT | back | wait MS | location LAT LON [SPEED] | broadcast ACTION | show | shot FILE | quit");
        }
        return true;
    }

    /** The view with that id name, else the visible view showing that text. */
    private View find(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        View view = id == 0 ? null : activity.findViewById(id);
        if (view == null) {
            view = withText(activity.getWindow().getDecorView(), name);
        }
        if (view == null) {
            System.out.println("no view with id " + name + " on " + activity.getClass().getSimpleName());
        }
        return view;
    }

    private View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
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

    /** Advances the main looper and lets the app's Timer threads run in real time. */
    private void passTime(long millis) throws InterruptedException {
        for (long done = 0; done < millis; done += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            follow();
        }
    }

    /** Starts the services and the activity the app asked for, and drops finished ones, as the host would. */
    private void follow() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            startService(service);
        }
        Activity current = stack.peek();
        Intent next = current == null ? null : shadowOf(current).getNextStartedActivity();
        while (!stack.isEmpty() && stack.peek().isFinishing()) {
            stack.pop();
        }
        if (next != null) {
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                stack.push(Robolectric.buildActivity(type, next).setup().get());
            } catch (ClassNotFoundException e) {
                System.out.println("no activity " + next.getComponent().getClassName());
            }
            show();
        }
        if (stack.isEmpty()) {
            System.out.println("no activity is showing");
        }
    }

    private void startService(Intent intent) {
        if (intent.getComponent() == null) {
            return;
        }
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> running = services.get(name);
        try {
            if (running == null || shadowOf(running.get()).isStoppedBySelf()) {
                running = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, running);
            }
            running.withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            System.out.println("no service " + name);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void show() {
        Activity current = stack.peek();
        if (current == null) {
            return;
        }
        System.out.println("== " + current.getClass().getName());
        print(current.getWindow().getDecorView());
    }

    private void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "-";
            System.out.println("  [" + name + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
