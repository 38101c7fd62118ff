package com.valdevio.zto.banbantaxi.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * SIM state and the device's own line number, from the telephony service.
 */
public class PhoneNumberStore {

    public static boolean isSimMissing(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT;
    }

    /**
     * Null when the number is unknown or the phone permission is not granted. "+82" becomes the
     * domestic leading "0".
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getSavedPhoneNumber(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            String number = tm == null ? null : tm.getLine1Number();
            return number != null && number.startsWith("+82") ? "0" + number.substring(3) : number;
        } catch (SecurityException e) {
            Logger.logException("PhoneNumberStore", "getSavedPhoneNumber", e);
            return null;
        }
    }
}
