package com.velsavan.bestdriver;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.gson.Gson;
import com.pririvia.sdk.SDKConfig;
import com.pririvia.sdk.SDKInitializer;
import com.velsavan.bestdriver.v3.ui.SplashScreen;

import server.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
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
@Config(qualifiers = "w360dp-h760dp", shadows = {AppDriver.PlatformGeocoder.class, AppDriver.PlatformService.class, AppDriver.PlatformWebView.class})
public class AppDriver {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<ActivityController<? extends Activity>>();
    private final Map<Activity, Integer> requestCodes = new HashMap<Activity, Integer>();
    /** The host's record of started activities: every ShadowActivity reads the same one. */
    private ShadowActivity host;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
    private int startId;
    private final List<Intent> sdkBroadcasts = new ArrayList<Intent>();
    private static boolean wifiJoined;

    @Test
    public void run() throws Exception {
        AppServer server = new AppServer(8080, new File("target/server-data"));
        server.start();
        device();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the phone's external storage: 16 GB, 8 GB of it free
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4194304, 2097152, 2097152);
        ShadowAlarmManager.setAutoSchedule(true);
        context().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
        try {
            stack.push(Robolectric.buildActivity(SplashScreen.class).setup());
            host = shadowOf(stack.peek().get());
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
                    follow();
                } catch (Exception e) {
                    System.out.println("error: " + e);
                }
            }
        } finally {
            server.stop();
        }
    }

    private boolean act(String[] cmd) throws Exception {
        Activity current = stack.isEmpty() ? null : stack.peek().get();
        if ("tap".equals(cmd[0])) {
            tap(find(cmd.length > 2 ? cmd[1] + " " + cmd[2] : cmd[1]));
        } else if ("type".equals(cmd[0])) {
            View view = find(cmd[1]);
            if (view instanceof TextView) {
                ((TextView) view).setText(cmd.length > 2 ? cmd[2] : "");
            }
        } else if ("back".equals(cmd[0])) {
            View top = windows().get(0);
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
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
        } else if ("state".equals(cmd[0])) {
            setState(cmd[1], cmd[2]);
        } else if ("bluetooth".equals(cmd[0])) {
            String name = cmd[2].substring(0, cmd[2].lastIndexOf(' '));
            String kind = cmd[2].substring(name.length() + 1);
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(
                    String.format("%012X", name.hashCode() & 0xFFFFFFFFL).replaceAll("(..)(?!$)", "$1:"));
            shadowOf(device).setName(name);
            shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ReflectionHelpers.ClassParameter.from(int.class,
                    "car".equals(kind) ? BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO : "handsfree".equals(kind) ? BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE : BluetoothClass.Device.PHONE_SMART)));
            context().sendBroadcast(new Intent("connect".equals(cmd[1]) ? BluetoothDevice.ACTION_ACL_CONNECTED : BluetoothDevice.ACTION_ACL_DISCONNECTED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        } else if ("sensor".equals(cmd[0])) {
            SensorManager sensors = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
            Sensor sensor = sensors.getDefaultSensor(ReflectionHelpers.<Integer>getStaticField(Sensor.class, "TYPE_" + cmd[1].toUpperCase(Locale.US)));
            String[] xyz = cmd[2].split("\\s+");
            float[] values = new float[xyz.length];
            for (int i = 0; i < xyz.length; i++) {
                values[i] = Float.parseFloat(xyz[i]);
            }
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
                    .setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), sensor);
        } else if ("activity".equals(cmd[0])) {
            ActivityRecognitionResult result = new ActivityRecognitionResult(Arrays.asList(new DetectedActivity(
                    ReflectionHelpers.<Integer>getStaticField(DetectedActivity.class, cmd[1]), Integer.parseInt(cmd[2]))), System.currentTimeMillis(), SystemClock.elapsedRealtime());
            List<PendingIntent> requests = ReflectionHelpers.getField(ActivityRecognition.ActivityRecognitionApi, "callbackIntents");
            for (PendingIntent request : new ArrayList<PendingIntent>(requests)) {
                if (!shadowOf(request).isCanceled()) {
                    request.send(context(), 0, new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", result));
                }
            }
        } else if ("geocode".equals(cmd[0])) {
            Address address = new Address(Locale.US);
            address.setCountryCode(cmd[1]);
            address.setAdminArea(cmd[2]);
            PlatformGeocoder.answer = Collections.singletonList(address);
        } else if ("notification".equals(cmd[0])) {
            NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = shadowOf(manager).getNotification(Integer.parseInt(cmd[1]));
            if (cmd.length > 2) {
                for (Notification.Action action : notification.actions) {
                    if (cmd[2].equals(action.title.toString())) {
                        action.actionIntent.send();
                    }
                }
            } else {
                notification.contentIntent.send();
                if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    manager.cancel(Integer.parseInt(cmd[1]));
                }
            }
        } else if ("sdk".equals(cmd[0])) {
            IntentFilter filter = new IntentFilter();
            for (String action : new String[]{"LOC_STATE", "WIFI_STATE", "DATA_STATE", "DISPLAY_STATE", "TRIP_STARTED", "TRIP_STOPPED", "TRIP_INVALIDATED"}) {
                filter.addAction("com.pririvia.sdk." + action);
            }
            LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    sdkBroadcasts.add(intent);
                }
            }, filter);
            // the embedding app's process starts without the SDK config that this one's application made
            ReflectionHelpers.setStaticField(SDKConfig.class, "instance", null);
            SDKInitializer.initialize(cmd[1], cmd.length > 2 ? cmd[2] : null, context());
        } else if ("shot".equals(cmd[0])) {
            View root = current.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            FileOutputStream out = new FileOutputStream(cmd[1]);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("saved " + cmd[1]);
        } else if ("touch".equals(cmd[0])) {
            View view = find(cmd[1]);
            String[] point = cmd[2].split("\\s+");
            long now = SystemClock.uptimeMillis();
            if (view != null) {
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, Float.parseFloat(point[0]), Float.parseFloat(point[1]), 0));
                view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, Float.parseFloat(point[0]), Float.parseFloat(point[1]), 0));
            }
        } else if ("alarm".equals(cmd[0])) {
            ShadowAlarmManager.ScheduledAlarm due = null;
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
                if (due == null && shadowOf(alarm.operation).getSavedIntent().toString().contains(cmd[1])) {
                    due = alarm;
                }
            }
            if (due == null) {
                System.out.println("no alarm " + cmd[1]);
            } else {
                alarms().fireAlarm(due);
            }
        } else if ("launch".equals(cmd[0])) {
            ActivityInfo found = null;
            for (ActivityInfo info : context().getPackageManager().getPackageInfo(context().getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                if (info.exported && (info.name.equals(cmd[1]) || info.name.endsWith("." + cmd[1]))) {
                    found = info;
                }
            }
            if (found == null) {
                System.out.println("no activity " + cmd[1] + " that the launcher or another app may start");
            } else {
                context().startActivity(new Intent(Intent.ACTION_MAIN).setClassName(found.packageName, found.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } else if ("show".equals(cmd[0])) {
            show();
        } else if ("quit".equals(cmd[0])) {
            return false;
        } else {
            System.out.println("commands: tap ID|TEXT | touch ID X Y | type ID TEXT | back | wait MS | alarm NAME | launch CLASS | location LAT LON [SPEED] | broadcast ACTION"
                    + " | state wifi|data|gps on|off | state wifi join | bluetooth connect|disconnect NAME car|handsfree|phone | sensor TYPE X Y Z | activity TYPE CONFIDENCE"
                    + " | geocode COUNTRY STATE | notification ID [ACTION TITLE] | sdk CONFIG_JSON [APP_BUNDLE] | show | shot FILE | quit");
        }
        return true;
    }

    /** The view with that id name, else the visible view showing that text, in the topmost window that has one. */
    private View find(String name) {
        Activity activity = stack.peek().get();
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        for (View window : windows()) {
            View view = id == 0 ? null : window.findViewById(id);
            if (view == null || !view.isShown()) {
                view = withText(window, name);
            }
            if (view != null) {
                return view;
            }
        }
        System.out.println("no view with id " + name + " on " + activity.getClass().getSimpleName());
        return null;
    }

    private View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (text.equals(label(view))) {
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
            // Robolectric times every alarm by SystemClock, so a wall-clock (RTC) alarm fires here once its time is past.
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
                if (alarm.type <= AlarmManager.RTC && alarm.triggerAtTime <= System.currentTimeMillis()) {
                    alarms().fireAlarm(alarm);
                    break;
                }
            }
            follow();
        }
    }

    /**
     * Starts the services and the activities the app asked for and closes finished ones, as the host would: a covered
     * screen is paused and stopped, an uncovered one restarted and resumed with the result it asked for.
     */
    private void follow() {
        boolean moved = false;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service;
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                startService(service);
            }
            destroyStopped();
            List<ShadowActivity.IntentForResult> started = new ArrayList<ShadowActivity.IntentForResult>();
            ShadowActivity.IntentForResult next;
            while ((next = host.getNextStartedActivityForResult()) != null) {
                if (context().getPackageManager().resolveActivity(next.intent, 0) == null) {
                    System.out.println("no app here answers " + next.intent);
                } else {
                    started.add(0, next);
                }
            }
            ActivityController<? extends Activity> top = stack.peek();
            List<ActivityController<? extends Activity>> closing = new ArrayList<ActivityController<? extends Activity>>();
            for (ActivityController<? extends Activity> screen : stack) {
                if (screen.get().isFinishing()) {
                    closing.add(screen);
                }
            }
            if (started.isEmpty() && closing.isEmpty()) {
                break;
            }
            moved = true;
            stack.removeAll(closing);
            if (closing.contains(top)) {
                top.pause();
                if (!stack.isEmpty()) {
                    stack.peek().restart();
                    Integer request = requestCodes.remove(top.get());
                    if (request != null) {
                        shadowOf(stack.peek().get()).callOnActivityResult(request, shadowOf(top.get()).getResultCode(), shadowOf(top.get()).getResultIntent());
                    }
                    stack.peek().resume();
                }
            }
            for (ShadowActivity.IntentForResult intent : started) {
                ActivityController<? extends Activity> covered = stack.peek();
                if (covered != null) {
                    covered.pause();
                }
                try {
                    String name = context().getPackageManager().resolveActivity(intent.intent, 0).activityInfo.name;
                    stack.push(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent.intent).setup());
                    if (intent.requestCode >= 0) {
                        requestCodes.put(stack.peek().get(), intent.requestCode);
                    }
                } catch (ClassNotFoundException e) {
                    System.out.println("no activity " + intent.intent);
                }
                if (covered != null) {
                    covered.stop();
                }
            }
            for (ActivityController<? extends Activity> screen : closing) {
                requestCodes.remove(screen.get());
                (screen == top ? screen.stop() : screen).destroy();
            }
        }
        if (moved) {
            List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
            if (!stack.isEmpty()) {
                ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
                task.numActivities = stack.size();
                task.topActivity = stack.peek().get().getComponentName();
                task.baseActivity = stack.peekLast().get().getComponentName();
                tasks.add(task);
            }
            shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
            show();
        }
    }

    private void startService(Intent intent) {
        if (intent.getComponent() == null) {
            return;
        }
        destroyStopped();
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> running = services.get(name);
        try {
            if (running == null) {
                running = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, running);
            }
            running.withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            System.out.println("no service " + name);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Destroys the services that stopped themselves, as the host does. */
    private void destroyStopped() {
        for (Iterator<ServiceController<? extends Service>> i = services.values().iterator(); i.hasNext(); ) {
            ServiceController<? extends Service> running = i.next();
            if (shadowOf(running.get()).isStoppedBySelf()) {
                i.remove();
                running.destroy();
            }
        }
    }

    /** A finger's tap: a view that is not clickable passes it to its parent, a list takes it as an item click. */
    private void tap(View view) {
        while (view != null && !view.isClickable() && !(view.getParent() instanceof AdapterView)) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if (view != null && !view.isClickable()) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else if (view != null && view.isEnabled()) {
            view.performClick();
        }
    }

    /** The current activity's windows, topmost first: those opened over it (dialogs, menus, popups), then its own. */
    private List<View> windows() {
        List<View> windows = new ArrayList<View>();
        Window window = stack.peek().get().getWindow();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            IBinder token = ((WindowManager.LayoutParams) root.getLayoutParams()).token;
            if (root != window.getDecorView() && (token == window.getAttributes().token || token == window.getDecorView().getWindowToken())) {
                windows.add(0, root);
            }
        }
        windows.add(window.getDecorView());
        return windows;
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    private void show() {
        if (!stack.isEmpty()) {
            System.out.println("== " + stack.peek().get().getClass().getName());
            for (View window : windows()) {
                if (window != stack.peek().get().getWindow().getDecorView()) {
                    System.out.println("-- " + ((WindowManager.LayoutParams) window.getLayoutParams()).getTitle());
                }
                print(window);
            }
        } else {
            System.out.println("no activity is showing");
        }
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            long now = alarm.type <= AlarmManager.RTC ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
            System.out.println("  alarm in " + (alarm.triggerAtTime - now) / 1000 + " s: " + shadowOf(alarm.operation).getSavedIntent());
        }
        for (StatusBarNotification posted : ((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            Notification notification = posted.getNotification();
            CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
            System.out.println("notification " + posted.getId() + ": " + title + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            // a custom layout shows its own texts
            if (title == null && notification.contentView != null) {
                print(notification.contentView.apply(context(), null));
            }
            for (int i = 0; notification.actions != null && i < notification.actions.length; i++) {
                System.out.println("  action: " + notification.actions[i].title);
            }
        }
        for (Intent broadcast : sdkBroadcasts) {
            StringBuilder line = new StringBuilder("sdk broadcast " + broadcast.getAction());
            for (String key : broadcast.getExtras() == null ? Collections.<String>emptySet() : broadcast.getExtras().keySet()) {
                line.append(" ").append(key).append("=").append(new Gson().toJson(broadcast.getExtras().get(key)));
            }
            System.out.println(line);
        }
        sdkBroadcasts.clear();
    }

    private void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (label(view).length() > 0) {
            String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "-";
            System.out.println("  [" + name + "] " + label(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** What the platform reports for the GPS or a radio, and the broadcast it sends for the change; Wi-Fi can also join a network. */
    private static void setState(String name, String value) {
        boolean on = !"off".equals(value);
        if ("gps".equals(name)) {
            // the platform's location manager sends PROVIDERS_CHANGED itself
            shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        } else if ("wifi".equals(name)) {
            WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
            // joining a network turns the radio on first, as the platform does
            if (!"join".equals(value) || !wifi.isWifiEnabled()) {
                wifi.setWifiEnabled(on);
                context().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                        .putExtra(WifiManager.EXTRA_WIFI_STATE, on ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED)
                        .putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, on ? WifiManager.WIFI_STATE_DISABLED : WifiManager.WIFI_STATE_ENABLED));
            }
            if ("join".equals(value) || (!on && wifiJoined)) {
                wifiJoined = on;
                connectivity(ConnectivityManager.TYPE_WIFI);
            }
        } else if ("data".equals(name)) {
            shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(on);
            connectivity(ConnectivityManager.TYPE_MOBILE);
        }
    }

    /** The active network, a joined Wi-Fi network before the mobile one, and the CONNECTIVITY_ACTION for a change of that type. */
    private static void connectivity(int type) {
        boolean data = ((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).isDataEnabled();
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifiJoined || data ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, wifiJoined ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, type);
        if (!wifiJoined && !data) {
            change.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        }
        context().sendBroadcast(change);
    }

    /** The platform as on a phone in use: location in high accuracy mode, mobile data on, Play Services and the motion sensors present. */
    private static void device() {
        PackageInfo services = new PackageInfo();
        services.packageName = "com.google.android.gms";
        shadowOf(context().getPackageManager()).installPackage(services);
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(true);
        SensorManager sensors = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD}) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
    }

    /** The platform's Service: startForeground with id 0 asks for no notification and posts none, as on Android. */
    @Implements(Service.class)
    public static class PlatformService extends ShadowService {
        @Implementation
        @Override
        protected void startForeground(int id, Notification notification) throws Exception {
            if (id != 0) {
                super.startForeground(id, notification);
            }
        }
    }

    /** The platform's WebView: a page it is asked for loads (nothing is drawn), and its client hears that it started and finished. */
    @Implements(WebView.class)
    public static class PlatformWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void loadUrl(String url) {
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
        }
    }

    /** The platform's Geocoder, answering every lookup with the address that the last geocode command gave. */
    @Implements(Geocoder.class)
    public static class PlatformGeocoder {
        static List<Address> answer = Collections.emptyList();

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return answer;
        }
    }

    /** What a view shows: its text, else its description (an image button's). */
    private static String label(View view) {
        CharSequence label = view instanceof TextView ? ((TextView) view).getText() : null;
        if (label == null || label.length() == 0) {
            label = view.getContentDescription();
        }
        return label == null ? "" : label.toString();
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
