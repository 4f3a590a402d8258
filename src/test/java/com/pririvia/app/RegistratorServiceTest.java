package com.pririvia.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.pririvia.io.storage.AppPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RegistratorServiceTest {

    @Rule
    public Host host = new Host();

    private final List<Integer> codes = new ArrayList<Integer>();
    private final List<String> errors = new ArrayList<String>();

    private void register(String phone, String code) throws Exception {
        host.server();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, RegistratorService.class).setAction("com.S.app.R.perform_reg");
        if (phone != null) {
            intent.putExtra("phone", phone).putExtra("code", code);
        }
        intent.putExtra("receiver", new LoginCallback(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                codes.add(resultCode);
                super.onReceiveResult(resultCode, resultData);
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(LoginError error, String description) {
                errors.add(error + ":" + description);
            }

            @Override
            public void onProgress(String message) {
            }
        });
        context.startService(intent);
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return codes.contains(101) || !errors.isEmpty();
            }
        }, Host.SERVED);
    }

    @Test
    public void registrationStoresTheClientIdTheServerGave() throws Exception {
        AppPreferences storage = AppController.getInstance().getStore().getStorage();
        assertFalse(DeviceUtils.isClientIdSet());
        register(null, null);
        assertTrue(DeviceUtils.isClientIdSet());
        String clients = new String(Files.readAllBytes(new File(host.getRoot(), "clients.json").toPath()), "UTF-8");
        assertTrue(clients, clients.contains("\"" + DeviceUtils.getOrCreateDeviceId() + "\":" + storage.getConfigId()));
        assertEquals(storage.getConfigId(), storage.getUserId());
        assertTrue(codes.indexOf(100) < codes.indexOf(101));
    }

    @Test
    public void wrongCodeShowsTheServersMessageAndRegistersNothing() throws Exception {
        register("5551234567", "0000");
        assertEquals("[described_error:Wrong phone number or code]", errors.toString());
        assertFalse(DeviceUtils.isClientIdSet());
        assertFalse(new File(host.getRoot(), "records/register.jsonl").exists());
    }
}
