/*
 * Holds four point totals read from a JSON object. Each key is required, and a missing or
 * non-numeric value makes the constructor throw JSONException. Values are stored as read, so
 * nothing here checks that available or expiring points stay within the total.
 */
package com.valdevio.zto.banbantaxi.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class PointSummary {
    private final long pointTotal;          // 전체 적립한 포인트
    private final long pointBeingExpired;   // 소멸 예정 포인트
    private final long pointAvailable;      // 사용 가능한 포인트
    private final long pointDiscount;       // 할인 보상 금액

    public PointSummary(final JSONObject jsonObject) throws JSONException {
        pointTotal = jsonObject.getLong("pointTotal");
        pointBeingExpired = jsonObject.getLong("pointBeingExpired");
        pointAvailable = jsonObject.getLong("pointAvailable");
        pointDiscount = jsonObject.getLong("pointDiscount");
    }

    public final long getPointAvailable() {
        return pointAvailable;
    }

    public final long getPointBeingExpired() {
        return pointBeingExpired;
    }

    public final long getPointDiscount() {
        return pointDiscount;
    }

    public final long getPointTotal() {
        return pointTotal;
    }
}
