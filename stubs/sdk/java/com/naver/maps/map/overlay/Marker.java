// Stand-in for the Naver Maps SDK's com.naver.maps.map.overlay.Marker: remembers position, icon and anchor.
package com.naver.maps.map.overlay;

import android.graphics.PointF;
import androidx.annotation.NonNull;
import com.naver.maps.geometry.LatLng;

public final class Marker extends Overlay {
    private LatLng position;
    /**
     * The icon starts null here, while the Naver SDK's Marker starts with a default icon.
     */
    private OverlayImage icon;
    private PointF anchor = new PointF(0.5f, 1f);

    public LatLng getPosition() { return position; }
    public void setPosition(@NonNull LatLng position) { this.position = position; }
    public OverlayImage getIcon() { return icon; }
    public void setIcon(@NonNull OverlayImage icon) { this.icon = icon; }
    @NonNull public PointF getAnchor() { return anchor; }
    public void setAnchor(@NonNull PointF anchor) { this.anchor = anchor; }
}
