/*
 * Parses one campaign entry from a JSON object into read-only fields: id, title, image URL, deep
 * link and a day count. Every key is optional, and a missing one keeps the Java default of 0 or
 * null.
 */
package com.valdevio.zto.banbantaxi.model;

import org.json.JSONException;
import org.json.JSONObject;

import com.valdevio.zto.banbantaxi.util.Logger;

import kotlin.jvm.internal.Intrinsics;

public final class Campaign {
    private final String TAG = "Campaigns";

    private long id;
    private String title;
    private String imageUrl;
    private String deeplink;
    private int invisibleDays;

    public Campaign(JSONObject kntCampaignsObject) {
        Intrinsics.checkNotNullParameter(kntCampaignsObject, "kntCampaignsObject");
        // Keys are read in order, so a wrong-typed value stops parsing there. For
        // {"id":7,"invisibleDays":"x"}, id becomes 7, the strings stay null and invisibleDays
        // stays 0. The JSONException is only logged and never reaches the caller.
        try {
            if (kntCampaignsObject.has("id")) {
                this.id = kntCampaignsObject.getLong("id");
            }
            if (kntCampaignsObject.has("title")) {
                this.title = kntCampaignsObject.getString("title");
            }
            if (kntCampaignsObject.has("imageUrl")) {
                this.imageUrl = kntCampaignsObject.getString("imageUrl");
            }
            if (kntCampaignsObject.has("deeplink")) {
                this.deeplink = kntCampaignsObject.getString("deeplink");
            }
            if (kntCampaignsObject.has("invisibleDays")) {
                this.invisibleDays = kntCampaignsObject.getInt("invisibleDays");
            }
        } catch (JSONException e) {
            Logger.logException(TAG, "Campaigns", (Throwable) e);
        }
    }

    public final long getId() {
        return this.id;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getImageUrl() {
        return this.imageUrl;
    }

    public final String getDeeplink() {
        return this.deeplink;
    }

    public final int getInvisibleDays() {
        return this.invisibleDays;
    }
}
