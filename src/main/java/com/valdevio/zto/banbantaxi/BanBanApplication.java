/*
 * Application-wide holder of UI state. It registers itself for activity lifecycle callbacks and
 * works out foreground, background and return from a count of started activities. It records the
 * resumed activity as the current one. Screens store and read a fragment through the setters, and
 * onCreate keeps one Firebase Analytics instance for the getter.
 */
package com.valdevio.zto.banbantaxi;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Keeps the app state, the activity in front and the current home fragment. appState is null until
 * the first activity starts.
 */
public class BanBanApplication extends Application implements Application.ActivityLifecycleCallbacks {

    public enum AppState { FOREGROUND, BACKGROUND, RETURNED_TO_FOREGROUND }

    private AppState appState;
    /**
     * Counts activities between onStart and onStop. A screen switch starts the new activity before
     * the old one stops, so the count reaches zero only when the user leaves every screen.
     */
    private int startedActivities;
    private Activity currentActivity;
    private Fragment currentFragment;
    private FirebaseAnalytics analytics;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
        analytics = FirebaseAnalytics.getInstance(this);
        // The tracking dev key is a setting; unset, the SDK is not started and sends nothing.
        String devKey = System.getProperty("banban.appsFlyerKey");
        if (devKey != null) AppsFlyerLib.getInstance().init(devKey, null, this);
    }

    public AppState getAppState() { return appState; }
    public Activity getCurrentActivity() { return currentActivity; }
    public void setCurrentActivity(Activity activity) { currentActivity = activity; }
    public Fragment getCurrentFragment() { return currentFragment; }
    public void setCurrentFragment(Fragment fragment) { currentFragment = fragment; }
    public FirebaseAnalytics getAnalytics() { return analytics; }

    @Override
    public void onActivityStarted(Activity activity) {
        // Post-increment, so the state changes only on the 0 to 1 step. Example: the first launch
        // goes from null to FOREGROUND; pressing Home takes the count from 1 to 0, giving
        // BACKGROUND; reopening takes it from 0 to 1 with a non-null state, giving
        // RETURNED_TO_FOREGROUND.
        if (startedActivities++ == 0) {
            appState = appState == null ? AppState.FOREGROUND : AppState.RETURNED_TO_FOREGROUND;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--startedActivities == 0) {
            appState = AppState.BACKGROUND;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) { currentActivity = activity; }

    @Override
    public void onActivityPaused(Activity activity) {
        // Cleared only when the pausing activity is still the recorded one, so an activity stored
        // meanwhile through setCurrentActivity or a later resume is kept.
        if (activity == currentActivity) currentActivity = null;
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
