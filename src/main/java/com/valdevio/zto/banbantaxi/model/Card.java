/*
 * Builds a payment card from a JSON object and formats it for display: corporate cards get a
 * suffix on the name, and the number is wrapped in parentheses. The image bitmap is not part of
 * the JSON and stays null until setImage is called.
 */
package com.valdevio.zto.banbantaxi.model;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

import com.valdevio.zto.banbantaxi.model2.AccountType;

import kotlin.jvm.internal.Intrinsics;

public final class Card {
    private final String name;
    private final String number;
    private final long id;
    private Bitmap image;
    private final String imageUrl;
    private boolean activated;
    private final AccountType cardType;

    /**
     * Every key read here must be present with a usable type, or JSONException propagates and no
     * Card is made. userId and regDate are required in this way even though their values are not
     * kept.
     */
    public Card(JSONObject jsonObject) throws JSONException {
        Intrinsics.checkNotNullParameter(jsonObject, "jsonObject");
        this.id = jsonObject.getLong("id");
        jsonObject.getLong("userId");
        String value = jsonObject.getString("cardName");
        Intrinsics.checkNotNullExpressionValue(value, "jsonObject.getString(\"cardName\")");
        this.name = value;
        value = jsonObject.getString("cardNo");
        Intrinsics.checkNotNullExpressionValue(value, "jsonObject.getString(\"cardNo\")");
        this.number = value;
        value = jsonObject.getString("regDate");
        Intrinsics.checkNotNullExpressionValue(value, "jsonObject.getString(\"regDate\")");
        this.activated = jsonObject.getBoolean("activated");
        AccountType cardType;
        // isNull is true both for an absent key and for a JSON null, and either gives PRIVATE. Any
        // other value must exactly match an AccountType constant name, or valueOf throws
        // IllegalArgumentException.
        if (jsonObject.isNull("cardTypeCorp")) {
            cardType = AccountType.PRIVATE;
        } else {
            value = jsonObject.getString("cardTypeCorp");
            Intrinsics.checkNotNullExpressionValue(value, "jsonObject.getString(\"cardTypeCorp\")");
            cardType = AccountType.valueOf(value);
        }

        this.cardType = cardType;
        value = jsonObject.getString("imageUrl");
        Intrinsics.checkNotNullExpressionValue(value, "jsonObject.getString(\"imageUrl\")");
        this.imageUrl = value;
    }

    public final long getId() {
        return this.id;
    }

    public final String getImageUrl() {
        return this.imageUrl;
    }

    public final boolean isActivated() {
        return this.activated;
    }

    public final void setActivated(boolean activated) {
        this.activated = activated;
    }

    public final Bitmap getImage() {
        return this.image;
    }

    public final void setImage(Bitmap image) {
        this.image = image;
    }

    public final String getDisplayName() {
        String displayName;
        // For a card named "My card", a PRIVATE card shows "My card" and any other type shows "My
        // card(법인)".
        if (this.cardType == AccountType.PRIVATE) {
            displayName = this.name;
        } else {
            displayName = this.name + "(법인)";
        }

        return displayName;
    }

    public final String getFormattedNumber() {
        // For a number "1234-****" this returns "(1234-****)"; the number is kept exactly as
        // received.
        return "(" + this.number + ")";
    }
}
