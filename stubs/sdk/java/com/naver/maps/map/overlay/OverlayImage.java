// Stand-in for the Naver Maps SDK's com.naver.maps.map.overlay.OverlayImage: an icon from a resource, a bitmap or
// a view (rendered to a bitmap at once, as the SDK does; its texts kept); its width is measured from that source.
package com.naver.maps.map.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

public final class OverlayImage {
    private final int resourceId;
    private final Bitmap bitmap;

    private String text = "";

    private OverlayImage(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /** Stand-in only: the texts drawn in the image (from a view's TextViews). */
    @NonNull @Override public String toString() { return text; }

    private static String texts(View v) {
        if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText() + " ";
        String s = "";
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) s += texts(((android.view.ViewGroup) v).getChildAt(i));
        return s;
    }

    @NonNull public static OverlayImage fromResource(@DrawableRes int resourceId) { return new OverlayImage(resourceId, null); }

    @NonNull public static OverlayImage fromBitmap(@NonNull Bitmap bitmap) { return new OverlayImage(0, bitmap); }

    @NonNull public static OverlayImage fromView(@NonNull View view) {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        OverlayImage image = fromBitmap(bitmap);
        image.text = texts(view).trim();
        return image;
    }

    /** Width in pixels. */
    public int getIntrinsicWidth(@NonNull Context context) {
        return bitmap != null ? bitmap.getWidth() : ContextCompat.getDrawable(context, resourceId).getIntrinsicWidth();
    }
}
