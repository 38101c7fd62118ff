/*
 * Holds one preference option parsed from JSON: id, type, label, an absolute score, and the
 * checked, preferred and required flags. Only checked can change after construction, through
 * setChecked.
 */
package com.valdevio.zto.banbantaxi.model;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class PreferenceItem {
    private boolean checked;
    private long id;
    private final int absoluteScore;
    private final String type;
    private final String label;
    private boolean preferred;
    private boolean required;

    /**
     * Every key is required. A missing or wrong-typed value throws JSONException to the caller
     * rather than leaving a default. For
     * {"id":3,"type":"T","label":"Quiet","absoluteScore":10,"checked":true,"preferred":false,"required":false},
     * each getter returns the matching value.
     */
    public PreferenceItem(JSONObject jsonObject) throws JSONException {
        Intrinsics.checkNotNullParameter(jsonObject, "jsonObject");
        this.id = jsonObject.getLong("id");
        String value = jsonObject.getString("type");
        Intrinsics.checkNotNullExpressionValue(value, "jsonObject.getString(\"type\")");
        this.type = value;
        value = jsonObject.getString("label");
        Intrinsics.checkNotNullExpressionValue(value, "jsonObject.getString(\"label\")");
        this.label = value;
        this.absoluteScore = jsonObject.getInt("absoluteScore");
        this.checked = jsonObject.getBoolean("checked");
        this.preferred = jsonObject.getBoolean("preferred");
        this.required = jsonObject.getBoolean("required");
    }

    public final long getId() {
        return this.id;
    }

    public final int getAbsoluteScore() {
        return this.absoluteScore;
    }

    public final String getLabel() {
        return this.label;
    }

    public final boolean isPreferred() {
        return this.preferred;
    }

    public final boolean isChecked() {
        return this.checked;
    }

    public final void setChecked(boolean checked) {
        this.checked = checked;
    }

    public final boolean isRequired() {
        return this.required;
    }

    public final String getType() {
        return this.type;
    }
}
