// Stand-in for firebase-common's FirebaseApp: the default app over the running Application, found through
// ActivityThread (the real SDK sets it up at start from its content provider).
package com.google.firebase;

import android.content.Context;
import androidx.annotation.NonNull;

public class FirebaseApp {
    private final Context context;

    private FirebaseApp(Context context) { this.context = context; }

    @NonNull public static FirebaseApp getInstance() {
        Context context = null;
        try {
            context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException ignored) {
        }
        if (context == null) throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        return new FirebaseApp(context);
    }

    @NonNull public Context getApplicationContext() { return context; }
}
