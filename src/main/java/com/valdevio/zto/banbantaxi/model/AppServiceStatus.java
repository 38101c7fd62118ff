/*
 * Parses a service status JSON string into a state and a description, and reports whether that
 * state is closed, running or in maintenance. A missing key makes the constructor throw
 * JSONException. A status text that is not an exact enum constant name makes valueOf throw
 * IllegalArgumentException.
 */
package com.valdevio.zto.banbantaxi.model;

import com.valdevio.zto.banbantaxi.model2.ServiceOperationState;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppServiceStatus {
    private final ServiceOperationState status;
    private final String description;

    public AppServiceStatus(final String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);

        String state = jsonObject.getString("status");
        status = ServiceOperationState.valueOf(state);
        jsonObject.getString("appId");
        description = jsonObject.getString("description");

    }

    public final String getDescription() {
        return description;
    }

    /**
     * At most one of the three checks can be true, because each compares the same field with a
     * different constant.
     */
    public final boolean isClosed() {
        return status == ServiceOperationState.CLOSED;
    }

    public final boolean isRunning() {
        return status == ServiceOperationState.RUNNING;
    }

    public final boolean isMaintenance() {
        return status == ServiceOperationState.MAINTENANCE;
    }
}
