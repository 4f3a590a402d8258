/*
 * Fetches a driving route between two points in the background and hands it to a callback on the
 * main thread. buildRoute builds a Directions web-service URL, signed with HMAC-SHA1 when a key
 * and client id are stored. DirectionsFetcher downloads the response and parses the first route
 * into a DirectionsResult, and trimToTolerance cuts the decoded polyline at the first point near
 * the destination. A disabled compensation-route setting, or any step that fails, yields a null
 * result, which is still passed to the callback.
 */
package com.pririvia.co.de.engine;

import android.os.AsyncTask;
import android.util.Base64;

import com.pririvia.app.AppController;
import com.pririvia.co.DeviceUtils;
import com.pririvia.io.network.light.request.HttpUtils;
import com.pririvia.sdk.SDKConfig;
import com.google.android.gms.maps.model.LatLng;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inputs are fixed at construction, and an AsyncTask runs only once, so each route needs a new
 * instance.
 */
public class DirectionsTask extends AsyncTask<Void, Void, DirectionsTask.DirectionsResult> {
    public static final String className = DirectionsTask.class.getCanonicalName();

    private LatLng origin;
    private LatLng destination;
    /**
     * Distance in meters from the destination at which the decoded route is cut; the test is <=,
     * so 0 only matches a point whose distance is exactly 0.
     */
    private int toleranceMeters;
    /**
     * Held softly, so the callback can be cleared under memory pressure while the request runs;
     * the result is then dropped.
     */
    private SoftReference<DirectionsCallback> callbackRef;

    /**
     * Runs off the main thread, so all network and parsing work happens here through runFetch.
     */
    @Override
    protected DirectionsResult doInBackground(Void[] params) {
        return runFetch(params);
    }

    /**
     * Runs on the main thread after doInBackground has returned.
     */
    @Override
    protected void onPostExecute(DirectionsResult directionsResult) {
        deliverResult(directionsResult);
    }

    public DirectionsTask(LatLng origin, LatLng destination, int tolerance, DirectionsCallback callback) {
        this.origin = origin;
        this.destination = destination;
        toleranceMeters = tolerance;
        callbackRef = new SoftReference<>(callback);
    }

    protected DirectionsResult runFetch(Void... voids) {
        return buildRoute();
    }

    protected void deliverResult(DirectionsResult result) {
        if (callbackRef != null && callbackRef.get() != null) {
            callbackRef.get().onResult(result);
        }
    }

    /**
     * Returns null at the first failing step: setting off, null URL, or a parse without points.
     * With a null origin, destination or response it returns the still-null result.
     */
    private DirectionsResult buildRoute() {
        DirectionsResult result = null;
        if (!SDKConfig.getInstance().isCompensationRoute()) {
            return null;
        }
        if (origin != null && destination != null) {
            DirectionsFetcher fetcher = new DirectionsFetcher();

            String url = buildDirectionsUrl(origin.latitude, origin.longitude, destination.latitude, destination.longitude);
            if (url == null) return null;
            String response = fetcher.fetch(url);
            if (response != null) {
                result = fetcher.parseRoute(response);
                if (result == null || result.getPoints() == null) {
                    return null;
                }
                // The trimmed list replaces the decoded one, but distance and duration are kept as
                // parsed, so they still describe the full route.
                result.setPoints(trimToTolerance(result.getPoints()));
            }

        }
        return result;
    }

    /**
     * Finds the first point within toleranceMeters of the destination, comparing
     * DeviceUtils.distanceMeters as is. Of 10 points with index 3 in range, 0..3 plus the
     * destination remain, 5 points. If the match is the last point or there is none, the list is
     * returned unchanged.
     */
    private ArrayList<LatLng> trimToTolerance(ArrayList<LatLng> points) {
        if (points == null) return null;
        int i = 0;
        // Stops at the first index within tolerance; if there is none, i ends at points.size().
        while (i < points.size() && !(DeviceUtils.distanceMeters(points.get(i), destination) <= toleranceMeters)) {
            i++;
        }
        // An empty list gives i = 0 and size - 1 = -1, so it is returned unchanged.
        if (i < points.size() - 1 && i >= 0) {
            // keep the points up to the first one within tolerance, then end at the destination
            ArrayList<LatLng> shortened = new ArrayList<>(points.subList(0, Math.min(i + 1, points.size() - 1)));
            shortened.add(destination);
            points = shortened;
        }
        return points;
    }

    /**
     * Called on the main thread; the argument is null whenever buildRoute fails or is switched
     * off.
     */
    public interface DirectionsCallback {
        void onResult(DirectionsResult result);
    }

    /**
     * Builds the Directions API request URL, signed when a signing key and client id are set
     */
    public String buildDirectionsUrl(double startLat, double startLon, double destLat, double destLon) {
        StringBuilder sb = new StringBuilder();
        // Path and query are built without the host because signUrl signs exactly this string and
        // the host is prefixed afterwards. For origin (52.5, 13.4) the query starts
        // origin=52.5,13.4.
        sb.append("/maps/api/directions/json");
        sb.append("?");
        sb.append("origin=");
        sb.append(Double.toString(startLat));
        sb.append(",");
        sb.append(Double.toString(startLon));
        sb.append("&destination=");
        sb.append(Double.toString(destLat));
        sb.append(",");
        sb.append(Double.toString(destLon));
        sb.append("&sensor=false&mode=driving&alternatives=false");
        // second constructor part
        String googleAppKeyBase64 = AppController.getInstance().getStore().getNotifier().getTitle2();
        String clientID = AppController.getInstance().getStore().getNotifier().getLabel();

        String url;
        // Both values are needed for the signed form; if either is null, the unsigned URL carries
        // neither client nor signature.
        if (googleAppKeyBase64 != null && clientID != null) {
            sb.append("&");
            // client is appended before signing so it is part of the signed string.
            sb.append("client=").append(clientID);
            String properUrl = sb.toString();
            url = signUrl(googleAppKeyBase64, properUrl);
        } else {
            url = mapsHost() + sb.toString();
        }

        return url;
    }

    /**
     * The maps host is the configured server domain, without its trailing "/".
     */
    private static String mapsHost() {
        String domain = AppController.getInstance().getStore().getConfig().getDomain();
        // Only one trailing slash is dropped, so host/ becomes host and the path's own leading
        // slash joins the two.
        return domain.endsWith("/") ? domain.substring(0, domain.length() - 1) : domain;
    }

    /**
     * Signs the path and query with HMAC-SHA1, using the URL-safe Base64 key, and appends the
     * signature. Any exception leaves url null, which buildRoute treats as failure.
     */
    private String signUrl(String googleAppKeyBase64, String properUrl) {
        String url = null;
        try {
            byte[] binaryKey = Base64.decode(googleAppKeyBase64, Base64.URL_SAFE);
            Mac sha1 = Mac.getInstance("HmacSHA1");
            sha1.init(new SecretKeySpec(binaryKey, sha1.getAlgorithm()));
            byte[] digest = sha1.doFinal(properUrl.getBytes("UTF-8"));
            // A 20-byte HMAC-SHA1 digest encodes to 28 URL-safe characters ending in one =, and
            // URLEncoder then turns that = into %3D.
            String signBase64 = Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP);
            signBase64 = URLEncoder.encode(signBase64, "UTF-8");
            // The signature must be the last parameter, since anything appended after signing
            // would not be covered by it.
            url = mapsHost() + properUrl + "&" + "signature" + "=" + signBase64;
        } catch (Exception e) {
        }
        return url;
    }

    /**
     * Class for data model of directions service information (here will also be information of intermediate points
     * between start and end points
     */
    public static class DirectionsResult {
        private ArrayList<LatLng> points;
        /**
         * Duration and distance come from the value fields of the first leg only.
         */
        private long durationSeconds;
        private int distanceMeters;

        public ArrayList<LatLng> getPoints() {return points;}

        public void setPoints(ArrayList<LatLng> points) {this.points = points;}

        public long getDuration() {return durationSeconds;}

        public int getDistance() {return distanceMeters;}

    }

    /**
     * Class responsible for data fetching from google servers
     */
    public static class DirectionsFetcher {
        InputStream stream = null;
        JSONObject json = null;
        String responseBody = "";

        /**
         * Posts to the URL with an empty body and a callback bound to this fetcher, then returns
         * responseBody. If that still holds its initial empty string, parseRoute cannot parse it
         * and returns null. Exceptions are logged and fall through to the same return.
         */
        String fetch(String url) {
            try {
                HttpUtils.postBody(url, 1000, 1000, "", new ResponseBodyCallback(this));
            } catch (Exception e) {
                EventLogger.getInstance().logEvent(EventLogger.EventType.app_error, "cJfU");
                e.printStackTrace();
            }
            return responseBody;
        }

        /**
         * Reads only routes[0] and legs[0]. A missing key, an empty routes array or a broken
         * polyline throws, is logged, and leads to null.
         */
        DirectionsResult parseRoute(String data) {
            try {
                DirectionsResult directionsResult = new DirectionsResult();

                JSONObject jObject = new JSONObject(data);
                JSONArray rutes = jObject.getJSONArray("routes");
                JSONObject route = rutes.getJSONObject(0);

                JSONObject poly = route.getJSONObject("overview_polyline");
                JSONObject leg = route.getJSONArray("legs").getJSONObject(0);
                JSONObject distance = leg.getJSONObject("distance");
                JSONObject duration = leg.getJSONObject("duration");
                String polyPoints = poly.getString("points");

                directionsResult.distanceMeters = distance.getInt("value");
                directionsResult.durationSeconds = duration.getLong("value");

                directionsResult.points = decodePolyline(polyPoints);

                return directionsResult;
            } catch (JSONException je) {
                EventLogger.getInstance().logEvent(EventLogger.EventType.app_error, "cPrP" + je.getMessage());
                je.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                EventLogger.getInstance().logEvent(EventLogger.EventType.app_error, "cPr" + e.getMessage());
            }
            return null;
        }

        /**
         * Method to decode polyLine points
         */
        private ArrayList<LatLng> decodePolyline(String encodedPoints) {
            // Decodes the encoded-polyline format. Each coordinate is a delta from the previous
            // point, stored as 5-bit chunks in characters offset by 63, with bit 0x20 marking that
            // more chunks follow.
            ArrayList<LatLng> poly = new ArrayList<LatLng>();
            int index = 0, len = encodedPoints.length();
            int lat = 0, lng = 0;

            while (index < len) {
                int b, shift = 0, result = 0;
                do {
                    b = encodedPoints.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // An odd value means negative, via ~(result >> 1). Example: for "A@", 'A' - 63 = 2
                // gives dlat = 1, and '@' - 63 = 1 gives dlng = ~0 = -1, so the point is (0.00001,
                // -0.00001).
                int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
                lat += dlat;

                shift = 0;
                result = 0;
                do {
                    // A string cut off in the middle of a value throws
                    // StringIndexOutOfBoundsException here, which parseRoute catches.
                    b = encodedPoints.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
                lng += dlng;

                // Dividing the accumulated integers by 1E5 gives degrees with five decimal places.
                poly.add(new LatLng((double) lat / 1E5, (double) lng / 1E5));
            }

            return poly;
        }

    }

}
