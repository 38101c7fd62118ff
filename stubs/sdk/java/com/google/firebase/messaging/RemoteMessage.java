// Stand-in for firebase-messaging's RemoteMessage: a message over a Bundle; getData() holds its plain string
// entries (not the reserved "google."/"gcm." keys, from, message_type, collapse_key).
package com.google.firebase.messaging;

import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(@NonNull Bundle bundle) { this.bundle = bundle; }

    @Nullable public String getFrom() { return bundle.getString("from"); }

    @NonNull public Map<String, String> getData() {
        if (data == null) {
            Map<String, String> map = new ArrayMap<>();
            for (String key : bundle.keySet()) {
                String value = bundle.getString(key);
                if (value != null && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                    map.put(key, value);
                }
            }
            data = map;
        }
        return data;
    }

    public static class Builder {
        private final Bundle bundle = new Bundle();
        private final Map<String, String> data = new ArrayMap<>();

        /**
         * An empty recipient is accepted here, while the SDK's builder rejects it with
         * IllegalArgumentException.
         */
        public Builder(@NonNull String to) { bundle.putString("google.to", to); }

        @NonNull public Builder addData(@NonNull String key, @Nullable String value) { data.put(key, value); return this; }

        @NonNull public Builder setData(@NonNull Map<String, String> data) {
            this.data.clear();
            this.data.putAll(data);
            return this;
        }

        @NonNull public RemoteMessage build() {
            Bundle b = new Bundle(bundle);
            for (Map.Entry<String, String> e : data.entrySet()) b.putString(e.getKey(), e.getValue());
            return new RemoteMessage(b);
        }
    }
}
