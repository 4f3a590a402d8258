package com.pririvia.location.geo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pririvia.co.de.engine.EventLogger;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Turns geofencing intents into local broadcasts carrying the transition and the triggering ids.
 */
public class RecTrIntentService extends IntentService {
    public static final String CLASS_TAG = RecTrIntentService.class.getCanonicalName();

    public RecTrIntentService() {
        super("ReceiveTransitionsIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent){

        String action = null;

        Intent launchIntentForPackage = new Intent();
        launchIntentForPackage.addCategory("com.pririvia.dt.g.CA_LO_S");

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        if (geofencingEvent != null) {

            if (geofencingEvent.hasError()) {
                int errorCode = geofencingEvent.getErrorCode();
                String errorMessage = GeofenceErrors.getErrorString(this, errorCode);
                // Code 1000 is logged as lost network location and every other code as a general
                // error, each as "code:message".
                if (errorCode == 1000) {
                    EventLogger.getInstance().logEvent(EventLogger.EventType.app_lost_net_loc, String.valueOf(errorCode) + ":" + errorMessage);
                } else {
                    EventLogger.getInstance().logEvent(EventLogger.EventType.gpls_error, String.valueOf(errorCode) + ":" + errorMessage);
                }
            } else {
                int transition = geofencingEvent.getGeofenceTransition();

                // Only enter and exit are broadcast; any other transition is dropped without a
                // log.
                if (
                        (transition == Geofence.GEOFENCE_TRANSITION_ENTER) ||
                                (transition == Geofence.GEOFENCE_TRANSITION_EXIT)
                        ) {

                    List<Geofence> lfence = geofencingEvent.getTriggeringGeofences();
                    String[] tfnc = new String[lfence.size()];
                    for (int i = 0; i < lfence.size(); i++) {
                        Geofence geofence = lfence.get(i);
                        tfnc[i] = geofence.getRequestId();
                    }
                    // Ids are joined with ':', for example "a:b". An id that contains ':' cannot
                    // be split back apart.
                    String trigIds = TextUtils.join(":", tfnc);

                    action = transitionName(transition);

                    SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy");


                    Intent geofenceBroadcastIntent = new Intent();
                    geofenceBroadcastIntent.setAction("com.pririvia.dt.TDGTr");
                    geofenceBroadcastIntent.putExtra("com.pririvia.dt.TDGTrType", action);
                    geofenceBroadcastIntent.putExtra("com.pririvia.dt.TDGTrTriggeredIds", trigIds);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(geofenceBroadcastIntent);
                }
            }
        }
        // Reached on every path, including a null event or an error, so the wake lock taken by
        // RecTrBroadcast is always released.
        RecTrBroadcast.completeWakefulIntent(intent);
    }

    /**
     * Returns "in" or "out", or "unk" for any other value.
     */
    private String transitionName(int transition) {
        String res = "unk";
        switch (transition) {
            case Geofence
                    .GEOFENCE_TRANSITION_ENTER:
                res = "in";
                break;
            case Geofence
                    .GEOFENCE_TRANSITION_EXIT:
                res = "out";
                break;
        }
        return res;
    }
}
