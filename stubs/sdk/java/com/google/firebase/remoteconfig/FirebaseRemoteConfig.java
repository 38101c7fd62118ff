// Stand-in for firebase-config's FirebaseRemoteConfig: no server config exists here, so fetches activate nothing
// and every value comes from the defaults XML the app hands to setDefaultsAsync
// (<defaultsMap><entry><key>..</key><value>..</value></entry>..</defaultsMap>).
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import androidx.annotation.NonNull;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import org.xmlpull.v1.XmlPullParser;

public class FirebaseRemoteConfig {
    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static FirebaseRemoteConfig instance;
    private final Context context;
    private volatile Map<String, String> defaults = new HashMap<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig(Context context) { this.context = context; }

    /** One instance per running Application. */
    @NonNull public static synchronized FirebaseRemoteConfig getInstance() {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        if (instance == null || instance.context != context) instance = new FirebaseRemoteConfig(context);
        return instance;
    }

    @NonNull public Task<Void> setConfigSettingsAsync(@NonNull FirebaseRemoteConfigSettings settings) {
        // The settings are only kept to be read back; with no fetching here, the timeout and
        // minimum fetch interval have no effect, unlike in the SDK.
        this.settings = settings;
        return Tasks.forResult(null);
    }

    @NonNull public FirebaseRemoteConfigSettings getConfigSettings() { return settings; }

    @NonNull public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> map = new HashMap<>();
        try (XmlResourceParser p = context.getResources().getXml(resourceId)) {
            String tag = null, key = null, value = null;
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e == XmlPullParser.START_TAG) {
                    tag = p.getName();
                } else if (e == XmlPullParser.END_TAG) {
                    if ("entry".equals(p.getName())) {
                        if (key != null && value != null) map.put(key, value);
                        key = value = null;
                    }
                    tag = null;
                } else if (e == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) key = p.getText();
                    else if ("value".equals(tag)) value = p.getText();
                }
            }
        } catch (Exception e) {
            // A parse error fails the task and leaves the old defaults in place, while the SDK
            // logs the error and keeps the entries read before it.
            return Tasks.forException(e);
        }
        defaults = map;
        return Tasks.forResult(null);
    }

    /** Replaces the defaults with these values, as the SDK's map form does. */
    @NonNull public Task<Void> setDefaultsAsync(@NonNull Map<String, Object> values) {
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) map.put(e.getKey(), String.valueOf(e.getValue()));
        defaults = map;
        return Tasks.forResult(null);
    }

    /** Completes with false: there is no fetched config to activate. */
    @NonNull public Task<Boolean> fetchAndActivate() { return Tasks.forResult(false); }

    public long getLong(@NonNull String key) {
        String v = defaults.get(key);
        try {
            return v == null ? 0L : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    @NonNull public String getString(@NonNull String key) {
        String v = defaults.get(key);
        return v == null ? "" : v;
    }

    public boolean getBoolean(@NonNull String key) {
        String v = defaults.get(key);
        return v != null && TRUE.matcher(v).matches();
    }
}
