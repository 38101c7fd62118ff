// Stand-in for the Naver Maps SDK's com.naver.maps.map.CameraUpdate: a camera move that NaverMap.moveCamera applies.
package com.naver.maps.map;

import android.graphics.PointF;
import androidx.annotation.NonNull;
import com.naver.maps.geometry.LatLngBounds;

public class CameraUpdate {
    public static final int REASON_DEVELOPER = 0;
    public static final int REASON_GESTURE = -1;
    public static final int REASON_CONTROL = -2;
    public static final int REASON_LOCATION = -3;

    final CameraPosition position;
    final LatLngBounds bounds;
    final PointF scroll;
    final double zoomDelta;
    CameraAnimation animation = CameraAnimation.None;
    long duration;
    int reason = REASON_DEVELOPER;

    private CameraUpdate(CameraPosition position, LatLngBounds bounds, PointF scroll, double zoomDelta) {
        this.position = position;
        this.bounds = bounds;
        this.scroll = scroll;
        this.zoomDelta = zoomDelta;
    }

    @NonNull public static CameraUpdate toCameraPosition(@NonNull CameraPosition position) {
        return new CameraUpdate(position, null, null, 0);
    }

    @NonNull public static CameraUpdate fitBounds(@NonNull LatLngBounds bounds) {
        return new CameraUpdate(null, bounds, null, 0);
    }

    @NonNull public static CameraUpdate zoomBy(double delta) {
        return new CameraUpdate(null, null, null, delta);
    }

    /** Moves the camera by a screen offset in pixels (used for drag gestures on the MapView). */
    static CameraUpdate scrollBy(PointF delta) {
        // This is package-private here, for MapView's drags. The Naver SDK's CameraUpdate offers
        // scrollBy publicly.
        return new CameraUpdate(null, null, delta, 0);
    }

    @NonNull public CameraUpdate animate(@NonNull CameraAnimation animation, long durationMs) {
        this.animation = animation;
        this.duration = durationMs;
        return this;
    }

    @NonNull public CameraUpdate reason(int reason) {
        this.reason = reason;
        return this;
    }
}
