package com.pririvia.io.network.files;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.pririvia.app.AppController;
import com.pririvia.app.DeviceUtils;
import com.pririvia.app.Host;
import com.pririvia.io.storage.AppPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileUploadManagerTest {

    @Rule
    public Host host = new Host();

    private final List<String> replies = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        // The server knows install 7.
        Files.write(new File(host.getRoot(), "clients.json").toPath(), "{\"next\":8,\"installs\":{\"imei\":7},\"phones\":{},\"users\":{}}".getBytes("UTF-8"));
        host.server();
        Host.mountStorage();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getIntExtra("bkft", 0) + ":" + intent.getStringExtra("bkrj"));
            }
        }, new IntentFilter("com.pririvia.fura"));
    }

    private void upload(final String name, int clientId) throws Exception {
        final AppPreferences storage = AppController.getInstance().getStore().getStorage();
        storage.setConfigId(clientId);
        assertTrue(storage.saveSecureString(name, "{\"trip\":1}", false));
        DeviceUtils.uploadFile(name, RuntimeEnvironment.getApplication());
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !replies.isEmpty();
            }
        }, FileUploadManager.class);
        assertFalse(storage.getSavedFileQueue().contains(name));
        assertFalse(new File(storage.resolvePath(name)).exists());
    }

    @Test
    public void tripReportReachesTheServerAndLeavesTheQueue() throws Exception {
        upload("session_1000.txt", 7);
        assertEquals("[2:{\"status\":1}]", replies.toString());
        assertEquals("{\"trip\":1}\n", new String(Files.readAllBytes(new File(host.getRoot(), "files/session_1000.txt").toPath()), "UTF-8"));
        String record = new String(Files.readAllBytes(new File(host.getRoot(), "records/session.jsonl").toPath()), "UTF-8");
        assertTrue(record, record.contains("\"iid\":\"7\"") && record.contains("\"OS\":\"Android\""));
    }

    @Test
    public void sensorFilesWaitForWifi() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final AppPreferences storage = AppController.getInstance().getStore().getStorage();
        final String name = "3000_hf.zip";
        storage.setConfigId(7);
        storage.saveSecureBytes(name, new byte[]{1, 2, 3}, false);
        storage.setPreference(name, "{\"id\":\"7\"}");
        DeviceUtils.uploadFile(name, context);
        Host.runStarted(FileUploadManager.class);
        assertTrue(storage.getSavedFileQueue().contains(name));
        assertEquals("[]", Arrays.asList(new File(host.getRoot(), "files").list()).toString());

        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        FileUploadManager.start(context);
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !storage.getSavedFileQueue().contains(name);
            }
        }, FileUploadManager.class);
        assertEquals(3, new File(host.getRoot(), "files/" + name).length());
        assertEquals(null, storage.getPreference(name));
    }

    @Test
    public void reportTheServerRejectsIsDiscarded() throws Exception {
        upload("session_2000.txt", 9);
        assertEquals("[2:{\"status\":0,\"message\":\"unknown client 9\"}]", replies.toString());
        assertFalse(new File(host.getRoot(), "files/session_2000.txt").exists());
    }
}
