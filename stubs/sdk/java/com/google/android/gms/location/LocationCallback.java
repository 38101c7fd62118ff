// Stand-in for play-services-location's LocationCallback.
package com.google.android.gms.location;

import androidx.annotation.NonNull;

/**
 * Lacks the SDK's onLocationAvailability callback.
 */
public class LocationCallback {
    public void onLocationResult(@NonNull LocationResult result) {
    }
}
