// Stand-in for play-services-base's GoogleApiClient: connect() reports a connection on the main looper, since the
// APIs it serves here (fused location) need no Google Play services app.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.gms.common.ConnectionResult;
import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;
        void onConnected(@Nullable Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(@NonNull ConnectionResult result);
    }

    private final List<ConnectionCallbacks> callbacks;
    private boolean connected;
    private int attempt;

    private GoogleApiClient(List<ConnectionCallbacks> callbacks) { this.callbacks = callbacks; }

    public void connect() {
        int thisAttempt = ++attempt;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (connected || thisAttempt != attempt) return;
            connected = true;
            // Connecting always succeeds in this stub, with a null hint, and onConnectionSuspended
            // is never called.
            for (ConnectionCallbacks c : callbacks) c.onConnected(null);
        });
    }

    /** Ends the connection; a connect still waiting to report is dropped. */
    public void disconnect() {
        attempt++;
        connected = false;
    }

    public static final class Builder {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(@NonNull Context context) {}

        public Builder addApi(@NonNull Api<? extends Api.ApiOptions.NotRequiredOptions> api) { return this; }
        public Builder addConnectionCallbacks(@NonNull ConnectionCallbacks listener) { callbacks.add(listener); return this; }
        /**
         * The listener is dropped, so this stub never reports a failure, while the SDK calls it
         * when connecting fails.
         */
        public Builder addOnConnectionFailedListener(@NonNull OnConnectionFailedListener listener) { return this; }
        public GoogleApiClient build() { return new GoogleApiClient(callbacks); }
    }
}
