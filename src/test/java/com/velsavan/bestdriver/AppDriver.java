package com.velsavan.bestdriver;

import android.app.Activity;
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
import android.content.pm.PackageInfo;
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
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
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
@Config(shadows = AppDriver.PlatformGeocoder.class)
public class AppDriver {

    private final Deque<Activity> stack = new ArrayDeque<Activity>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
    private int startId;
    private final List<Intent> sdkBroadcasts = new ArrayList<Intent>();

    @Test
    public void run() throws Exception {
        AppServer server = new AppServer(8080, new File("target/server-data"));
        server.start();
        device();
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
        } else if ("state".equals(cmd[0])) {
            setState(cmd[1], "on".equals(cmd[2]));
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

    /** What the platform reports for the GPS or a radio, and the broadcast it sends for the change. */
    private static void setState(String name, boolean on) {
        if ("gps".equals(name)) {
            // the platform's location manager sends PROVIDERS_CHANGED itself
            shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        } else if ("wifi".equals(name)) {
            ((WifiManager) context().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(on);
            context().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_WIFI_STATE, on ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED)
                    .putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, on ? WifiManager.WIFI_STATE_DISABLED : WifiManager.WIFI_STATE_ENABLED));
        } else if ("data".equals(name)) {
            // no Wi-Fi network is joined, so the mobile network is the connection
            shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(on);
            shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null);
            Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_MOBILE);
            if (!on) {
                change.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
            }
            context().sendBroadcast(change);
        }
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

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
