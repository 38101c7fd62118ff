// Stand-in for the Naver Maps SDK's com.naver.maps.map.overlay.LocationOverlay (one per NaverMap, hidden at
// first): remembers position, icon and anchor.
package com.naver.maps.map.overlay;

import android.graphics.PointF;
import androidx.annotation.NonNull;
import com.naver.maps.geometry.LatLng;

public final class LocationOverlay extends Overlay {
    private LatLng position;
    private OverlayImage icon;
    private PointF anchor = new PointF(0.5f, 0.5f);

    public LocationOverlay() {
        setVisible(false);
    }

    public LatLng getPosition() { return position; }
    public void setPosition(@NonNull LatLng position) { this.position = position; }
    public OverlayImage getIcon() { return icon; }
    public void setIcon(@NonNull OverlayImage icon) { this.icon = icon; }
    @NonNull public PointF getAnchor() { return anchor; }
    public void setAnchor(@NonNull PointF anchor) { this.anchor = anchor; }
}
