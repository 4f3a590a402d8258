/*
 * Builds sets of geofence wrappers around a centre point and picks spaced points from a recorded
 * trail. circleAround and doubleCircleAround use buildCircle, which adds an optional centre fence
 * plus fences spread evenly by heading. Each of those is placed through offsetPoint's spherical
 * destination formula. pointsAround stacks fences of the given radii on one centre. pickLatLngs
 * walks a trail of [lat, lng] lists from its end to return up to four points.
 */
package com.pririvia.co.de.engine;

import com.pririvia.co.DeviceUtils;
import com.pririvia.location.geo.GWrapper;
import com.pririvia.v3.model.DrvLocation;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class GeoCircles {

    public static List<GWrapper> circleAround(double lat, double lng, float radius, String prefix) {
        return buildCircle(lat, lng, radius, 3, prefix, 180, true, 3, 0);
    }

    public static List<GWrapper> doubleCircleAround(double lat, double lng, float radius, String prefix) {
        // The inner ring has ids 0-3 including the centre. The outer ring uses 1.5x the radius,
        // ids 5-7 and headings rotated 30 degrees against the inner ring: 270/30/150 versus
        // 240/360/120 degrees.
        List<GWrapper> result = buildCircle(lat, lng, radius, 3, prefix, 180, true, 3, 0);
        result.addAll(buildCircle(lat, lng, 1.5f * radius, 3, prefix, 210, false, 3, 4));
        return result;
    }

    public static List<GWrapper> pointsAround(double lat, double lng, float[] radiuses, String prefix) {
        return buildWrappers(lat, lng, radiuses, prefix, -1L, 3);
    }

    private static List<GWrapper> buildWrappers(double lat, double lng, float[] radiuses, String prefix, long expiration, int transitions) {
        List<GWrapper> result = new ArrayList<>(radiuses.length);
        int i = 0;
        for (float radius : radiuses) {
            // Ids are the index followed by prefix, e.g. "0"+prefix, then "1"+prefix; every fence
            // shares the centre and the passed expiration.
            result.add(new GWrapper(i + prefix, lng, lat, radius, expiration, transitions));
            i++;
        }
        return result;
    }

    // optional center fence plus `count` fences placed evenly around it
    private static List<GWrapper> buildCircle(double lat, double lng, float radius, int count, String prefix, int angle, boolean includeCenter, int transitions, int startIndex) {
        int index;
        // For count 3, cos(pi/6)*2 ≈ 1.732, so radius 100 gives 173.2. This value reaches
        // offsetPoint as tapRadius while radius is the offset, so each outer fence sits 100 m from
        // the centre with radius about 173.2.
        float distance = (float) (Math.cos(3.141592653589793d / (2 * count)) * radius * 2.0d);
        List<GWrapper> result = new ArrayList<>();
        if (includeCenter) {
            result.add(new GWrapper((startIndex + 0) + prefix, lng, lat, radius, -1L, transitions));
        }
        for (int i = 0; i < count; i++) {
            // Headings are (2i+1)*180/count + angle. With count 3 and angle 180 they are 240, 360
            // and 480 degrees, 120 degrees apart; values over 360 work because only their sine and
            // cosine are used.
            float heading = ((((i * 2) + 1) * 180.0f) / count) + angle;
            index = startIndex + i;
            // Outer ids start at startIndex+1, leaving startIndex for the centre.
            result.add(offsetPoint(lat, lng, radius, distance, heading, (index + 1) + prefix, -1L, transitions));
        }
        return result;
    }

    // walks the trail backwards and picks up to four points spaced apart, then fills up towards the location
    public static LatLng[] pickLatLngs(LinkedList<LinkedList<Double>> trail, DrvLocation location) {
        // Fewer than two trail entries give an empty array.
        if (trail == null || trail.size() < 2) {
            return new LatLng[0];
        }
        int distance = 1000;
        LatLng previous = null;
        ArrayList<LatLng> res = new ArrayList<>();
        // Index 0 is never visited, and the last entry serves only as the first anchor and is not
        // itself returned.
        for (int i = trail.size() - 1; i > 0; i--) {
            LinkedList<Double> mark = trail.get(i);
            LatLng ll = new LatLng(mark.get(0).doubleValue(), mark.get(1).doubleValue());
            if (previous != null) {
                // A point is kept once it is at least `distance` from the anchor; closer points
                // leave the anchor unchanged. E.g. with points 400, 800 and 1100 m from the start,
                // only the 1100 m one is picked.
                if (DeviceUtils.distanceMeters(ll, previous) >= distance) {
                    res.add(ll);
                    if (res.size() == 1) {
                        // After the first pick the spacing drops to 750 m, which is also the step
                        // used by the fill loop below.
                        distance = 750;
                    }
                    if (res.size() == 4) {
                        break;
                    }
                } else {
                    ll = previous;
                }
            }
            previous = ll;
        }
        if (res.size() < 4 && location != null) {
            int moreCount = 4 - res.size();
            LinkedList<Double> mark2 = trail.get(trail.size() - 1);
            LatLng root = new LatLng(mark2.get(0).doubleValue(), mark2.get(1).doubleValue());
            if (res.size() > 0) {
                root = res.get(res.size() - 1);
            }
            // The fill runs only while the current root is closer to the location than the
            // spacing, and adds at most 4 - res.size() points from DeviceUtils.offsetPoint.
            while (moreCount > 0 && DeviceUtils.distanceMeters(root, location.toLatLng()) < distance) {
                LatLng next = DeviceUtils.offsetPoint(root, location.toLatLng(), distance);
                res.add(next);
                root = next;
                moreCount--;
            }
        }
        return res.toArray(new LatLng[res.size()]);
    }

    // destination point from a start point, distance and bearing on a sphere of the earth's radius
    private static GWrapper offsetPoint(double srcLat, double srcLng, float distance, float tapRadius, float heading, String id, long expiration, int transitions) {
        // This is the angular distance in radians, metres divided by 6378137, e.g. 100 m gives
        // about 1.57e-5.
        double br = distance / 6378137.0f;
        float rad = 0.01745327f * heading;
        double srcLatRad = 0.0174532700330019d * srcLat;
        // With heading 0 the sine term raises latitude and the longitude term is zero, so headings
        // run clockwise from north; 90 degrees moves east.
        double latRad = Math.asin((Math.sin(srcLatRad) * Math.cos(br)) + (Math.cos(srcLatRad) * Math.sin(br) * Math.cos(rad)));
        double lngRad = Math.atan2(Math.sin(rad) * Math.sin(br) * Math.cos(srcLatRad), Math.cos(br) - (Math.sin(srcLatRad) * Math.sin(latRad))) + (0.0174532700330019d * srcLng);
        // Results are converted back to degrees and passed longitude first, matching the GWrapper
        // argument order used in buildWrappers.
        return new GWrapper(id, lngRad / 0.0174532700330019d, latRad / 0.0174532700330019d, tapRadius, expiration, transitions);
    }
}
