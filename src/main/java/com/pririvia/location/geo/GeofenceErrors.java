package com.pririvia.location.geo;

import android.content.Context;

/**
 * Text for the geofencing status codes reported in a GeofencingEvent.
 */
public class GeofenceErrors {

    public static String getErrorString(Context context, int errorCode) {
        switch (errorCode) {
            case 1000:
                return "Geofence service is not available now";
            case 1001:
                return "Too many geofences registered";
            case 1002:
                return "Too many pending intents for geofences";
            default:
                return "Unknown geofence error";
        }
    }
}
