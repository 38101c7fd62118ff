// Stand-in for firebase-config's FirebaseRemoteConfigSettings.
package com.google.firebase.remoteconfig;

import androidx.annotation.NonNull;

public class FirebaseRemoteConfigSettings {
    private final long minimumFetchIntervalInSeconds;

    private FirebaseRemoteConfigSettings(long minimumFetchIntervalInSeconds) {
        this.minimumFetchIntervalInSeconds = minimumFetchIntervalInSeconds;
    }

    public long getMinimumFetchIntervalInSeconds() { return minimumFetchIntervalInSeconds; }

    public static class Builder {
        private long minimumFetchIntervalInSeconds = 43200;

        @NonNull public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            // Any value is stored here, even a negative one, while Firebase's builder throws
            // IllegalArgumentException for a negative interval.
            minimumFetchIntervalInSeconds = seconds;
            return this;
        }

        @NonNull public FirebaseRemoteConfigSettings build() { return new FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds); }
    }
}
