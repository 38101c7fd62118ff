// Stand-in for the Naver Maps SDK's com.naver.maps.map.overlay.PathOverlay: remembers coords, colour and widths.
package com.naver.maps.map.overlay;

import androidx.annotation.NonNull;
import com.naver.maps.geometry.LatLng;
import java.util.ArrayList;
import java.util.List;

public final class PathOverlay extends Overlay {
    private List<LatLng> coords = new ArrayList<>();
    private int color, width, outlineWidth;
    private boolean hideCollidedSymbols;

    @NonNull public List<LatLng> getCoords() { return new ArrayList<>(coords); }

    /** As in the SDK, a path needs at least two points. */
    public void setCoords(@NonNull List<LatLng> coords) {
        if (coords.size() < 2) throw new IllegalArgumentException("coords.size() < 2");
        this.coords = new ArrayList<>(coords);
    }

    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }
    public int getOutlineWidth() { return outlineWidth; }
    public void setOutlineWidth(int width) { this.outlineWidth = width; }
    public boolean isHideCollidedSymbols() { return hideCollidedSymbols; }
    public void setHideCollidedSymbols(boolean hide) { this.hideCollidedSymbols = hide; }
}
