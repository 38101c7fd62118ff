// Stand-in for firebase-analytics' FirebaseAnalytics: records nothing.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    @NonNull public static FirebaseAnalytics getInstance(@NonNull Context context) { return INSTANCE; }

    /**
     * Drops events the SDK would record and upload.
     */
    public void logEvent(@NonNull String name, @Nullable Bundle params) {
    }
}
