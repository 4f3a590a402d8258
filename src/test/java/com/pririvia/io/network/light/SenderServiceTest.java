package com.pririvia.io.network.light;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.pririvia.app.AppController;
import com.pririvia.app.ConfigurationManager;
import com.pririvia.app.Host;
import com.pririvia.io.network.light.request.BaseResponse;
import com.velsavan.bestdriver.io.network.light.LightRequests;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SenderServiceTest {

    @Rule
    public Host host = new Host();

    private final AtomicReference<BaseResponse> reply = new AtomicReference<BaseResponse>();
    private final NetworkManager.ResponseCallback callback = new NetworkManager.ResponseCallback() {
        @Override
        public void onResponse(BaseResponse response) {
            reply.set(response);
        }
    };

    @Test
    public void requestQueuedWhileOfflineGoesOutOnceTheServerIsUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        LightRequests.sendContactMe("5551234567", "Ann", "Acme", "call me", context, callback);
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppController.getInstance().getStore().getStorage().getQueue() != null;
            }
        }, SenderService.class);
        assertTrue(AppController.getInstance().getStore().getStorage().getQueue().contains("ContactMeRequest"));
        assertNull(reply.get());

        host.server();
        shadowOf(cm).setActiveNetworkInfo(online);
        // The Wi-Fi radio coming on is one of the changes that wake the queue.
        context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        awaitReply();
        assertEquals(1, reply.get().getStatus());
        assertFalse(AppController.getInstance().getStore().getStorage().getQueue().contains("ContactMeRequest"));
        String record = new String(Files.readAllBytes(new File(host.getRoot(), "records/contactme.jsonl").toPath()), "UTF-8");
        assertTrue(record, record.contains("\"phoneNumber\":\"5551234567\"") && record.contains("\"insuranceCompany\":\"Acme\""));
    }

    @Test
    public void requestThatIsNotKeptFailsAtOnceWhileOffline() throws Exception {
        host.server();
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LightRequests.sendTextMeCode("5551234567", context, callback);
        awaitReply();
        assertEquals(2, reply.get().getStatus());
        assertNull(AppController.getInstance().getStore().getStorage().getQueue());
        assertFalse(new File(host.getRoot(), "records/textme.jsonl").exists());
    }

    @Test
    public void aRequestWaitingOnTheServerDoesNotHoldUpTheNextStart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final ServerSocket silent = new ServerSocket(8080, 1, InetAddress.getByName("127.0.0.1"));
        try {
            LightRequests.sendContactMe("5551234567", "Ann", "Acme", "call me", context, null);
            Host.runStarted(SenderService.class);
            silent.setSoTimeout(20000);
            // The server takes the request and never answers; it hangs up and goes away after 3 s.
            final Socket held = silent.accept();
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(3000);
                        held.close();
                        silent.close();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }.start();
            shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            long start = System.currentTimeMillis();
            LightRequests.sendTextMeCode("5551234567", context, callback);
            Host.runStarted(SenderService.class);
            assertTrue(String.valueOf(System.currentTimeMillis() - start), System.currentTimeMillis() - start < 2000);
            assertEquals(2, reply.get().getStatus());
        } finally {
            silent.close();
        }
    }

    @Test
    public void configRejectedByTheServerIsRetriedNextDay() throws Exception {
        host.server();
        Context context = RuntimeEnvironment.getApplication();
        // A client id the server never gave.
        AppController.getInstance().getStore().getStorage().setConfigId(42);
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        long start = System.currentTimeMillis();
        ConfigurationManager.start(context, true);
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return alarms.peekNextScheduledAlarm() != null;
            }
        }, ConfigurationManager.class, SenderService.class);
        long delay = alarms.peekNextScheduledAlarm().triggerAtTime - start;
        assertTrue(String.valueOf(delay), delay >= 24 * 3600 * 1000L && delay < 24 * 3600 * 1000L + 60000);
        assertEquals(0, AppController.getInstance().getStore().getStorage().getLastUpdateTime());
        assertTrue(new File(host.getRoot(), "records/config.jsonl").exists());
    }

    private void awaitReply() throws Exception {
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reply.get() != null;
            }
        }, SenderService.class);
    }
}
