/*
 * Holds one point event read from a JSON object: texts, a link, a point amount and rate, usage
 * counts, a coupon state and a button type. Every key except pointUnit is required, so a missing
 * one makes the constructor throw JSONException. The state and pointButtonType values must match
 * enum constant names exactly, or valueOf throws IllegalArgumentException. The three text getters
 * turn escaped line breaks into real ones on each call.
 */
package com.valdevio.zto.banbantaxi.model;

import com.valdevio.zto.banbantaxi.model2.CouponStatus;
import com.valdevio.zto.banbantaxi.model2.PromotionSource;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 포인트 관련 이벤트를 정의한다.
 */
public final class PointEvent {
    // region Field Definition
    private final String eventName;             // 이벤트 이름
    private final String eventDesc;             // 이벤트 설명 및 특이사항
    private final String buttonDesc;            // 버튼에 표시할 텍스트
    private final String link;
    private final long point;
    private final double pointRate;
    /**
     * Not final because it starts as an empty string and is replaced only when the JSON carries a
     * non-null pointUnit.
     */
    private String pointUnit;
    private final int count;
    private final int maxCount;
    private final CouponStatus state;
    private final PromotionSource pointButtonType;

    // endregion

    public PointEvent(final JSONObject jsonObject) throws JSONException {
        eventName = jsonObject.getString("eventName");
        eventDesc = jsonObject.getString("eventDesc");
        buttonDesc = jsonObject.getString("buttonDesc");
        link = jsonObject.getString("link");
        jsonObject.getBoolean("autoAdded");
        point = jsonObject.getLong("point");
        pointRate = jsonObject.getDouble("pointRate");
        // Set before the check below so that an absent or JSON-null pointUnit gives an empty
        // string rather than null.
        pointUnit = "";
        count = jsonObject.getInt("count");
        // Read independently of count; nothing here relates the two values.
        maxCount = jsonObject.getInt("maxCount");
        String state1 = jsonObject.getString("state");
        state = CouponStatus.valueOf(state1);
        String pointButtonType1 = jsonObject.getString("pointButtonType");
        pointButtonType = PromotionSource.valueOf(pointButtonType1);

        if (jsonObject.has("pointUnit") && !jsonObject.isNull("pointUnit")) {
            pointUnit = jsonObject.getString("pointUnit");
        }
    }

    public final String getButtonDesc() {
        // Replaces each backslash followed by n with a real newline, so text stored as A\nB comes
        // back as two lines. The stored field itself is left unchanged.
        return buttonDesc.replace("\\n", "\n");
    }

    public final PromotionSource getPointButtonType() {
        return pointButtonType;
    }

    public final int getCount() {
        return count;
    }

    public final String getEventDesc() {
        return eventDesc.replace("\\n", "\n");
    }

    public final String getEventName() {
        return eventName.replace("\\n", "\n");
    }

    public final String getLink() {
        return link;
    }

    public final int getMaxCount() {
        return maxCount;
    }

    public final long getPoint() {
        return point;
    }

    public final double getPointRate() {
        return pointRate;
    }

    public final String getPointUnit() {
        return pointUnit;
    }

    public final CouponStatus getState() {
        return state;
    }
}
