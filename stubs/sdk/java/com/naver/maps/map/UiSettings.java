// Stand-in for the Naver Maps SDK's com.naver.maps.map.UiSettings: keeps the gesture settings it is given.
package com.naver.maps.map;

public final class UiSettings {
    private boolean rotateGesturesEnabled, scrollGesturesEnabled = true, zoomGesturesEnabled, tiltGesturesEnabled, zoomControlEnabled;
    /**
     * The frictions start at 0 here, unlike the Naver SDK's UiSettings, which starts them at
     * non-zero defaults.
     */
    private float rotateGesturesFriction, scrollGesturesFriction, zoomGesturesFriction;
    private final int logoGravity;

    UiSettings(NaverMapOptions options) {
        rotateGesturesEnabled = options.rotateGesturesEnabled;
        zoomGesturesEnabled = options.zoomGesturesEnabled;
        tiltGesturesEnabled = options.tiltGesturesEnabled;
        zoomControlEnabled = options.zoomControlEnabled;
        logoGravity = options.logoGravity;
    }

    public void setRotateGesturesEnabled(boolean enabled) { rotateGesturesEnabled = enabled; }
    public void setRotateGesturesFriction(float friction) { rotateGesturesFriction = friction; }
    public void setScrollGesturesEnabled(boolean enabled) { scrollGesturesEnabled = enabled; }
    public void setScrollGesturesFriction(float friction) { scrollGesturesFriction = friction; }
    public void setZoomGesturesEnabled(boolean enabled) { zoomGesturesEnabled = enabled; }
    public void setZoomGesturesFriction(float friction) { zoomGesturesFriction = friction; }

    public boolean isRotateGesturesEnabled() { return rotateGesturesEnabled; }
    public float getRotateGesturesFriction() { return rotateGesturesFriction; }
    public boolean isScrollGesturesEnabled() { return scrollGesturesEnabled; }
    public float getScrollGesturesFriction() { return scrollGesturesFriction; }
    public boolean isZoomGesturesEnabled() { return zoomGesturesEnabled; }
    public float getZoomGesturesFriction() { return zoomGesturesFriction; }
    public boolean isTiltGesturesEnabled() { return tiltGesturesEnabled; }
    public boolean isZoomControlEnabled() { return zoomControlEnabled; }
    public int getLogoGravity() { return logoGravity; }
}
