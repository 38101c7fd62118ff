/*
 * Drives the app's startup checks while a splash layout is shown, then hands the outcome to the
 * hosting activity through OnSplashFragmentListener. Each onResume checks connectivity and starts
 * one chain of callbacks: server state, minimum app version, resources version and download,
 * permissions, SIM and Play Services, and finally Remote Config. Each step starts the next from
 * its network or dialog callback, so the order comes from callbacks rather than sequential code.
 * The serverStatus field carries the server state from the fetch to the dialog's button handler.
 * splashStartTimeMillis, set in onCreate, lets the last step keep the splash visible for a minimum
 * time.
 */
package com.valdevio.zto.banbantaxi.view.enrollment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.api.ApiClient;
import com.valdevio.zto.banbantaxi.api.ApiListener;
import com.valdevio.zto.banbantaxi.model.AppServiceStatus;
import com.valdevio.zto.banbantaxi.model.RoutePrefs;
import com.valdevio.zto.banbantaxi.model2.ServiceOperationState;
import com.valdevio.zto.banbantaxi.util.ApiUrls;
import com.valdevio.zto.banbantaxi.util.AppPreferences;
import com.valdevio.zto.banbantaxi.util.AppStatus;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.util.CustomDialog;
import com.valdevio.zto.banbantaxi.util.Logger;
import com.valdevio.zto.banbantaxi.util.PhoneNumberStore;
import com.valdevio.zto.banbantaxi.util.UiComponents;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the startup chain's shared state: the host listener, the last server state and the splash
 * timing values.
 */
public class SplashFragment extends Fragment {
    private UiComponents serverStateHandler;
    /**
     * Written by fetchServerState before a state dialog is shown, and read by that dialog's OK
     * handler to pick exit or continue.
     */
    private ServiceOperationState serverStatus;
    /**
     * Set only in onAttach, from the host context; every outcome callback checks it for null
     * before use.
     */
    private OnSplashFragmentListener listener;
    private AppUtil versionChecker;
    /**
     * Wall-clock time in milliseconds recorded in onCreate; 0 until then.
     */
    private long splashStartTimeMillis;
    /**
     * Minimum time the splash stays on screen before onProceedToMain fires.
     */
    private long minSplashDurationMillis;

    /**
     * Sets the minimum splash time to 1500 ms and starts the server state at RUNNING, so the
     * dialog handler has a defined value before any fetch.
     */
    public SplashFragment() {
        // Required empty public constructor
        this.versionChecker = new AppUtil();
        this.serverStateHandler = new UiComponents();
        this.minSplashDurationMillis = 1500;
        this.splashStartTimeMillis = 0;
        this.serverStatus = ServiceOperationState.RUNNING;
    }

    /**
     * Outcomes the host must handle: onExit after a fatal dialog or lost activity, onStartupFailed
     * on unparseable server replies, onUpdateAccepted from the update dialog, onAlreadyLoggedIn
     * when permissions are held, and onProceedToMain at the end of the chain.
     */
    public interface OnSplashFragmentListener {
        void onProceedToMain();
        void onStartupFailed();
        void onExit();
        void onUpdateAccepted();
        void onAlreadyLoggedIn();
    }

    public static SplashFragment newInstance() {
        return new SplashFragment();
    }

    /**
     * Records a SPLASH event both through AppUtil's logger and AppsFlyer each time the host
     * activity is created.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.logDebugMessage("SplashFragment", "onActivityCreated");

        super.onActivityCreated(savedInstanceState);

        this.versionChecker.logEvent(this.getActivity(), "SPLASH");
        AppsFlyerLib.getInstance().trackEvent(this.getActivity(), "SPLASH", null);
    }

    /**
     * The host context must implement OnSplashFragmentListener, otherwise attaching throws
     * RuntimeException; the status bar is turned black only when the host qualifies.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Logger.logDebugMessage("SplashFragment", "onAttach");

        if (context instanceof OnSplashFragmentListener) {
            this.listener = (OnSplashFragmentListener) context;
            UiComponents.setStatusBarColor(this.getActivity(), android.R.color.black);
        } else {
            throw new RuntimeException(context.toString() + " must implement OnSplashFragmentListener");
        }
    }

    /**
     * Records the start time at creation, not at resume, so time spent waiting on dialogs or
     * network counts toward the minimum splash duration.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.logDebugMessage("SplashFragment", "onCreate");
        super.onCreate(savedInstanceState);
        this.splashStartTimeMillis = System.currentTimeMillis();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logDebugMessage("SplashFragment", "onCreateView");

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_splash, container, false);

        return rootView;
    }

    /**
     * Shows Google's resolution dialog when Play Services is unavailable; dismissing it ends
     * startup through onExit. When available, the chain continues to Remote Config.
     */
    private void checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this.getContext());

        if (result != ConnectionResult.SUCCESS) {
            Dialog dialog = googleAPI.getErrorDialog(this.getActivity(), result, -1);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    notifyExit();
                }
            });

            dialog.show();
            // Posts a system notification for the same error in addition to the dialog.
            googleAPI.showErrorNotification(this.getContext(), result);
        } else {
            this.fetchRemoteConfig();
        }
    }

    /**
     * When permissions are already held, the chain ends in onAlreadyLoggedIn and skips Play
     * Services and Remote Config. Otherwise ApiUrls.playServicesRequired decides whether the SIM
     * check runs first.
     */
    private void checkPermissions() {
        Logger.logDebugMessage("SplashFragment", "checkPermissions");

        if (AppStatus.Companion.getInstance(this.getContext()).hasRequiredPermissions()) {
            if (null != this.listener) {
                this.listener.onAlreadyLoggedIn();
            }
        } else {
            if (ApiUrls.playServicesRequired) {
                this.checkPlayServices();
            } else {
                this.checkSimAvailable();
            }
        }
    }

    /**
     * Without an attached activity the chain cannot show dialogs, so it exits. A missing SIM ends
     * startup through the no-SIM dialog; otherwise Play Services is checked next.
     */
    private void checkSimAvailable() {
        Logger.logDebugMessage("SplashFragment", "checkSIMAvailable");

        if (null != this.getActivity()) {
            if (PhoneNumberStore.isSimMissing(this.getActivity().getApplicationContext())) {
                // Stored app preferences and route preferences are cleared before the no-SIM
                // dialog is shown.
                AppPreferences.getInstance(this.getActivity().getApplicationContext()).clear();
                new RoutePrefs(this.getContext()).clear();
                this.showNoSimDialog();
            } else {
                this.checkPlayServices();
            }
        } else {
            this.notifyExit();
        }
    }

    /**
     * The notify helpers forward to the listener only when one is set, so a missing host is
     * silently ignored.
     */
    private void notifyExit() {
        if (null != this.listener) {
            this.listener.onExit();
        }
    }

    private void notifyUpdateAccepted() {
        if (null != this.listener) {
            this.listener.onUpdateAccepted();
        }
    }

    private void notifyStartupFailed() {
        if (null != this.listener) {
            this.listener.onStartupFailed();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Reads minVersion from the version reply; if the installed app is below it, the update dialog
     * stops the chain, otherwise resources are checked.
     */
    private void fetchAvailableAppVersion() {
        ApiClient.getInstance().get(ApiUrls.appVersionUrl, 50001, new ApiListener() {
            @Override
            public void onSuccess(String json) {
                try {
                    final JSONObject object = new JSONObject(json);
                    final String minAndroidVersion = object.getString("minVersion");
                    final Context context = getContext();

                    boolean needsUpdate = versionChecker.isCurrentVersionUnderTarget(context, minAndroidVersion);

                    if (needsUpdate) {
                        showUpdateDialog();
                    } else {
                        fetchResourcesVersion();
                    }

                } catch (final Exception ex) {
                    Logger.logException("SplashFragment", "getAvailableAppVersion", ex);
                    notifyStartupFailed();
                }
            }

            @Override
            public void onError(int code, int subCode, String error, String tag) {
                Logger.logWithPosition("SplashFragment", "getAvailableAppVersion", code, subCode, error, tag);
                //If there is an error getting the latest app version, we simply proceed to check the resources version
                fetchResourcesVersion();
            }
        }, this.getActivity());
    }

    /**
     * Downloads the resources payload and stores it with its version. Either outcome continues to
     * checkPermissions, so a failed download leaves the previously stored resources in place.
     */
    private void fetchKntResources(final String version, final String resourceUrl) {
        Logger.logDebugMessage("SplashFragment", "getKNTResources");

        // The served url is appended to the base resources URL, so it is expected to be a relative
        // path.
        ApiClient.getInstance().get(ApiUrls.kntResourcesUrl + resourceUrl, 50006, new ApiListener() {
            @Override
            public void onSuccess(String json) {
                AppPreferences.getInstance(SplashFragment.this.getContext()).setResourcesKnt(json);
                // The version is saved only after the content, so a failed download keeps the old
                // version and the next launch retries it.
                AppPreferences.getInstance(SplashFragment.this.getContext()).setResourcesVersion(version);
                checkPermissions();
            }

            @Override
            public void onError(int code, int subCode, String error, String tag) {
                Logger.logWithPosition("SplashFragment", "getKNTResources", code, subCode, error, tag);
                //If there is an error getting the resources, we simply proceed to check permissions
                checkPermissions();
            }
        }, this.getActivity());
    }


    /**
     * Downloads only when the server reports a version and versionChecker considers the stored
     * version lower. For example, stored "1" and served "2" with a url leads to
     * fetchKntResources("2", url). A missing version or url, a JSON error or a request error all
     * go straight to checkPermissions.
     */
    private void fetchResourcesVersion() {
        Logger.logDebugMessage("SplashFragment", "getResourcesVersion");

        ApiClient.getInstance().get(ApiUrls.resourcesVersionUrl, 50005, new ApiListener() {
            @Override
            public void onSuccess(String json) {
                try {
                    JSONObject object = new JSONObject(json);

                    if (object.has("version") && !object.isNull("version") && versionChecker.isVersionLower(AppPreferences.getInstance(SplashFragment.this.getContext()).getResourcesVersion(), object.getString("version"))) {
                        if (object.has("url") && !object.isNull("url")) {
                            fetchKntResources(object.getString("version"), object.getString("url"));
                        } else {
                            checkPermissions();
                        }
                    } else {
                        checkPermissions();
                    }
                } catch (JSONException ex) {
                    Logger.logException("SplashFragment", "getResourcesVersion", ex);
                    checkPermissions();
                }
            }

            @Override
            public void onError(int code, int subCode, String error, String tag) {
                Logger.logWithPosition("SplashFragment", "getResourcesVersion", code, subCode, error, tag);
                //If there is an error getting the resources version, we simply proceed to check permissions
                checkPermissions();
            }
        }, this.getActivity());
    }

    /**
     * First network step of the chain. Maintenance and closed states show a dialog with the
     * server's description; running continues to the version check.
     */
    private void fetchServerState() {
        ApiClient.getInstance().get(ApiUrls.serverStateUrl, 50002, new ApiListener() {
            @Override
            public void onSuccess(String json) {
                try {
                    Logger.logDebugMessage("SplashFragment", "getServerState");

                    AppServiceStatus appServiceStatus = new AppServiceStatus(json);

                    if (appServiceStatus.isMaintenance()) {
                        serverStatus = ServiceOperationState.MAINTENANCE;
                        showServerStateDialog(appServiceStatus.getDescription());
                    } else if (appServiceStatus.isClosed()) {
                        serverStatus = ServiceOperationState.CLOSED;
                        showServerStateDialog(appServiceStatus.getDescription());
                    } else if (appServiceStatus.isRunning()) {
                        serverStatus = ServiceOperationState.RUNNING;
                        fetchAvailableAppVersion();
                    }

                } catch (final Exception e) {
                    Logger.logException("SplashFragment", "getServerStates", e);
                    notifyStartupFailed();
                }
            }

            @Override
            public void onError(int code, int subCode, String error, String tag) {
                Logger.logWithPosition("SplashFragment", "getServerStates", code, subCode, error, tag);
                // A request error shows an alert and does not continue the chain or notify the
                // host.
                serverStateHandler.showNoActionErrorAlert(getContext(), error, tag);
            }
        }, this.getActivity());
    }

    /**
     * Non-cancelable, so the OK button is the only way out. Under maintenance it exits; when
     * closed it still continues to the version check.
     */
    private void showServerStateDialog(final String serviceMessage) {
        // Skips the dialog when the fragment has no activity or it is finishing, since a builder
        // on a dead context cannot show; the chain then stops silently.
        if (this.getActivity() == null || this.getActivity().isFinishing()) {
            return;
        }

        CustomDialog.Builder builder = new CustomDialog.Builder(this.getContext(), R.style.KNTDialogStyle);
        builder.setTitle(serviceMessage);
        builder.setCancelable(false);

        builder.setNeutralButton(R.string.common_alert_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (serverStatus == ServiceOperationState.MAINTENANCE) {
                    notifyExit();
                } else if (serverStatus == ServiceOperationState.CLOSED) {
                    fetchAvailableAppVersion();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Shown by onResume when there is no connection; OK ends startup through onExit, and nothing
     * retries.
     */
    private void showNetworkError() {
        if (this.getActivity() == null || this.getActivity().isFinishing()) {
            return;
        }

        CustomDialog.Builder builder = new CustomDialog.Builder(this.getContext());
        builder.setCancelable(false);

        builder.setMessage(R.string.common_alert_msg_networkcheck);
        builder.setTitle(R.string.common_alert_title_networkcheck);
        builder.setNeutralButton(R.string.common_alert_btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int sumthin) {
                notifyExit();
            }
        });
        builder.create().show();
    }

    /**
     * Reached only from checkSimAvailable after the preferences were cleared; OK exits.
     */
    private void showNoSimDialog() {
        if (this.getActivity() == null || this.getActivity().isFinishing()) {
            return;
        }

        CustomDialog.Builder builder = new CustomDialog.Builder(this.getContext(), R.style.KNTDialogStyle);
        builder.setCancelable(false);

        builder.setMessage(R.string.splash_alert_nosim_msg);
        builder.setTitle(R.string.splash_alert_nosim_title);
        builder.setNeutralButton(R.string.common_alert_btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int sumthin) {
                notifyExit();
            }
        });
        builder.create().show();
    }

    /**
     * Non-cancelable; OK reports onUpdateAccepted, and the rest of the chain does not run.
     */
    private void showUpdateDialog() {
        if (this.getActivity() == null || this.getActivity().isFinishing()) {
            return;
        }

        CustomDialog.Builder builder = new CustomDialog.Builder(this.getContext(), R.style.KNTDialogStyle);
        builder.setCancelable(false);

        builder.setTitle(R.string.splash_alert_title_update);
        builder.setMessage(R.string.splash_alert_msg_update);
        builder.setNeutralButton(R.string.common_alert_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int sumthin) {
                notifyUpdateAccepted();
            }
        });
        builder.create().show();
    }

    /**
     * Proceeds at once if at least 1500 ms passed since onCreate; otherwise it waits out the rest.
     * For example, 400 ms elapsed gives a delay of 1500 - 400 = 1100 ms.
     */
    private void proceedAfterSplashDelay() {
        long currentSplashTime = System.currentTimeMillis() - splashStartTimeMillis;

        //Fetch completed faster than expected. Show splash for a little more time
        if (currentSplashTime >= minSplashDurationMillis) {
            if (null != listener) {
                listener.onProceedToMain();
            }
        } else {
            long delay = minSplashDurationMillis - currentSplashTime;

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onProceedToMain();
                    }
                }
            }, delay);
        }
    }

    /**
     * Runs on every resume, so returning to the fragment restarts the whole check chain from the
     * server state.
     */
    @Override
    public void onResume() {
        super.onResume();

        Logger.logDebugMessage("SplashFragment", "onResume");
        if (!AppStatus.Companion.getInstance(this.getContext()).isNetworkConnected()) {
            showNetworkError();
        } else {
            Logger.logDebugMessage("SplashFragment", "network connected!");
            fetchServerState();
        }
    }

    /**
     * Caches config for at least 3600 seconds and loads defaults from remote_config_defaults. The
     * chain proceeds whether the fetch succeeds or fails.
     */
    public void fetchRemoteConfig() {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600L)
                .build();

        config.setConfigSettingsAsync(configSettings);
        config.setDefaultsAsync(R.xml.remote_config_defaults);
        // Tied to the activity, so the completion listener is removed when the activity stops and
        // proceedAfterSplashDelay then does not run.
        config.fetchAndActivate().addOnCompleteListener(this.getActivity(), new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                String msg = "Fetch failed";
                if (task.isSuccessful()) {
                    boolean updated = task.getResult();
                    Logger.logDebugMessage("SplashFragment", "Config params updated: " + updated);
                    msg = "Fetch and activate succeeded";
                }

                Logger.logDebugMessage("SplashFragment", msg);
                proceedAfterSplashDelay();
            }
        });
    }
}
