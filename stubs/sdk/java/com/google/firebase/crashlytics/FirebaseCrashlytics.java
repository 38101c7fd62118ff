// Stand-in for firebase-crashlytics' FirebaseCrashlytics: records nothing.
package com.google.firebase.crashlytics;

import androidx.annotation.NonNull;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    @NonNull public static FirebaseCrashlytics getInstance() { return INSTANCE; }

    /**
     * Discarded, not kept for crash reports.
     */
    public void log(@NonNull String message) {
    }
}
