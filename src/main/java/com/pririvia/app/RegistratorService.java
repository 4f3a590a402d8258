package com.pririvia.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.pririvia.io.network.RequestSender;
import com.pririvia.io.network.light.NetworkManager;
import com.pririvia.io.network.light.request.BaseResponse;
import com.pririvia.io.network.light.request.LegoLoginResponse;
import com.pririvia.io.network.light.request.RegisterResponse;
import com.pririvia.Resources;
import com.pririvia.io.storage.AppPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the install with the server and stores the client id it gives, signs a driver in by
 * phone and code first when both are given, and sends the device's location once. Progress and
 * the outcome go to the "receiver" extra with the codes LoginCallback reads: 300/1000 locating,
 * 100 configuring, 101 success, 301 rejected with the server's message in "sdsc", 201/202
 * connection error of the sign-in or the registration. A start without a receiver retries a failed
 * send after default_reg_retry_mins or default_geo_retry_mins.
 */
public class RegistratorService extends Service {

    public static final String ACTION_REGISTER = "com.S.app.R.perform_reg";
    public static final String ACTION_GEOLOCATION = "com.S.app.R.perform_geo";
    public static final String ACTION_SDK_REGISTER = "com.S.app.R.perform_s_reg";

    private int pending;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        ResultReceiver receiver = action != null ? (ResultReceiver) intent.getParcelableExtra("receiver") : null;
        if (ACTION_REGISTER.equals(action)) {
            pending++;
            String phone = intent.getStringExtra("phone");
            String code = intent.getStringExtra("code");
            if (phone != null && code != null) {
                report(receiver, 300, null);
                RequestSender.sendLogin(phone, code, getUrl("drv_upload/lego_login"), this, new LoginListener(intent, receiver));
            } else {
                register(new JSONObject(), intent, receiver);
            }
        } else if (ACTION_SDK_REGISTER.equals(action)) {
            pending++;
            getStorage().setDriveGuid(intent.getStringExtra("d_guid"));
            JSONObject json = new JSONObject();
            try {
                json.put("appID", intent.getIntExtra("aapid", 0));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            register(json, intent, receiver);
        } else if (ACTION_GEOLOCATION.equals(action)) {
            pending++;
            sendGeolocation(intent);
        }
        if (pending == 0) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    private void register(JSONObject json, Intent intent, ResultReceiver receiver) {
        if (DeviceUtils.isClientIdSet()) {
            report(receiver, 101, null);
            done();
            return;
        }
        try {
            if (getStorage().getDriveGuid() != null) {
                json.put("driverGUID", getStorage().getDriveGuid());
            }
            if (getStorage().getCarrierId() != null) {
                json.put("carrierID", getStorage().getCarrierId());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        report(receiver, 1000, null);
        RequestSender.sendRegistration(json.toString(), getUrl("drv_upload/register"), this, new RegistrationListener(intent, receiver));
    }

    private void sendGeolocation(Intent intent) {
        JSONObject json = new JSONObject();
        Location location = getLastLocation();
        try {
            if (location != null) {
                json.put("lat", location.getLatitude());
                json.put("lon", location.getLongitude());
                json.put("accuracy", location.getAccuracy());
                json.put("time", location.getTime());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestSender.sendGeolocation(json.toString(), this, new GeolocationListener(intent));
    }

    private Location getLastLocation() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        try {
            location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location == null) {
                location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return location;
    }

    void onLogin(LegoLoginResponse response, Intent intent, ResultReceiver receiver) {
        if (response.getStatus() == 1) {
            getStorage().setDriveGuid(response.getDriverGuid());
            getStorage().setCarrierId(response.getCarrierId());
            if (DeviceUtils.isClientIdSet()) {
                report(receiver, 101, null);
                done();
            } else {
                register(new JSONObject(), intent, receiver);
            }
        } else if (response.getStatus() == 3) {
            report(receiver, 301, response.getMessage());
            done();
        } else {
            report(receiver, 201, null);
            retry(intent, receiver, Resources.IntegerRes.default_reg_retry_mins);
            done();
        }
    }

    void onRegistration(RegisterResponse response, Intent intent, ResultReceiver receiver) {
        if (response.getStatus() == 1 && response.getConfigId() > 0) {
            report(receiver, 100, null);
            getStorage().setUserId(Integer.parseInt(response.getRegistrationId()));
            getStorage().setConfigId(response.getConfigId());
            ConfigurationManager.start(this, true);
            report(receiver, 101, null);
        } else if (response.getStatus() == 3) {
            report(receiver, 301, null);
        } else {
            report(receiver, 202, null);
            retry(intent, receiver, Resources.IntegerRes.default_reg_retry_mins);
        }
        done();
    }

    void onGeolocation(BaseResponse response, Intent intent) {
        if (response.getStatus() == 1) {
            getStorage().setGeoDataSent(true);
        } else if (response.getStatus() == 2) {
            retry(intent, null, Resources.IntegerRes.default_geo_retry_mins);
        }
        done();
    }

    private void retry(Intent intent, ResultReceiver receiver, int minutesRes) {
        // A screen waiting on the receiver decides itself whether to try again.
        if (receiver == null) {
            long time = System.currentTimeMillis() + 60000L * getResources().getInteger(minutesRes);
            PendingIntent pi = PendingIntent.getService(this, 0, new Intent(intent), PendingIntent.FLAG_UPDATE_CURRENT);
            ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC, time, pi);
        }
    }

    private void report(ResultReceiver receiver, int code, String description) {
        if (receiver != null) {
            Bundle data = null;
            if (description != null) {
                data = new Bundle();
                data.putString("sdsc", description);
            }
            receiver.send(code, data);
        }
    }

    private void done() {
        if (--pending <= 0) {
            stopSelf();
        }
    }

    private String getUrl(String path) {
        return AppController.getInstance().getStore().getConfig().getDomain() + path;
    }

    private static AppPreferences getStorage() {
        return AppController.getInstance().getStore().getStorage();
    }

    private class LoginListener implements NetworkManager.ResponseCallback {
        final Intent intent;
        final ResultReceiver receiver;

        LoginListener(Intent intent, ResultReceiver receiver) {
            this.intent = intent;
            this.receiver = receiver;
        }

        @Override
        public void onResponse(BaseResponse response) {
            onLogin((LegoLoginResponse) response, intent, receiver);
        }
    }

    private class RegistrationListener implements NetworkManager.ResponseCallback {
        final Intent intent;
        final ResultReceiver receiver;

        RegistrationListener(Intent intent, ResultReceiver receiver) {
            this.intent = intent;
            this.receiver = receiver;
        }

        @Override
        public void onResponse(BaseResponse response) {
            onRegistration((RegisterResponse) response, intent, receiver);
        }
    }

    private class GeolocationListener implements NetworkManager.ResponseCallback {
        final Intent intent;

        GeolocationListener(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void onResponse(BaseResponse response) {
            onGeolocation(response, intent);
        }
    }
}
