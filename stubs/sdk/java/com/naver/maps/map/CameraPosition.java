// Stand-in for the Naver Maps SDK's com.naver.maps.map.CameraPosition: a camera target and zoom.
package com.naver.maps.map;

import androidx.annotation.NonNull;
import com.naver.maps.geometry.LatLng;

public final class CameraPosition {
    @NonNull public final LatLng target;
    public final double zoom;

    public CameraPosition(@NonNull LatLng target, double zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @NonNull @Override public String toString() { return "CameraPosition{target=" + target + ", zoom=" + zoom + "}"; }
}
