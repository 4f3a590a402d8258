/*
 * Keeps a map from trip start timestamp to trip type code, which Gson serializes under the
 * "updates" key. recordTripType logs the change, loads the stored log, inserts or replaces that
 * trip's entry and hands the log back to storage. toJson turns the map into an array of
 * {startTimeTS, tripType} objects. putTripType and toJson synchronize on the instance.
 */
package com.pririvia.v3.model;

import com.pririvia.app.AppController;
import com.pririvia.co.de.engine.EventLogger;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripTypeLog {
    @SerializedName("updates")
    private HashMap<Long, Integer> tripTypes;

    public boolean isEmpty() {
        // A null map means no type has been recorded yet, the same as an empty one.
        return tripTypes == null || tripTypes.size() == 0;
    }

    public static void recordTripType(long tripStartTS, int tripType) {
        // Uses the default locale and time zone; format receives the long timestamp as a Number.
        SimpleDateFormat format = new SimpleDateFormat("MM.dd.yyyy HH:mm:ss");
        EventLogger.getInstance().logEvent(EventLogger.EventType.debug, "Trip date:" + format.format(tripStartTS) + ", type changed to:" + typeName(tripType));
        // Read, add, store back: the loaded log gets the new entry and is then passed to
        // setTripUpdates.
        TripTypeLog tripTypes = AppController.getInstance().getStore().getStorage().getTripUpdates();
        tripTypes.putTripType(tripStartTS, tripType);
        AppController.getInstance().getStore().getStorage().setTripUpdates(tripTypes);
    }

    /**
     * Creates the map on first use; recording the same start timestamp again replaces the earlier
     * type.
     */
    synchronized void putTripType(long tripStart, int tripType){
        if (tripTypes == null) {
            tripTypes = new HashMap<>();
        }
        tripTypes.put(tripStart, tripType);
    }

    public synchronized JSONArray toJson() {
        JSONArray jsonArray = new JSONArray();
        try {
            // HashMap iteration order is unspecified, so the array entries are not in time order.
            for (long tripTS : tripTypes.keySet()) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("startTimeTS", tripTS);
                jsonObject.put("tripType", tripTypes.get(tripTS));
                jsonArray.put(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * Used only for the log message; codes without a case, such as 6 or 8, print "driver", the
     * same as 0.
     */
    private static String typeName(int tripTag) {
        String tripName;
        switch (tripTag) {
            case 0:
                tripName = "driver";
                break;
            case 1:
                tripName = "bus";
                break;
            case 2:
                tripName = "train";
                break;
            case 3:
                tripName = "taxi";
                break;
            case 4:
                tripName = "airplain";
                break;
            case 5:
                tripName = "boat";
                break;
            case 7:
                tripName = "passenger";
                break;
            case 15:
                tripName = "other_vehicle";
                break;
            default:
                tripName = "driver";
                break;
        }
        return tripName;
    }
}
