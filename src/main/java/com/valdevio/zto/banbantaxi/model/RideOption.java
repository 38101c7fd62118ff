/*
 * Describes one selectable ride option parsed from a JSON object: its service type, title and
 * subtitle, fee text, total time, active state and message, info link and two image URLs. The
 * bitmaps for the normal and selected images are not in the JSON and stay null until setImage and
 * setSelectedImage are called. selected starts false; it and the two bitmaps are the only fields
 * that can change.
 */
package com.valdevio.zto.banbantaxi.model;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

import com.valdevio.zto.banbantaxi.model2.RideType;
import com.valdevio.zto.banbantaxi.model2.ServiceType;

import kotlin.jvm.internal.Intrinsics;

public final class RideOption {
    private Bitmap image;
    private final String title;
    private final String imageUrl;
    private final boolean recommend;
    private final ServiceType callOption;
    private final String estimatedFee;
    private final String subtitle;
    private final boolean active;
    private final String stateMessage;
    private final String infoUrl;
    private final String selectedImageUrl;
    private Bitmap selectedImage;
    private final int totalTime;
    private boolean selected;

    /**
     * Every key read must exist with a usable type, or JSONException propagates and no object is
     * made; no field has a default.
     */
    public RideOption(JSONObject jsonObject) throws JSONException {
        Intrinsics.checkNotNullParameter(jsonObject,"jsonObject");
        // callType must name a RideType constant, or valueOf throws IllegalArgumentException; the
        // parsed value is not kept on the object.
        String value = jsonObject.getString("callType");
        Intrinsics.checkNotNullExpressionValue(value, "jsonObject.getString(\"callType\")");
        RideType.valueOf(value);
        value = jsonObject.getString("callOption");
        Intrinsics.checkNotNullExpressionValue(value, "jsonObject.getString(\"callOption\")");
        // callOption must equal a ServiceType constant name, case included, or
        // IllegalArgumentException is thrown.
        this.callOption = ServiceType.valueOf(value);
        value = jsonObject.getString("title");
        Intrinsics.checkNotNullExpressionValue(value, "jsonObject.getString(\"title\")");
        this.title = value;
        value = jsonObject.getString("subtitle");
        Intrinsics.checkNotNullExpressionValue(value, "jsonObject.getString(\"subtitle\")");
        this.subtitle = value;
        // maxFee and minFee must be present and numeric, but only the text in estimatedFee is kept
        // for display.
        jsonObject.getLong("maxFee");
        jsonObject.getLong("minFee");
        // getInt also accepts numeric strings and truncates fractions, so "12" and 12.7 both give
        // 12.
        this.totalTime = jsonObject.getInt("totalTime");
        value = jsonObject.getString("estimatedFee");
        Intrinsics.checkNotNullExpressionValue(value, "jsonObject.getString(\"estimatedFee\")");
        this.estimatedFee = value;
        boolean active = jsonObject.getBoolean("active");
        this.active = active;
        value = jsonObject.getString("stateMessage");
        Intrinsics.checkNotNullExpressionValue(value, "jsonObject.getString(\"stateMessage\")");
        this.stateMessage = value;
        value = jsonObject.getString("imageUrl");
        Intrinsics.checkNotNullExpressionValue(value, "jsonObject.getString(\"imageUrl\")");
        this.imageUrl = value;
        value = jsonObject.getString("selectedImageUrl");
        Intrinsics.checkNotNullExpressionValue(value, "jsonObject.getString(\"selectedImageUrl\")");
        this.selectedImageUrl = value;
        value = jsonObject.getString("infoUrl");
        Intrinsics.checkNotNullExpressionValue(value, "jsonObject.getString(\"infoUrl\")");
        this.infoUrl = value;
        this.recommend = jsonObject.getBoolean("recommend");
    }

    public final Bitmap getImage() {
        return this.image;
    }

    public final void setImage(Bitmap image) {
        this.image = image;
    }

    public final String getImageUrl() {
        return this.imageUrl;
    }

    public final String getEstimatedFee() {
        return this.estimatedFee;
    }

    public final String getSubtitle() {
        return this.subtitle;
    }

    public final String getInfoUrl() {
        return this.infoUrl;
    }

    public final Bitmap getSelectedImage() {
        return this.selectedImage;
    }

    public final void setSelectedImage(Bitmap selectedImage) {
        this.selectedImage = selectedImage;
    }

    public final String getSelectedImageUrl() {
        return this.selectedImageUrl;
    }

    public final String getStateMessage() {
        return this.stateMessage;
    }

    public final String getTitle() {
        return this.title;
    }

    public final ServiceType getCallOption() {
        return this.callOption;
    }

    public final int getTotalTime() {
        return this.totalTime;
    }

    public final boolean isActive() {
        return this.active;
    }

    public final boolean isRecommend() {
        return this.recommend;
    }

    /**
     * selected is never read from JSON; it stays false until setSelected is called.
     */
    public final boolean isSelected() {
        return this.selected;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }
}
