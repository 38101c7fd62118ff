// Stand-in for the Naver Maps SDK's com.naver.maps.map.NaverMapOptions: initial settings handed to MapFragment.
package com.naver.maps.map;

import android.view.Gravity;
import androidx.annotation.NonNull;

public class NaverMapOptions {
    NaverMap.MapType mapType = NaverMap.MapType.Basic;
    int logoGravity = Gravity.BOTTOM | Gravity.START;
    boolean zoomControlEnabled = true, zoomGesturesEnabled = true, rotateGesturesEnabled = true, tiltGesturesEnabled = true;
    double minZoom = NaverMap.MINIMUM_ZOOM, maxZoom = NaverMap.MAXIMUM_ZOOM;
    final int[] contentPadding = new int[4];

    @NonNull public NaverMapOptions mapType(@NonNull NaverMap.MapType mapType) { this.mapType = mapType; return this; }
    @NonNull public NaverMapOptions logoGravity(int gravity) { this.logoGravity = gravity; return this; }
    @NonNull public NaverMapOptions zoomControlEnabled(boolean enabled) { this.zoomControlEnabled = enabled; return this; }
    @NonNull public NaverMapOptions zoomGesturesEnabled(boolean enabled) { this.zoomGesturesEnabled = enabled; return this; }
    @NonNull public NaverMapOptions rotateGesturesEnabled(boolean enabled) { this.rotateGesturesEnabled = enabled; return this; }
    @NonNull public NaverMapOptions tiltGesturesEnabled(boolean enabled) { this.tiltGesturesEnabled = enabled; return this; }
    @NonNull public NaverMapOptions minZoom(double zoom) { this.minZoom = zoom; return this; }
    @NonNull public NaverMapOptions maxZoom(double zoom) { this.maxZoom = zoom; return this; }

    @NonNull public NaverMapOptions contentPadding(int left, int top, int right, int bottom) {
        contentPadding[0] = left;
        contentPadding[1] = top;
        contentPadding[2] = right;
        contentPadding[3] = bottom;
        return this;
    }
}
