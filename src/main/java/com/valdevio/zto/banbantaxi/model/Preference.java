/*
 * Holds one preference option read from JSON. All four keys are required, and the getters throw
 * JSONException when one is missing or cannot be converted.
 */
package com.valdevio.zto.banbantaxi.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class Preference {
    private final String prefType;
    private final String label;
    private boolean value;
    private boolean required;

    public Preference(final JSONObject jsonObject) throws JSONException {
        prefType = jsonObject.getString("prefType");
        label = jsonObject.getString("label");
        value = jsonObject.getBoolean("value");
        required = jsonObject.getBoolean("required");
    }

    public final String getLabel() {
        return label;
    }

    public final String getPrefType() {
        return prefType;
    }

    public final boolean isRequired() {
        return required;
    }

    public final boolean isValue() {
        return value;
    }

    /**
     * Only value is changed through this class after construction; the type, label and required
     * flag keep what the JSON held.
     */
    public final void setValue(final boolean value) {
        this.value = value;
    }
}
