// Stand-in for play-services-location's LocationRequest: keeps the asked intervals and priority.
package com.google.android.gms.location;

import androidx.annotation.NonNull;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;
    public static final int PRIORITY_NO_POWER = 105;

    private long interval = 3600000, fastestInterval = 600000;
    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public LocationRequest() {}

    /**
     * No range checks here: negative intervals or unknown priorities are kept, while the SDK
     * throws IllegalArgumentException.
     */
    @NonNull public LocationRequest setInterval(long millis) { interval = millis; return this; }
    @NonNull public LocationRequest setFastestInterval(long millis) { fastestInterval = millis; return this; }
    @NonNull public LocationRequest setPriority(int priority) { this.priority = priority; return this; }
    public long getInterval() { return interval; }
    public long getFastestInterval() { return fastestInterval; }
    public int getPriority() { return priority; }
}
