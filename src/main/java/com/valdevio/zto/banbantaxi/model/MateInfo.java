/*
 * Parses one candidate ride mate from a JSON object into immutable fields that are read through
 * getters. Every key is required: a missing key or a value of the wrong type makes the constructor
 * throw JSONException. A string that names no constant of WaitTimeSaving or FareMultiplier makes
 * valueOf throw IllegalArgumentException.
 */
package com.valdevio.zto.banbantaxi.model;

import com.valdevio.zto.banbantaxi.model2.FareMultiplier;
import com.valdevio.zto.banbantaxi.model2.WaitTimeSaving;

import org.json.JSONException;
import org.json.JSONObject;

public final class MateInfo {
    private final int additionalTime;
    private final int predictDiscountRate;
    private final int predictTotalFee;
    private final boolean bestCase;
    private final long matePassengerId;
    private final long mateCallId;
    private final FareMultiplier boosterType;
    private final String headingLocation;
    private final WaitTimeSaving timePerformance;

    public MateInfo(JSONObject jsonObject) throws JSONException {
        matePassengerId = jsonObject.getLong("matePassengerId");
        mateCallId = jsonObject.getLong("mateCallId");
        headingLocation = jsonObject.getString("headingLocation");
        predictTotalFee = jsonObject.getInt("predictTotalFee");
        predictDiscountRate = jsonObject.getInt("predictDiscountRate");
        timePerformance = WaitTimeSaving.valueOf(jsonObject.getString("timePerformance"));
        // seconds to minutes
        additionalTime = jsonObject.getInt("additionalTime") / 60;
        boosterType = FareMultiplier.valueOf(jsonObject.getString("boosterType"));
        // org.json's getBoolean also accepts the strings "true" and "false", in any case, as well
        // as real booleans.
        bestCase = jsonObject.getBoolean("bestCase");
    }

    public int getAdditionalTime() { return additionalTime; }
    public FareMultiplier getBoosterType() { return boosterType; }
    public long getMateCallId() { return mateCallId; }
    public String getHeadingLocation() { return headingLocation; }
    public long getMatePassengerId() { return matePassengerId; }
    public int getPredictTotalFee() { return predictTotalFee; }
    public int getPredictDiscountRate() { return predictDiscountRate; }
    public WaitTimeSaving getTimePerformance() { return timePerformance; }
    public boolean isBestCase() { return bestCase; }
}
