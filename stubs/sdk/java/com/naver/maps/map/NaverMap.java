// Stand-in for the Naver Maps SDK's com.naver.maps.map.NaverMap: draws nothing, keeps the camera, settings and
// listeners, and moves the camera (Web Mercator, 256 dp world at zoom 0) as CameraUpdates ask.
package com.naver.maps.map;

import android.util.DisplayMetrics;
import androidx.annotation.NonNull;
import com.naver.maps.geometry.LatLng;
import com.naver.maps.geometry.LatLngBounds;
import com.naver.maps.map.overlay.LocationOverlay;
import com.naver.maps.map.overlay.Overlay;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NaverMap {
    public static final double MINIMUM_ZOOM = 0;
    public static final double MAXIMUM_ZOOM = 21;
    public static final CameraPosition DEFAULT_CAMERA_POSITION = new CameraPosition(new LatLng(37.5666102, 126.9783881), 14);

    public enum MapType { Basic }

    public interface OnCameraChangeListener { void onCameraChange(int reason, boolean animated); }

    public interface OnCameraIdleListener { void onCameraIdle(); }

    private final MapView mapView;
    private final UiSettings uiSettings;
    private final LocationOverlay locationOverlay = new LocationOverlay();
    private final List<OnCameraChangeListener> changeListeners = new CopyOnWriteArrayList<>();
    private final List<OnCameraIdleListener> idleListeners = new CopyOnWriteArrayList<>();
    private final List<Overlay> overlays = new CopyOnWriteArrayList<>();
    private final MapType mapType;
    private final double minZoom, maxZoom;
    private final int[] contentPadding;
    private CameraPosition cameraPosition;

    NaverMap(MapView mapView, NaverMapOptions options) {
        this.mapView = mapView;
        uiSettings = new UiSettings(options);
        mapType = options.mapType;
        minZoom = options.minZoom;
        maxZoom = options.maxZoom;
        contentPadding = options.contentPadding.clone();
        cameraPosition = new CameraPosition(DEFAULT_CAMERA_POSITION.target, clampZoom(DEFAULT_CAMERA_POSITION.zoom));
        locationOverlay.setMap(this);
    }

    @NonNull public UiSettings getUiSettings() { return uiSettings; }
    /** Stand-in only: the overlays on the map, as it would draw them. */
    @NonNull public List<Overlay> getOverlays() { return overlays; }
    @NonNull public LocationOverlay getLocationOverlay() { return locationOverlay; }
    @NonNull public CameraPosition getCameraPosition() { return cameraPosition; }
    @NonNull public MapType getMapType() { return mapType; }
    public double getMinZoom() { return minZoom; }
    public double getMaxZoom() { return maxZoom; }
    @NonNull public int[] getContentPadding() { return contentPadding.clone(); }

    public void setContentPadding(int left, int top, int right, int bottom) {
        contentPadding[0] = left;
        contentPadding[1] = top;
        contentPadding[2] = right;
        contentPadding[3] = bottom;
    }

    public void addOnCameraChangeListener(@NonNull OnCameraChangeListener listener) { changeListeners.add(listener); }
    public void addOnCameraIdleListener(@NonNull OnCameraIdleListener listener) { idleListeners.add(listener); }

    /** Applies the update, tells the change listeners, then (except mid-gesture) the idle listeners. */
    public void moveCamera(@NonNull CameraUpdate update) {
        LatLng target = cameraPosition.target;
        double zoom = cameraPosition.zoom;
        if (update.position != null) {
            target = update.position.target;
            zoom = update.position.zoom;
        } else if (update.bounds != null) {
            LatLngBounds b = update.bounds;
            double x1 = x(b.getSouthWest().longitude), x2 = x(b.getNorthEast().longitude);
            double y1 = y(b.getNorthEast().latitude), y2 = y(b.getSouthWest().latitude);
            target = latLng((x1 + x2) / 2, (y1 + y2) / 2);
            DisplayMetrics dm = mapView.getResources().getDisplayMetrics();
            int w = mapView.getWidth() > 0 ? mapView.getWidth() : dm.widthPixels;
            int h = mapView.getHeight() > 0 ? mapView.getHeight() : dm.heightPixels;
            double unit = 256 * dm.density;
            zoom = Math.min(log2(Math.max(1, w - contentPadding[0] - contentPadding[2]) / (unit * (x2 - x1))),
                    log2(Math.max(1, h - contentPadding[1] - contentPadding[3]) / (unit * (y2 - y1))));
        } else if (update.scroll != null) {
            double world = 256 * mapView.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
            target = latLng(x(target.longitude) + update.scroll.x / world, y(target.latitude) + update.scroll.y / world);
        }
        cameraPosition = new CameraPosition(target, clampZoom(zoom + update.zoomDelta));
        // The camera jumps to its new position at once, and every listener is called before
        // moveCamera returns. The animation only sets the animated flag, and the duration is
        // ignored. The Naver SDK instead moves the camera over the duration given to animate.
        boolean animated = update.animation != CameraAnimation.None;
        for (OnCameraChangeListener l : changeListeners) l.onCameraChange(update.reason, animated);
        if (update.reason != CameraUpdate.REASON_GESTURE) notifyIdle();
    }

    void notifyIdle() {
        for (OnCameraIdleListener l : idleListeners) l.onCameraIdle();
    }

    private double clampZoom(double zoom) { return Math.max(minZoom, Math.min(maxZoom, zoom)); }

    private static double log2(double v) { return Math.log(v) / Math.log(2); }

    private static double x(double longitude) { return (longitude + 180) / 360; }

    private static double y(double latitude) {
        return (1 - Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)) / Math.PI) / 2;
    }

    private static LatLng latLng(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }
}
