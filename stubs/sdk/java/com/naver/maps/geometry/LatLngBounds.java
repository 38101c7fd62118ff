// Stand-in for the Naver Maps SDK's com.naver.maps.geometry.LatLngBounds: a south-west/north-east box.
package com.naver.maps.geometry;

import androidx.annotation.NonNull;

public final class LatLngBounds {
    private final LatLng southWest;
    private final LatLng northEast;

    public LatLngBounds(@NonNull LatLng southWest, @NonNull LatLng northEast) {
        this.southWest = southWest;
        this.northEast = northEast;
    }

    @NonNull public LatLng getSouthWest() { return southWest; }
    @NonNull public LatLng getNorthEast() { return northEast; }
    @NonNull public LatLng getNorthWest() { return new LatLng(northEast.latitude, southWest.longitude); }
    @NonNull public LatLng getSouthEast() { return new LatLng(southWest.latitude, northEast.longitude); }

    @NonNull public LatLng getCenter() {
        return new LatLng((southWest.latitude + northEast.latitude) / 2, (southWest.longitude + northEast.longitude) / 2);
    }

    /** The bounds widened by the given metres on every side. */
    @NonNull public LatLngBounds buffer(double meter) {
        return new LatLngBounds(southWest.offset(-meter, -meter), northEast.offset(meter, meter));
    }

    @NonNull @Override public String toString() { return "LatLngBounds{southWest=" + southWest + ", northEast=" + northEast + "}"; }

    public static final class Builder {
        private double south = Double.NaN, west, north, east;

        @NonNull public Builder include(@NonNull LatLng p) {
            if (Double.isNaN(south)) {
                south = north = p.latitude;
                west = east = p.longitude;
            } else {
                south = Math.min(south, p.latitude);
                north = Math.max(north, p.latitude);
                west = Math.min(west, p.longitude);
                east = Math.max(east, p.longitude);
            }
            return this;
        }

        @NonNull public LatLngBounds build() {
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
