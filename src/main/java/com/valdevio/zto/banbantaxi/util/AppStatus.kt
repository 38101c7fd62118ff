/*
 * Keeps app-wide status checks and a private SharedPreferences store behind a single process-wide
 * instance built on the application context. Getters read fixed preference keys with defaults,
 * while setters write through one editor made at construction and call apply. It also reports the
 * package version, network connectivity and missing runtime permissions.
 */
package com.valdevio.zto.banbantaxi.util

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import androidx.core.content.ContextCompat

class AppStatus(private val mContext: Context) {
    private val TAG = "AppStatus"
    private val keyIsFirstDrivingOccured = "com.valdevio.zto.banbantaxi.pref.isFirstDrivingOccured"
    private val keyInstalledVersion = "com.valdevio.zto.banbantaxi.pref.installedVersion"
    private val keyIsShowPrePaymentGuide = "com.valdevio.zto.banbantaxi.pref.isShowPrePaymentGuide"

    companion object {
        private var instance: AppStatus? = null
        /**
         * Synchronized so concurrent first calls create only one instance, which holds the
         * application context rather than the caller's.
         */
        @Synchronized
        fun getInstance(context: Context): AppStatus {
            if (instance == null) {
                instance = AppStatus(context.applicationContext)
            }
            return instance!!
        }
    }

    private val prefs : SharedPreferences =
        mContext.getSharedPreferences(
        "com.valdevio.zto.banbantaxi.pref.root", Context.MODE_PRIVATE)
    /**
     * One editor is shared by every setter, and each put is followed by apply, which queues the
     * write in the background.
     */
    private val editor = prefs.edit()

    val appVersion: String
        get() {
            return try {
                // The version name gets a "v" prefix, so "1.2" yields "v1.2"; if the package
                // lookup fails, "v1.0" is returned instead.
                val packageInfo = mContext.packageManager.getPackageInfo(mContext.packageName,0)
                "v" + packageInfo.versionName
            } catch (e: PackageManager.NameNotFoundException) {
                Logger.logException(TAG, "onCreate", e)
                "v1.0"
            }
        }

    fun getInstalledVersion(): String? {
        // Returns null until a version has been stored, and again after setInstalledVersion(null).
        return prefs.getString(keyInstalledVersion, null)
    }

    fun isFirstDrivingOccured(): Boolean {
        return prefs.getBoolean(keyIsFirstDrivingOccured, false)
    }

    fun isNetworkConnected(): Boolean {
        return try {
            val connMgr = mContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connMgr.activeNetworkInfo
            // A connecting network counts as connected, and any exception is treated as offline.
            activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting
        } catch (e: Exception) {
            Logger.logException(TAG, "isNetworkConnected", e)
            false
        }
    }

    // Returns true when any of the required runtime permissions is still not granted
    fun hasRequiredPermissions(): Boolean {
        // Below API 23, permissions are granted at install time, so nothing is reported as
        // missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Above Android 10 the phone check uses READ_PHONE_NUMBERS, otherwise
            // READ_PHONE_STATE.
            val phoneStatePermission = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
                Manifest.permission.READ_PHONE_NUMBERS else Manifest.permission.READ_PHONE_STATE
            return ContextCompat.checkSelfPermission(mContext, phoneStatePermission) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        }

        return false
    }

    fun isShowPrePaymentGuide() : Boolean {
        // Defaults to true, so the guide shows until it is turned off.
        return prefs.getBoolean(keyIsShowPrePaymentGuide, true)
    }

    fun setInstalledVersion(version: String?) {
        editor.putString(keyInstalledVersion, version).apply()
    }

    fun setShowPrePaymentGuide(isShow: Boolean) {
        editor.putBoolean(keyIsShowPrePaymentGuide, isShow).apply()
    }

}
