package com.pririvia.co.common.remote;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pririvia.app.AppController;
import com.pririvia.io.network.light.NetworkManager;
import com.pririvia.io.network.light.request.BaseResponse;
import com.pririvia.io.network.light.request.GCMUploadRequest;
import com.pririvia.io.storage.AppPreferences;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Obtains the push token once and uploads it with the user id until the server accepts it.
 */
public class GCMManagerService extends IntentService {
    public static final String CLASS_NAME = GCMManagerService.class.getCanonicalName();

    public GCMManagerService() {
        super(CLASS_NAME);
    }

    public static boolean needsRegistration() {
        AppPreferences prefs = AppController.getInstance().getStore().getStorage();
        return TextUtils.isEmpty(prefs.getGcmRegId()) || !prefs.isGcmRegIdSent();
    }

    public static void requestRegistration(Context context) {
        Intent intent = new Intent(context, GCMManagerService.class);
        intent.setAction("gcm_reg");
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AppPreferences prefs = AppController.getInstance().getStore().getStorage();
        String token = prefs.getGcmRegId();
        if (TextUtils.isEmpty(token)) {
            // The notifier names the sender; none means push is not used.
            String senderId = AppController.getInstance().getStore().getNotifier().buildTitle(getApplicationContext());
            if (TextUtils.isEmpty(senderId)) {
                return;
            }
            try {
                token = GoogleCloudMessaging.getInstance(getApplicationContext()).register(senderId);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            prefs.setGcmRegId(token);
            prefs.setGcmRegIdSent(false);
        }
        NetworkManager.getInstance().send(new GCMUploadRequest(token, prefs.getUserId()), getApplicationContext(), new NetworkManager.ResponseCallback() {
            @Override
            public void onResponse(BaseResponse response) {
                if (response.getStatus() == 1) {
                    prefs.setGcmRegIdSent(true);
                }
            }
        });
    }
}
