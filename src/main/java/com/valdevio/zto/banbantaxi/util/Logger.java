package com.valdevio.zto.banbantaxi.util;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * 디버그용 로깅 api
 */
public class Logger {

    /**
     * Copied once when the class is initialized.
     */
    private static boolean debug = ApiUrls.isDev;

    /**
     * 로그 메시지 기록
     *
     * @param tag      TAG
     * @param method   메소드명
     * @param code     api 코드
     * @param subCode  api sub 코드
     * @param message  메시지
     * @param response 응답문자열
     */
    public static void logWithPosition(String tag, String method, int code, int subCode, String message, String response) {
        // The Crashlytics breadcrumb is written in both modes. Dev builds add a "[DEV]" prefix and
        // also print to Logcat. For example, tag "A", method "m", code 1 and subCode 2 give
        // "[A][m][1][2]response:message".
        if (debug) {
            Log.e(tag, "[" + method + "][" + code + "][" + subCode + "]" + response + ":" + message);
            FirebaseCrashlytics.getInstance().log("[DEV][" + tag + "][" + method + "][" + code + "][" + subCode + "]" + response + ":" + message);
        } else {
            FirebaseCrashlytics.getInstance().log("[" + tag + "][" + method + "][" + code + "][" + subCode + "]" + response + ":" + message);
        }
    }


    /**
     * @param tag    TAG
     * @param method 메소드명
     * @param e      예외정보
     */
    public static void logException(String tag, String method, Throwable e) {
        if (debug) {
            Log.e(tag, getStackTraceText(e));
            FirebaseCrashlytics.getInstance().log("[DEV][" + tag + "][" + method + "]" + getStackTraceText(e));
        } else {
            FirebaseCrashlytics.getInstance().log("[" + tag + "][" + method + "]" + getStackTraceText(e));
        }
    }

    /**
     * Goes to Logcat only, and only when debug is set. Nothing is sent to Crashlytics.
     */
    public static void logDebug(String msg) {
        if (debug) {
            Log.d("BNB", msg);
        }
    }

    /**
     * 디버그용 로그 메시지 출력
     *
     * @param tag TAG
     * @param msg 메시지
     */
    public static void logDebugMessage(String tag, String msg) {
        if (debug) {
            Log.d("BNB", "[" + tag + "]\n" + msg);
        }
    }

    /**
     * 디버그용 에러 메시지 출력
     *
     * @param tag TAG
     * @param msg 메시지
     */
    public static void logErrorMessage(String tag, String msg) {
        if (debug) {
            Log.e("BNB", "[" + tag + "]\n" + msg);
        }
    }

    /**
     * @param e - Throwable
     * @return stackTrace 형태로 된 문자열
     */
    public static String getStackTraceText(final Throwable e) {
        return Log.getStackTraceString(e);
    }

}
