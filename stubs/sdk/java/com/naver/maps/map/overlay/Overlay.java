// Stand-in for the Naver Maps SDK's com.naver.maps.map.overlay.Overlay: remembers its map and visibility, and the map
// remembers it while it is on it.
package com.naver.maps.map.overlay;

import androidx.annotation.Nullable;
import com.naver.maps.map.NaverMap;

public abstract class Overlay {
    private NaverMap map;
    private boolean visible = true;

    @Nullable public NaverMap getMap() { return map; }
    public void setMap(@Nullable NaverMap map) {
        if (this.map != null) this.map.getOverlays().remove(this);
        this.map = map;
        if (map != null) map.getOverlays().add(this);
    }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
}
