package com.pririvia.io.network;

import android.content.Context;

import com.pririvia.app.AppController;
import com.pririvia.io.network.light.NetworkManager;
import com.pririvia.io.network.light.request.ARequest;
import com.pririvia.io.network.light.request.AppsInfoRequest;
import com.pririvia.io.network.light.request.BRequest;
import com.pririvia.io.network.light.request.CalendarRequest;
import com.pririvia.io.network.light.request.ConfigRequest;
import com.pririvia.io.network.light.request.FBRegRequest;
import com.pririvia.io.network.light.request.GeolocationRequest;
import com.pririvia.io.network.light.request.LegoLoginRequest;
import com.pririvia.io.network.light.request.MarketVersionRequest;
import com.pririvia.io.network.light.request.PubTransRequest;
import com.pririvia.io.network.light.request.RegisterRequest;
import com.pririvia.io.network.light.request.TripUpdateRequest;
import com.pririvia.v3.model.TripTypeLog;

/**
 * Static helpers that each build one engine request and pass it, with the caller's context and
 * callback, to the NetworkManager singleton.
 */
public class RequestSender {

    public static void sendConfig(int configId, int configVersion, Context context, NetworkManager.ResponseCallback callback) {
        NetworkManager.getInstance().send(new ConfigRequest(configId, configVersion), context, callback);
    }

    public static void sendMarketVersion(Context context, NetworkManager.ResponseCallback callback) {
        NetworkManager.getInstance().send(new MarketVersionRequest(), context, callback);
    }

    public static void sendCalendar(String calendarId, Context context, NetworkManager.ResponseCallback callback) {
        NetworkManager.getInstance().send(new CalendarRequest(calendarId), context, callback);
    }

    public static void sendTripUpdate(TripTypeLog log, Context context, NetworkManager.ResponseCallback callback) {
        NetworkManager.getInstance().send(new TripUpdateRequest(log), context, callback);
    }

    public static void sendAppsInfo(Context context, NetworkManager.ResponseCallback callback) {
        String url = AppController.getInstance().getStore().getConfig().getDomain() + "drv_upload/apps_info";
        boolean enabled = AppController.getInstance().getStore().getConfig().isAppsInfoEnabled();
        NetworkManager.getInstance().send(new AppsInfoRequest(url, enabled), context, callback);
    }

    public static void sendARequest(Context context, String bundle, String hash, NetworkManager.ResponseCallback callback) {
        NetworkManager.getInstance().send(new ARequest(bundle, hash), context, callback);
    }

    public static void sendBRequest(Context context, String bundle, String hash, NetworkManager.ResponseCallback callback) {
        NetworkManager.getInstance().send(new BRequest(bundle, hash), context, callback);
    }

    public static void sendRegistration(String json, String regUrl, Context context, NetworkManager.ResponseCallback callback) {
        NetworkManager.getInstance().send(new RegisterRequest(json, regUrl), context, callback);
    }

    public static void sendLogin(String phone, String code, String regUrl, Context context, NetworkManager.ResponseCallback callback) {
        NetworkManager.getInstance().send(new LegoLoginRequest(phone, code, regUrl), context, callback);
    }

    public static void sendGeolocation(String locationJson, Context context, NetworkManager.ResponseCallback callback) {
        NetworkManager.getInstance().send(new GeolocationRequest(locationJson), context, callback);
    }

    public static void sendPubTrans(Context context, NetworkManager.ResponseCallback callback) {
        NetworkManager.getInstance().send(new PubTransRequest(), context, callback);
    }

    public static void uploadProfile(String profileJson, Context context, NetworkManager.ResponseCallback callback) {
        NetworkManager.getInstance().send(new FBRegRequest(profileJson), context, callback);
    }

    /**
     * Sends nothing itself; starting the service makes it send the queued and persisted requests.
     */
    public static void doNothing(String tag, Context context) {
        NetworkManager.startService(context);
    }
}
