// Stand-in for play-services-base's GoogleApiAvailability: Google Play services counts as present here, since the
// services this app uses (location, push, remote config) are answered by the stand-ins beside it.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability extends GoogleApiAvailabilityLight {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() { return INSTANCE; }

    @Override public int isGooglePlayServicesAvailable(Context context) { return ConnectionResult.SUCCESS; }

    @Override public int isGooglePlayServicesAvailable(Context context, int minApkVersion) { return ConnectionResult.SUCCESS; }

    /** No dialog for SUCCESS, as in the SDK; otherwise one naming the error. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) return null;
        return new AlertDialog.Builder(activity).setMessage(getErrorString(errorCode)).create();
    }

    public void showErrorNotification(Context context, int errorCode) {
    }
}
