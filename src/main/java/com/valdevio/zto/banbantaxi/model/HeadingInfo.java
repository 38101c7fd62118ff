/*
 * Parses a heading location string and a FareMultiplier from a JSON object into immutable fields.
 * A missing key throws JSONException, and a multiplier name that matches no constant makes valueOf
 * throw IllegalArgumentException.
 */
package com.valdevio.zto.banbantaxi.model;

import com.valdevio.zto.banbantaxi.model2.FareMultiplier;

import org.json.JSONException;
import org.json.JSONObject;

public final class HeadingInfo {
    private final String headingLocation;
    private final FareMultiplier boosterType;

    public HeadingInfo(JSONObject jsonObject) throws JSONException {
        headingLocation = jsonObject.getString("headingLocation");
        boosterType = FareMultiplier.valueOf(jsonObject.getString("boosterType"));
    }

    public String getHeadingLocation() {
        return headingLocation;
    }
    public FareMultiplier getBoosterType() {
        return boosterType;
    }
}
