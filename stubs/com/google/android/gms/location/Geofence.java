/*
 * Stand-in for Google Play Services location: com.google.android.gms.location.Geofence and its
 * Builder (a circle around a point, with an id, transition types and a lifetime).
 */
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String requestId;
        private int transitionTypes;
        private double latitude;
        private double longitude;
        private float radius;
        private long expirationDuration;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis;
            return this;
        }

        public Geofence build() {
            long expiry = expirationDuration < 0 ? NEVER_EXPIRE : System.currentTimeMillis() + expirationDuration;
            return new Circle(requestId, transitionTypes, latitude, longitude, radius, expiry);
        }
    }

    /**
     * The geofence the Builder makes. expiry is a wall-clock time, or NEVER_EXPIRE.
     */
    final class Circle implements Geofence {
        final String requestId;
        final int transitionTypes;
        final double latitude;
        final double longitude;
        final float radius;
        final long expiry;

        Circle(String requestId, int transitionTypes, double latitude, double longitude, float radius, long expiry) {
            this.requestId = requestId;
            this.transitionTypes = transitionTypes;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.expiry = expiry;
        }

        @Override
        public String getRequestId() {
            return requestId;
        }
    }
}
