/*
 * Keeps display state for one campaign: an id, an exposure due date and a never-show-again flag.
 * It is built either from JSON or directly from values, and toJsonObject writes it back out. The
 * due date and the flag can change after construction; the id cannot.
 */
package com.valdevio.zto.banbantaxi.model;

import org.json.JSONException;
import org.json.JSONObject;

import com.valdevio.zto.banbantaxi.util.Logger;

import kotlin.jvm.internal.Intrinsics;

public final class CampaignSetting {
    private final String TAG = "CampaignSetting";

    private long id;
    private long exposureDueDate;
    private boolean neverShownAgain;

    /**
     * A missing key leaves 0 or false. A wrong-typed value stops parsing at that key and is only
     * logged, so the fields after it keep their defaults.
     */
    public CampaignSetting(JSONObject campaignsSettingObject) {
        Intrinsics.checkNotNullParameter(campaignsSettingObject,"campaignsSettingObject");
        try {
            if (campaignsSettingObject.has("id")) {
                this.id = campaignsSettingObject.getLong("id");
            }
            if (campaignsSettingObject.has("exposureDueDate")) {
                this.exposureDueDate = campaignsSettingObject.getLong("exposureDueDate");
            }
            // The JSON key carries an "is" prefix that the field name lacks. toJsonObject writes
            // the same three keys, so its output parses back through this constructor to equal
            // values.
            if (campaignsSettingObject.has("isNeverShownAgain")) {
                this.neverShownAgain = campaignsSettingObject.getBoolean("isNeverShownAgain");
            }
        } catch (JSONException e) {
            Logger.logException(TAG, "CampaignSetting", (Throwable) e);
        }
    }

    public CampaignSetting(long id, long exposureDueDate, boolean neverShownAgain) {
        this.id = id;
        this.exposureDueDate = exposureDueDate;
        this.neverShownAgain = neverShownAgain;
    }

    public final long getId() {
        return this.id;
    }

    public final long getExposureDueDate() {
        return this.exposureDueDate;
    }

    public final boolean isNeverShownAgain() {
        return this.neverShownAgain;
    }

    public final void setExposureDueDate(long exposureDueDate) {
        this.exposureDueDate = exposureDueDate;
    }

    public final void setNeverShownAgain(boolean neverShownAgain) {
        this.neverShownAgain = neverShownAgain;
    }

    public final JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", this.id);
            jsonObject.put("exposureDueDate", this.exposureDueDate);
            jsonObject.put("isNeverShownAgain", this.neverShownAgain);
        } catch (JSONException e) {
            Logger.logException(TAG, "getCampaignJsonObject", (Throwable) e);
        }
        return jsonObject;
    }

}
