// Stand-in for the Naver Maps SDK's com.naver.maps.geometry.LatLng: a WGS84 point.
package com.naver.maps.geometry;

import androidx.annotation.NonNull;

public final class LatLng {
    static final double EARTH_RADIUS = 6378137;
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @NonNull public LatLng toLatLng() { return this; }

    /** Great-circle (haversine) distance in metres. */
    public double distanceTo(@NonNull LatLng other) {
        double p1 = Math.toRadians(latitude), p2 = Math.toRadians(other.latitude);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(other.longitude - longitude) / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** The point moved by the given metres north and east. */
    @NonNull public LatLng offset(double northMeter, double eastMeter) {
        return new LatLng(latitude + Math.toDegrees(northMeter / EARTH_RADIUS),
                longitude + Math.toDegrees(eastMeter / (EARTH_RADIUS * Math.cos(Math.toRadians(latitude)))));
    }

    @Override public boolean equals(Object o) {
        return o instanceof LatLng && ((LatLng) o).latitude == latitude && ((LatLng) o).longitude == longitude;
    }

    @Override public int hashCode() { return Double.hashCode(latitude) * 31 + Double.hashCode(longitude); }

    @NonNull @Override public String toString() { return "LatLng{latitude=" + latitude + ", longitude=" + longitude + "}"; }
}
