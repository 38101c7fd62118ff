// Stand-in for the Naver Maps SDK's com.naver.maps.map.MapView: an empty view; a one-finger drag scrolls the
// camera as a gesture (REASON_GESTURE), and lifting the finger makes the camera idle.
package com.naver.maps.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;

public class MapView extends FrameLayout {
    NaverMap map;
    private float lastX, lastY;
    private boolean moved;

    public MapView(@NonNull Context context) {
        super(context);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override public boolean onTouchEvent(MotionEvent e) {
        if (map == null) return super.onTouchEvent(e);
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE && e.getPointerCount() == 1 && map.getUiSettings().isScrollGesturesEnabled()) {
            map.moveCamera(CameraUpdate.scrollBy(new PointF(lastX - e.getX(), lastY - e.getY())).reason(CameraUpdate.REASON_GESTURE));
            moved = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (moved) map.notifyIdle();
            moved = false;
        }
        lastX = e.getX();
        lastY = e.getY();
        return true;
    }
}
