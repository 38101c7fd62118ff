/*
 * Runs the passenger's main screen. One container, flHomeContainer, swaps between the home,
 * matching, waiting-queue, boarding, driving and additional-agreement fragments, with dialogs and
 * overlay fragments shown on top, according to the ride status the server reports. Each onResume
 * starts a chain of requests: server state, app version, member state, terms, point info,
 * campaigns and recent usage. When no step stops that chain, it ends in fetchMatchingStatus, whose
 * result managePassengerStatus turns into a screen using the push hint held in fcmType. Some ride
 * screens then poll that status on a Handler until the next screen switch stops it. Ride details
 * live in the shared rideInfo, and at most one CustomDialog is held in currentDialog, replaced
 * whenever another is shown.
 */
package com.valdevio.zto.banbantaxi.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.airbnb.lottie.LottieAnimationView;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.valdevio.zto.banbantaxi.BanBanApplication;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.api.ApiClient;
import com.valdevio.zto.banbantaxi.api.ApiListener;
import com.valdevio.zto.banbantaxi.model.AppServiceStatus;
import com.valdevio.zto.banbantaxi.model.Campaign;
import com.valdevio.zto.banbantaxi.model.CampaignSetting;
import com.valdevio.zto.banbantaxi.model.KntResourceConfig;
import com.valdevio.zto.banbantaxi.model.Place;
import com.valdevio.zto.banbantaxi.model.RoutePrefs;
import com.valdevio.zto.banbantaxi.model2.ActionType;
import com.valdevio.zto.banbantaxi.model2.NoShowReason;
import com.valdevio.zto.banbantaxi.model2.CancelReason;
import com.valdevio.zto.banbantaxi.model2.DriveCallAction;
import com.valdevio.zto.banbantaxi.model2.MatchRetryType;
import com.valdevio.zto.banbantaxi.model2.MemberStatus;
import com.valdevio.zto.banbantaxi.model2.MenuType;
import com.valdevio.zto.banbantaxi.model2.PaymentMethod;
import com.valdevio.zto.banbantaxi.model2.RideStatus;
import com.valdevio.zto.banbantaxi.model2.SeatPosition;
import com.valdevio.zto.banbantaxi.model2.ServiceOperationState;
import com.valdevio.zto.banbantaxi.model2.ServiceType;
import com.valdevio.zto.banbantaxi.util.ApiUrls;
import com.valdevio.zto.banbantaxi.util.AppPreferences;
import com.valdevio.zto.banbantaxi.util.AppStatus;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.util.CustomDialog;
import com.valdevio.zto.banbantaxi.util.Logger;
import com.valdevio.zto.banbantaxi.util.ProgressDialog;
import com.valdevio.zto.banbantaxi.util.UiComponents;
import com.valdevio.zto.banbantaxi.view.enrollment.AdditionalAgreementFragment;
import com.valdevio.zto.banbantaxi.view.dialog.CampaignDlgFragment;
import com.valdevio.zto.banbantaxi.view.dialog.EncourageCardDlgFragment;
import com.valdevio.zto.banbantaxi.view.dialog.NoShowRewardDialog;
import com.valdevio.zto.banbantaxi.view.dialog.PositioningMapDialog;
import com.valdevio.zto.banbantaxi.view.dialog.PrePaymentDialog;
import com.valdevio.zto.banbantaxi.view.dialog.SearchLocationFragment;
import com.valdevio.zto.banbantaxi.view.dialog.SelectCancelReasonDialog;
import com.valdevio.zto.banbantaxi.view.dialog.WaitingQueuePreviewDialog;
import com.valdevio.zto.banbantaxi.view.boarding.BoardingFragment;
import com.valdevio.zto.banbantaxi.view.boarding.DrivingFragment;
import com.valdevio.zto.banbantaxi.view.boarding.HomeFragment;
import com.valdevio.zto.banbantaxi.view.boarding.MatchingFragment;
import com.valdevio.zto.banbantaxi.view.boarding.WaitingQueueFragment;
import com.valdevio.zto.banbantaxi.viewmodel.ListCallback;
import com.valdevio.zto.banbantaxi.viewmodel.PointInfoRepository;
import com.valdevio.zto.banbantaxi.viewmodel.ResultCallback;
import com.valdevio.zto.banbantaxi.viewmodel.UsageHistoryRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for every hosted fragment and for the GoogleApiClient connection. The
 * fragment callbacks below mostly forward to a private show* or add* method, so switching between
 * the hosted screens happens in this class through removeOtherFragments and the add*Fragment
 * methods.
 */
public class HomeActivity extends AppCompatActivity
        implements View.OnClickListener, HomeFragment.HomeListener, BoardingFragment.OnBoardingFragmentListener,
                   MatchingFragment.OnMatchingFragmentListener, DrivingFragment.DrivingListener,
                   WaitingQueueFragment.WaitingQueueListener, AdditionalAgreementFragment.AdditionalAgreementFragmentListener,
                   GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Fused location client whose updates arrive in locationCallback. onPause removes those
     * updates; onResume, onConnected, the 90-second switch and the positioning map request them
     * again.
     */
    private FusedLocationProviderClient locationClient;
    /**
     * Built once by buildGoogleApiClient on the first resume. A non-null value makes later resumes
     * call requestLocationUpdates directly instead of connecting again, and onDestroy disconnects
     * it.
     */
    private GoogleApiClient apiClient;
    /**
     * Rebuilt by every requestLocationUpdates call, so it carries the locationInterval in force at
     * that moment.
     */
    private LocationRequest locationRequest;
    /**
     * Last known location from getLastLocation on a resume, exposed by getLastLocation(). It is
     * separate from currentLocation, which only the update callback sets, and a null answer leaves
     * the older value in place.
     */
    private Location lastLocation;

    private RelativeLayout drawerFabLayout;
    private RelativeLayout callsNearbyFabLayout;
    private ImageButton menuButton;
    private LottieAnimationView callsNearbyFab;
    private ImageView newBadgeView;
    private Button devButton;

    /**
     * 광고 팝업 관련
     */
    private RelativeLayout fcmPopupLayout;
    private ImageView fcmPopupImage;
    private ProgressBar progressBar;

    /**
     * Server-provided texts and poll intervals, parsed from preferences in onCreate. Its text
     * getters may return null, and each caller here then falls back to a string resource.
     */
    private KntResourceConfig popupMessages;
    /**
     * Persisted details of the current ride: points, call option, payment method, mate and driver
     * ids and the history ids. The code writes -1 to mark an unknown history id and tests the ids
     * with >= 0; clear() wipes it when a ride is abandoned.
     */
    private RoutePrefs rideInfo;
    /**
     * Set from the terms-state response. When true and the call option is EE_SHARE,
     * onRideRequested shows the additional agreement before matching.
     */
    private boolean updatedAdditionalTerms;
    /**
     * The single CustomDialog on screen. Each show method here dismisses it before creating its
     * replacement, and onPause and removeOtherFragments dismiss it too, so dialogs shown through
     * this field do not stack.
     */
    private CustomDialog currentDialog;
    private ProgressDialog progressDialog;
    /**
     * Created in onCreate, which runs on the main thread, so statusCheckRunnable and the status
     * requests it starts run on the main looper.
     */
    private Handler handler;
    /**
     * Last status dispatched by fetchMatchingStatus. While polling, a response equal to it is
     * dropped; setting it to null makes the next response count as new.
     */
    private RideStatus lastStatus;
    /**
     * Last location with positive latitude and longitude from locationCallback, null until one
     * arrives. deleteAwaiters sends it as the current position and showPositioningFragment hands
     * it to the map.
     */
    private Location currentLocation;
    private LocationManager locationManager;

    /**
     * Result of the last checkServerState; the OK button of showServerStateDialog reads it to
     * choose between finishing and continuing.
     */
    private ServiceOperationState serverState = ServiceOperationState.RUNNING;
    private AppUtil eventTracker = new AppUtil();
    private UiComponents progressHelper = new UiComponents();
    /**
     * Campaigns eligible for display, filled by fetchCampaigns. It stays null until a response
     * parses, and a later parse failure leaves the previous list in place.
     */
    private ArrayList<Campaign> campaigns = null;
    /**
     * Set when checkFcmCampaign shows a campaign, so at most one campaign appears per activity
     * instance.
     */
    private boolean campaignShown = false;
    /**
     * Ride-status hint from the last push, set in onCreate from the launching intent and by
     * FcmReceiver. managePassengerStatus reads it once and resets it to NONE, so the hint shapes
     * only the next dispatch.
     */
    private RideStatus fcmType = RideStatus.NONE;
    /**
     * Deep link from an image-popup push; read and cleared when the popup image is tapped.
     */
    private String fcmDeepLink = null;
    private FcmReceiver fcmReceiver = new FcmReceiver();

    /**
     * The six screen fragments are created once and reused. Each add method either adds its
     * fragment or detaches and re-attaches it to rebuild its view, and removeOtherFragments takes
     * the others out of the container.
     */
    private HomeFragment homeFragment = HomeFragment.newInstance();
    private MatchingFragment matchingFragment = MatchingFragment.newInstance();
    private BoardingFragment boardingFragment = BoardingFragment.newInstance();
    private DrivingFragment drivingFragment = DrivingFragment.newInstance();
    private WaitingQueueFragment waitListFragment = WaitingQueueFragment.newInstance();
    private AdditionalAgreementFragment additionalAgreementFragment = AdditionalAgreementFragment.newInstance();

    /**
     * True when the intent marks a launch from the splash screen. It picks
     * showMatchingCanceledDialog over showMatchingCanceledAlert and is cleared at the end of
     * managePassengerStatus, so it affects only the first dispatch that reaches that end.
     */
    private boolean launchedFromSplash = false;
    /**
     * True between onPause and onResume; addMatchingFragment does nothing while it is set.
     */
    private boolean isPaused = false;
    /**
     * True while the menu button shows the back icon. onClick then routes the button to
     * homeFragment.handleBack, and the new-point badge stays hidden.
     */
    private boolean backIconShown = false;
    /**
     * Shared by onClick and the buttons of showBoardingCancelDialog: a tap less than 1000 ms after
     * the last accepted one is dropped. Example: after a tap accepted at 5000 ms, a tap at 5600 ms
     * is ignored and one at 6100 ms is accepted.
     */
    private long lastClickTime = 0L;
    /**
     * elapsedRealtime of the first location callback, 0 until then; the start of the 90-second
     * count that slows location updates.
     */
    private long firstLocationTime = 0L;
    /**
     * Location update interval in milliseconds: 5000 at start and while the positioning map is
     * open, 50000 after the 90-second switch or after the map is confirmed.
     */
    private int locationInterval = 5000;
    /**
     * Set once by the 90-second switch and never cleared here, so the interval changes made by the
     * positioning map do not re-arm that switch.
     */
    private boolean locationBackoffUsed = false;
    /**
     * True from the end of onResume until onPause; the network callbacks fetch the status only
     * when it is true.
     */
    private boolean resumed = false;
    /**
     * Wi-Fi and cellular flags, each kept by its network callback. Each callback's onAvailable
     * skips the status fetch when the other transport is already flagged up.
     */
    private boolean wifiAvailable = false;
    private boolean cellularAvailable = false;
    /**
     * Milliseconds between polls; startPassengerStatusCheck replaces it with the interval for the
     * current stage.
     */
    private int repeatDelay = 15000;
    /**
     * True while polling is active. statusCheckRunnable re-posts itself only while it is set, and
     * fetchMatchingStatus drops unchanged statuses only while it is set.
     */
    private boolean repeatingTaskRunning = false;
    /**
     * Call history and driver ids from a DRIVER_ASSESSMENT push, -1 when absent;
     * showTaxiGetOffActivity goes home instead when the call id is below 0.
     */
    private int driverAssessmentHistoryId = -1;
    private int driverAssessmentDriverId = -1;

    /**
     * Polling body. It sends one status request and re-posts itself in finally, so the next run is
     * scheduled as soon as the request is sent rather than when its answer arrives, and even if
     * the call throws. Clearing repeatingTaskRunning ends the loop at the next run.
     */
    private Runnable statusCheckRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Only starts the request; the answer comes back through the listener inside
                // fetchMatchingStatus.
                fetchMatchingStatus();
            } finally {
                /**
                 * 반복 처리가 중지되지 않은 상태라면 다시 실행되도록 함
                 */
                if ( repeatingTaskRunning )
                    handler.postDelayed(statusCheckRunnable, repeatDelay);
            }
        }};

    /**
     * Receives fused location updates. It forwards usable locations to the home screen or the
     * positioning map, and once 90 seconds have passed since the first callback it slows updates
     * from locationInterval to 50000 ms.
     */
    LocationCallback locationCallback = new LocationCallback() {

        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Recorded on the first callback even if it carries no location, so the 90-second
            // count starts from the first delivery.
            if ( firstLocationTime == 0 )
                firstLocationTime = SystemClock.elapsedRealtime();

            if ( locationResult != null && locationResult.getLastLocation() != null ) {
                double lat = locationResult.getLastLocation().getLatitude();
                double lng = locationResult.getLastLocation().getLongitude();

                Logger.logDebugMessage("HomeActivity", "onLocationResult: " + lat + " / " + lng);

                // Only locations with both coordinates above zero are stored and forwarded. A 0/0
                // reading, or any reading with a negative coordinate, is dropped, while the
                // interval check below still runs.
                if ( lat > 0 && lng > 0 ) {
                    currentLocation = locationResult.getLastLocation();
                    /**
                     * 현재 표시 중인 화면에 현재 위치를 전달함
                     */
                    Fragment currentFragment =
                            getSupportFragmentManager().findFragmentById(R.id.flHomeContainer);

                    // Only the fragment on top of the container receives the location, and only if
                    // it is the home screen or the positioning map; any other screen gets nothing.
                    // The home case uses the homeFragment field, the instance addHomeFragment
                    // places in the container.
                    if ( currentFragment instanceof HomeFragment )
                        homeFragment.updateCurrentLocation(currentLocation);
                    else if ( currentFragment instanceof PositioningMapDialog )
                        ((PositioningMapDialog)currentFragment).updateCurrentLocation(currentLocation);
                }

                /**
                 * 최초 위치 조회 시점 이후 90초 경과 시 위치 조회 간격을 50초로 변경함
                 */
                if ( !locationBackoffUsed && SystemClock.elapsedRealtime() - firstLocationTime > 90 * 1000 ) {
                    // Set before re-requesting so later callbacks do not repeat the switch.
                    // Example: first callback at 10 s of uptime; the first callback after 100 s
                    // moves the interval from 5000 to 50000 ms.
                    locationBackoffUsed = true;

                    // The current request is removed first, so the new one built by
                    // requestLocationUpdates with 50000 ms takes its place.
                    locationClient.removeLocationUpdates(locationCallback);
                    locationInterval = 50000;
                    requestLocationUpdates();
                }

                // Returns here so the null log below is written only when no usable result
                // arrived.
                return;
            }

            Logger.logDebugMessage("HomeActivity", "locationResult is null");
        }};

    /**
     * Tracks whether any Wi-Fi network is up. A new network fetches the status only when all three
     * hold: no cellular network was already up, the activity is resumed, and homeFragment.isAdded() is
     * false. So gaining a second network while one is still up does not fetch twice.
     */
    @SuppressLint("NewApi")
    private ConnectivityManager.NetworkCallback wifiNetworkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);

            Logger.logDebugMessage("HomeActivity", "NetworkCallback wifiCallback : onAvailable");

            wifiAvailable = true;

            if ( !cellularAvailable && !homeFragment.isAdded() && resumed )
                fetchMatchingStatus();
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);

            Logger.logDebugMessage("HomeActivity", "NetworkCallback wifiCallback : onLost");

            /**
             * 약간의 딜레이 후 처리함
             */
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Clearing the flag one second late means a cellular network that comes up
                    // during that second still sees Wi-Fi as up and does not fetch the status
                    // again.
                    wifiAvailable = false;
                }}, 1000);
        }

        @Override
        public void onUnavailable() {
            super.onUnavailable();

            Logger.logDebugMessage("HomeActivity", "NetworkCallback wifiCallback : onUnavailable");

            // Cleared at once here, unlike the delayed clear in onLost.
            wifiAvailable = false;
        }
    };

    /**
     * Mirror of the Wi-Fi callback for cellular networks: a new cellular network fetches the
     * status only when Wi-Fi is not flagged up, the activity is resumed and homeFragment.isAdded()
     * is false.
     */
    @SuppressLint("NewApi")
    private ConnectivityManager.NetworkCallback cellularNetworkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);

            Logger.logDebugMessage("HomeActivity", "NetworkCallback cellularCallback : onAvailable");

            cellularAvailable = true;

            if ( !wifiAvailable && !homeFragment.isAdded() && resumed )
                fetchMatchingStatus();
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);

            Logger.logDebugMessage("HomeActivity", "NetworkCallback cellularCallback : onLost");

            // Cleared at once on loss, without the one-second delay the Wi-Fi callback uses.
            cellularAvailable = false;
        }

        @Override
        public void onUnavailable() {
            super.onUnavailable();

            Logger.logDebugMessage("HomeActivity", "NetworkCallback cellularCallback : onUnavailable");

            cellularAvailable = false;
        }
    };

    /**
     * Sets up views and reads push extras from the launching intent. No request is sent here; the
     * network work starts in onResume.
     */
    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        devButton = findViewById(R.id.btnHomeDev);

        // The debug button is visible only in debug mode; a long press hides it until onCreate
        // runs again.
        if ( ApiUrls.DEBUG_MODE ) {
            devButton.setVisibility(View.VISIBLE);
        }
        else {
            devButton.setVisibility(View.GONE);
        }

        devButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                devButton.setVisibility(View.GONE);
                return false;
            }});

        /**
         * Push Notification으로 받은 데이터 처리
         */
        try {
            RideStatus type;

            if ( getIntent().hasExtra("fcmPayloadType") ) {
                Logger.logDebugMessage("HomeActivity", "FCM NOTIFICATION DATA : " +
                        getIntent().getSerializableExtra("fcmPayloadType"));

                // The extra is turned into text before valueOf, which works whether it was put as
                // the enum or as its name. An unknown name throws IllegalArgumentException, caught
                // below, and fcmType keeps its initial NONE.
                type = RideStatus.valueOf(getIntent().getSerializableExtra("fcmPayloadType").toString());
            }
            else
                type = RideStatus.NONE;

            fcmType = type;

            if ( fcmType == RideStatus.DRIVER_ASSESSMENT ) {
                if ( getIntent().hasExtra("fcmPayloadMatchingHistoryId") ) {
                    // The ids must be Integer extras; any other type throws ClassCastException,
                    // caught below, and the id stays at -1.
                    driverAssessmentHistoryId = (Integer)getIntent().getSerializableExtra("fcmPayloadMatchingHistoryId");
                }

                if ( getIntent().hasExtra("fcmPayloadDriverId") ) {
                    driverAssessmentDriverId = (Integer)getIntent().getSerializableExtra("fcmPayloadDriverId");
                }
            }
            else if ( fcmType == RideStatus.ETC && getIntent().hasExtra("fcmPayloadData") ) {
                // For an ETC push the payload map is stored in preferences as JSON;
                // checkFcmCampaign and resetToHome later read it, show it and clear it.
                AppPreferences.getInstance(this).setFcmData(eventTracker.hashMapToJson(
                        (HashMap<String, String>)getIntent().getSerializableExtra("fcmPayloadData")));
            }
        } catch ( Exception e ) {
            Logger.logException("HomeActivity", "onCreate", e);
        }

        launchedFromSplash = getIntent().getBooleanExtra("launchedFromSplash", false);

        /**
         * 위치 정보를 조회하기 위한 객체 생성
         */
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        rideInfo = new RoutePrefs(this);

        /**
         * FCM 광고 팝업 관련 처리
         */
        fcmPopupLayout = findViewById(R.id.rlHomeFcmImagePopup);
        fcmPopupImage = findViewById(R.id.ivHomeFcmImagePopup);
        fcmPopupImage.setOnClickListener(this);
        ImageButton fcmPopupCloseButton = findViewById(R.id.iBtnHomeFcmImagePopupClose);
        fcmPopupCloseButton.setOnClickListener(this);

        drawerFabLayout = findViewById(R.id.rlFabOpenDrawerLayout);
        callsNearbyFabLayout = findViewById(R.id.rlFabOpenCallsNearByListLayout);

        // Status-bar height from the platform dimension resource, 0 when the resource is missing;
        // setTopMargin adds 16 dp to it for each of the three views below.
        int top = 0;
        int resourceTop = getResources().getIdentifier("status_bar_height",
                "dimen", "android");

        if ( resourceTop > 0 )
            top = getResources().getDimensionPixelSize(resourceTop);

        // Only the popup close button also gets a 16 dp right margin.
        setTopMargin(fcmPopupCloseButton, top, true);
        setTopMargin(drawerFabLayout, top, false);
        setTopMargin(callsNearbyFabLayout, top, false);

        menuButton = findViewById(R.id.ivOpenMenu);
        menuButton.setOnClickListener(this);

        callsNearbyFab = findViewById(R.id.fabOpenCallsNearByList);
        callsNearbyFab.setOnClickListener(this);
        newBadgeView = findViewById(R.id.ivFabNewBadge);

        progressBar = findViewById(R.id.progressBar);
        progressDialog = new ProgressDialog(this);

        // Built once from the config stored in preferences; nothing in this class rebuilds it, so
        // later changes to that preference are seen only after onCreate runs again.
        popupMessages = new KntResourceConfig(AppPreferences.getInstance(this).getResourcesKnt());

        // Created on the main thread, so polling runs there too.
        handler = new Handler();
    }

    /**
     * Logs APP_EXIT to both event trackers and disconnects the GoogleApiClient if one was built.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        eventTracker.logEvent(HomeActivity.this, "APP_EXIT");
        AppsFlyerLib.getInstance().trackEvent(this,
                "APP_EXIT", null);

        if ( apiClient != null )
            apiClient.disconnect();
    }

    /**
     * Undoes what onResume set up: network callbacks, polling, the open dialog, location updates
     * and the push receiver. resumed and isPaused change here so network callbacks and
     * addMatchingFragment see the paused state.
     */
    @Override
    protected void onPause() {
        super.onPause();

        unregisterNetworkCallbacks();

        resumed = false;

        isPaused = true;

        // Stopped so no status fetch runs while paused; the resume callbacks of the ride screens
        // start it again.
        stopPassengerStatusCheck();

        if ( currentDialog != null && currentDialog.isShowing() ) {
            currentDialog.dismiss();
            currentDialog = null;
        }

        if ( locationClient != null )
            locationClient.removeLocationUpdates(locationCallback);

        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // as happens when onResume returned early before registering it; the exception is only
        // logged.
        try {
            unregisterReceiver(fcmReceiver);
        } catch ( Exception e ) {
            Logger.logException("HomeActivity", "onPause", e);
        }
    }

    /**
     * Re-registers network callbacks, checks permissions and GPS, restarts location updates,
     * registers the push receiver and then starts the startup chain with checkServerState. resumed
     * is set last, so network callbacks that fire during these steps do not fetch the status.
     */
    @SuppressLint("MissingPermission")
    @Override
    protected void onResume() {
        super.onResume();

        Logger.logDebugMessage("HomeActivity", "onResume");

        // Registered before the early returns below, so onPause has callbacks to unregister
        // whichever way onResume ended.
        registerNetworkCallbacks();

        isPaused = false;

        Fragment currentFragment =
                getSupportFragmentManager().findFragmentById(R.id.flHomeContainer);

        // Disables the call button while the startup chain runs; checkHomeFragmentState re-enables
        // it when it finds the call still requested.
        if ( currentFragment instanceof HomeFragment && homeFragment.isCallRequested() )
            homeFragment.setCallButtonEnabled(false);

        if ( AppStatus.Companion.getInstance(this).hasRequiredPermissions() ) {
            Intent intent = new Intent();
            intent.setClass(this, RequestPermissionActivity.class);
            startActivity(intent);
            return;
        }

        if ( !AppStatus.Companion.getInstance(this).hasRequiredPermissions() && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
            showGpsSettingsDialog();
            return;
        }

        // Bound to the activity, so the listener is dropped if the activity stops before the task
        // completes; a null result leaves lastLocation unchanged.
        locationClient.getLastLocation().addOnSuccessListener(HomeActivity.this, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                Logger.logDebugMessage("HomeActivity", "mFusedLocationClient onSuccess");

                if ( location != null ) {
                    Logger.logDebugMessage("HomeActivity",
                            "Locations Lat: " + location.getLatitude() + " / Long: " + location.getLongitude());
                    lastLocation = location;
                }
            }});

        // On the first resume apiClient is null, so the client is built and onConnected requests
        // updates. Later resumes request them directly, since onPause removed them.
        if ( apiClient != null && locationClient != null ) {
            requestLocationUpdates();
        }
        else {
            buildGoogleApiClient();
        }

        IntentFilter filter = new IntentFilter("com.valdevio.zto.banbantaxi.fcm.broadcast.action");

        // Registered as not exported, so only broadcasts from within this app reach FcmReceiver;
        // onPause unregisters it.
        ContextCompat.registerReceiver(this, fcmReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Starts the startup chain, whose first step is the server state.
        checkServerState();

        resumed = true;
    }

    /**
     * Third step of the startup chain. A withdrawn or suspended member gets an alert whose OK
     * finishes the activity; any other state goes on to checkHomeFragmentState. A request error or
     * a JSONException shows an unknown-error alert that also finishes the activity.
     */
    private void fetchPassengerState() {
        Logger.logDebugMessage("HomeActivity", "getPassengerInfo");

        String url = String.format(ApiUrls.PASSENGER_INFO_URL, AppPreferences.getInstance(this).getUserId());

        ApiClient.getInstance().get(url, 10006, new ApiListener() {
            @Override
            public void onError(int requestCode, int responseCode, String errorMessage, String errorObject) {
                Logger.logWithPosition("HomeActivity", "getPassengerInfo", requestCode, responseCode, errorMessage, errorObject);
                showUnknownErrorAndFinish();
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    MemberStatus status = MemberStatus.valueOf(jsonObject.getString("state"));

                    Logger.logDebugMessage("HomeActivity", "getPassengerInfo: state = " + jsonObject.getString("state"));

                    if ( status == MemberStatus.WITHDRAWAL )
                        showWithdrawalExit();
                    else if ( status == MemberStatus.SUSPENDED )
                        showSuspendedExit();
                    else
                        checkHomeFragmentState();

                } catch ( JSONException e ) {
                    Logger.logException("HomeActivity", "getPassengerInfo", e);
                    showUnknownErrorAndFinish();
                }
            }}, this);
    }

    /**
     * Last step before the status fetch. After the user's first ride the recent usage record is
     * loaded first, and loadUserData then fetches the status whether or not that load succeeds;
     * otherwise the status is fetched at once.
     */
    private void proceedWithUserData() {
        Logger.logDebugMessage("HomeActivity", "getUserData");

        if ( AppStatus.Companion.getInstance(this).isFirstDrivingOccured() )
            loadUserData();
        else
            fetchMatchingStatus();
    }

    /**
     * Handles taps on the menu button, the push image popup and its close button, and the
     * nearby-calls button.
     */
    @Override
    @SuppressLint("RestrictedApi")
    public void onClick(View view) {
        /**
         * 1초 이내 중복 클릭 방지
         */
        if ( lastClickTime > 0 && SystemClock.elapsedRealtime() - lastClickTime < 1000 )
            return;
        else
            lastClickTime = SystemClock.elapsedRealtime();

        switch ( view.getId() ) {
            case R.id.ivOpenMenu :
                if ( !homeFragment.isSheetAnimating() ) {
                    // While the back icon is shown, the menu button acts as back on the home
                    // screen. isSheetAnimating blocks both actions.
                    if ( backIconShown )
                        homeFragment.handleBack();
                    else
                        openMenu();
                }

                break;
            // Tapping the popup image closes it and follows fcmDeepLink. A MenuType name such as
            // MENU_POINT opens that menu screen; anything else makes valueOf throw
            // IllegalArgumentException and is parsed as a URI, which opens only if some activity
            // can handle it.
            case R.id.ivHomeFcmImagePopup :
                Logger.logDebugMessage("HomeActivity", "onClick : ivHomeFcmImagePopup = " + fcmDeepLink);

                setHomeContainerVisible(true);
                fcmPopupLayout.setVisibility(View.GONE);

                if ( fcmDeepLink != null ) {
                    try {
                        moveToMenu(MenuType.valueOf(fcmDeepLink));
                    } catch ( IllegalArgumentException e ) {
                        Logger.logErrorMessage("HomeActivity", e.toString());

                        Uri uri = Uri.parse(fcmDeepLink);

                        Intent intent = new Intent(Intent.ACTION_VIEW);

                        intent.setData(uri);

                        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);

                        Logger.logDebugMessage("HomeActivity", "onClick : fcmImagePopup : available intent = " + list.size());

                        // queryIntentActivities is checked first because startActivity throws
                        // ActivityNotFoundException when no activity matches the intent.
                        if ( list.size() > 0 )
                            startActivity(intent);
                    }

                    // Cleared so a later image popup without a deeplink key does not reuse this
                    // one, since handleFcmPayload writes the field only when that key is present.
                    fcmDeepLink = null;
                }

                break;
            case R.id.iBtnHomeFcmImagePopupClose :
                eventTracker.logEvent(this, "CONFIRM_APP_PUSH_IMAGE");
                AppsFlyerLib.getInstance().trackEvent(this,
                        "CONFIRM_APP_PUSH_IMAGE", null);

                setHomeContainerVisible(true);
                fcmPopupLayout.setVisibility(View.GONE);

                break;
            // Opens the nearby-calls preview over the container, centred on the home view model's
            // location. It goes on the back stack, and its back listener shows the home controls
            // again after they are hidden here.
            case R.id.fabOpenCallsNearByList :
                WaitingQueuePreviewDialog preview = new WaitingQueuePreviewDialog();
                Bundle previewArgs = new Bundle();
                previewArgs.putDouble("currentLatitude", homeFragment.getViewModel().getLocation().getLatitude());
                previewArgs.putDouble("currentLongitude", homeFragment.getViewModel().getLocation().getLongitude());
                preview.setArguments(previewArgs);
                preview.setBackListener(() -> setHomeContainerVisible(true));
                setHomeContainerVisible(false);
                getSupportFragmentManager().beginTransaction().add(R.id.flHomeContainer, preview).addToBackStack(null).commit();
                break;
        }
    }

    /**
     * Builds a fresh request from locationInterval on each call. setFastestInterval(5000) lets
     * updates arrive as often as every 5 s when other requests on the device produce them, even
     * under the 50000 ms interval. Nothing is requested unless fine location is granted.
     */
    public void requestLocationUpdates() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(locationInterval);
        locationRequest.setFastestInterval(5000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
            Logger.logDebugMessage("HomeActivity", "requestLocationUpdates");
            // Results are delivered on the looper of the calling thread.
            locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
        }
    }

    /**
     * Connects asynchronously; onConnected requests location updates once the connection is up.
     */
    protected synchronized void buildGoogleApiClient() {
        GoogleApiClient.Builder builder =
                new GoogleApiClient.Builder(this);

        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        builder.addApi(LocationServices.API);

        apiClient = builder.build();

        apiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.logDebugMessage("HomeActivity", "onConnected");
        requestLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * A failed connection is only logged, so this path requests no location updates.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.logDebugMessage("HomeActivity", "onConnectionFailed");
    }

    /**
     * Returns the most recent non-null location from getLastLocation, or null if none has arrived.
     */
    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Runs the action of a push payload after its dialog's OK. BROWSER and WEBVIEW need a param
     * and do nothing without one; MOVE_NATIVE logs a bad menu name instead of failing; APP_UPDATE
     * ignores the param. Any other action value falls through the switch and does nothing.
     */
    private void manageFcmExtraAction(HashMap<String, String> extra) {
        // handleFcmPayload checks for the action key first, so a value is present here; an unknown
        // name still throws IllegalArgumentException.
        ActionType actionType = ActionType.valueOf(extra.get("action"));
        String actionParam = null;

        Uri uri;
        Intent intent;

        if ( extra.containsKey("param") )
            actionParam = extra.get("param");

        switch ( actionType ) {
            case BROWSER :
                if ( actionParam != null ) {
                    eventTracker.logEvent(HomeActivity.this, "CONFIRM_APP_PUSH_LINK");
                    AppsFlyerLib.getInstance().trackEvent(this,
                            "CONFIRM_APP_PUSH_LINK", null);
                    uri = Uri.parse(actionParam);

                    intent = new Intent(Intent.ACTION_VIEW);

                    intent.setData(uri);
                    startActivity(intent);
                }

                break;
            case WEBVIEW :
                if ( actionParam != null ) {
                    eventTracker.logEvent(HomeActivity.this, "CONFIRM_APP_PUSH_WEBVIEW");
                    AppsFlyerLib.getInstance().trackEvent(this,
                            "CONFIRM_APP_PUSH_WEBVIEW", null);
                    intent = new Intent();
                    intent.setClass(this, WebViewActivity.class);
                    intent.putExtra("webviewUrl", actionParam);
                    startActivity(intent);
                }

                break;
            case MOVE_NATIVE :
                if ( actionParam != null ) {
                    try {
                        moveToMenu(MenuType.valueOf(actionParam));
                    } catch ( Exception e ) {
                        Logger.logException("HomeActivity", "manageFcmExtraAction.MoveNative", e);
                    }
                }

                break;

            case APP_UPDATE :
                eventTracker.logEvent(HomeActivity.this, "CONFIRM_APP_PUSH_UPDATE");
                AppsFlyerLib.getInstance().trackEvent(this,
                        "CONFIRM_APP_PUSH_UPDATE", null);

                openStoreForUpdate();

                break;
        }
    }

    /**
     * Keeps only the given fragment among the six screen fragments. It first dismisses
     * currentDialog and any positioning map or campaign overlay on top, records the kept fragment
     * in the application, then removes each other added screen in its own commitAllowingStateLoss
     * transaction, which does not throw when the state has already been saved.
     */
    private void removeOtherFragments(Fragment f) {
        if ( currentDialog != null && currentDialog.isShowing() ) {
            currentDialog.dismiss();
            currentDialog = null;
        }

        ((BanBanApplication) getApplicationContext()).setCurrentFragment(f);

        Fragment currentFragment =
                getSupportFragmentManager().findFragmentById(R.id.flHomeContainer);

        // Only the top fragment is checked, so overlays such as SearchLocationFragment,
        // WaitingQueuePreviewDialog, PrePaymentDialog or NoShowRewardDialog are not removed by
        // this method.
        if ( currentFragment instanceof PositioningMapDialog )
            ((PositioningMapDialog)currentFragment).dismiss();
        else if ( currentFragment instanceof CampaignDlgFragment )
            ((CampaignDlgFragment)currentFragment).dismiss();

        if ( !(f instanceof HomeFragment) && homeFragment.isAdded() ) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            fragmentTransaction.remove(homeFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }

        if ( !(f instanceof MatchingFragment) && matchingFragment.isAdded() ) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            fragmentTransaction.remove(matchingFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }

        if ( !(f instanceof BoardingFragment) && boardingFragment.isAdded() ) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            fragmentTransaction.remove(boardingFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }

        if ( !(f instanceof DrivingFragment) && drivingFragment.isAdded() ) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            fragmentTransaction.remove(drivingFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }

        if ( !(f instanceof WaitingQueueFragment) && waitListFragment.isAdded() ) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            fragmentTransaction.remove(waitListFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }

        if ( !(f instanceof AdditionalAgreementFragment) && additionalAgreementFragment.isAdded() ) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            fragmentTransaction.remove(additionalAgreementFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Continues to fetchMatchingStatus on both success and error, so a failed history load does
     * not block the status check.
     */
    private void loadUserData() {
        progressHelper.showProgress(this, progressBar);

        new UsageHistoryRepository().loadRecentUsageRecord(this, new ResultCallback() {
            @Override
            public void onError(int requestCode, int responseCode, String errorMessage, String errorObject) {
                progressHelper.hideProgress(HomeActivity.this, progressBar);
                fetchMatchingStatus();
            }

            @Override
            public void onSuccess() {
                progressHelper.hideProgress(HomeActivity.this, progressBar);
                fetchMatchingStatus();
            }});
    }

    /**
     * Refreshes point info, then the menu badge and the home fare views. Both outcomes take the
     * same branch afterwards. FcmReceiver also calls this on a point-reload push, so that branch
     * can start campaigns or a status fetch outside the startup chain too.
     */
    private void loadPointInfo() {
        progressHelper.showProgress(this, progressBar);

        PointInfoRepository.getInstance().fetchPointInfo(this, new ResultCallback() {
            @Override
            public void onError(int requestCode, int responseCode, String errorMessage, String errorObject) {
                progressHelper.hideProgress(HomeActivity.this, progressBar);

                updateNewBadge();
                updateHomePointInfo();

                Fragment currentFragment =
                        getSupportFragmentManager().findFragmentById(R.id.flHomeContainer);

                // Screen other than home or search with evaluation not done: campaigns, which go
                // on to proceedWithUserData. Evaluation done: proceedWithUserData directly. Home
                // or search on top with evaluation not done: the chain stops here, so no status
                // fetch follows.
                if ( !(currentFragment instanceof HomeFragment) && !(currentFragment instanceof SearchLocationFragment)
                        && !AppPreferences.getInstance(getApplicationContext()).getDoneEvaluation() )
                    fetchCampaigns();
                else if ( AppPreferences.getInstance(getApplicationContext()).getDoneEvaluation() )
                    proceedWithUserData();
            }

            @Override
            public void onSuccess() {
                progressHelper.hideProgress(HomeActivity.this, progressBar);

                updateNewBadge();
                updateHomePointInfo();

                Fragment currentFragment =
                        getSupportFragmentManager().findFragmentById(R.id.flHomeContainer);

                if ( !(currentFragment instanceof HomeFragment) && !(currentFragment instanceof SearchLocationFragment)
                        && !AppPreferences.getInstance(getApplicationContext()).getDoneEvaluation() )
                    fetchCampaigns();
                else if ( AppPreferences.getInstance(getApplicationContext()).getDoneEvaluation() )
                    proceedWithUserData();
            }});
    }

    /**
     * Sets the top margin to top plus 16 dp and, with withRight, the right margin to 16 dp;
     * requestLayout applies the changed params. The view's layout params must be
     * MarginLayoutParams.
     */
    private void setTopMargin(View v, int top, boolean withRight) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)v.getLayoutParams();

        params.topMargin = top + eventTracker.dpToPixels(this, 16.0F);
        if ( withRight )
            params.rightMargin = eventTracker.dpToPixels(this, 16.0F);

        v.requestLayout();
    }

    @Override
    public void showError(String title, String message) {
        showSimpleAlert(title, message);
    }

    /**
     * Matching errors reuse showErrorDialog, whose OK clears the ride and returns home.
     */
    @Override
    public void onMatchingError(int requestCode, int responseCode, String errorMessage, String errorObject) {
        showErrorDialog(requestCode, responseCode, errorMessage, errorObject);
    }

    /**
     * Both go through customBackPressed, which from a ride screen resets the home payment
     * selection and restarts the startup chain.
     */
    @Override
    public void onAgreementClosed() {
        customBackPressed();
    }

    @Override
    public void onBackRequested() {
        customBackPressed();
    }

    /**
     * The dialog appears only while the home screen is on top.
     */
    @Override
    public void onAddressNotFound() {
        showGeocodingErrorDialog();
    }

    @Override
    public void onSearchRequested(int searchType, Place currentPoint, Place startingPoint) {
        showSearchLocationFragment(searchType, currentPoint, startingPoint);
    }

    /**
     * Each stage polls at its own interval from the resource config. Stopping first makes the new
     * interval apply now instead of after the pending round. The same holds for the waiting-queue and
     * matching callbacks below.
     */
    @Override
    public void onBoardingResumed() {
        stopPassengerStatusCheck();
        startPassengerStatusCheck(popupMessages.getBoardingCheckInterval());
    }

    @Override
    public void onWaitingResumed() {
        stopPassengerStatusCheck();
        startPassengerStatusCheck(popupMessages.getWaitingQueueCheckInterval());
    }

    @Override
    public void onMatchingResume() {
        stopPassengerStatusCheck();
        startPassengerStatusCheck(popupMessages.getMatchingCheckInterval());
    }

    /**
     * The alert's only button cancels the awaiting request on the server.
     */
    @Override
    public void onLoginRequired() {
        showUnregisteredAwaiterAlert();
    }

    /**
     * Clears ride info and shows home first, then the card prompt over it.
     */
    @Override
    public void onMatchingTimeout() {
        resetToHome(true);
        showInvalidPaymentDialog();
    }

    /**
     * "Later" returns home without resetting the home screen. The ride info was already cleared by
     * onMatchingTimeout.
     */
    private void showInvalidPaymentDialog() {
        if ( !isFinishing() ){
            CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(this, R.style.KNTDialogBottomStyle);

            dialogBuilder.setBottomSheet(true);
            dialogBuilder.setVerticalButtons(true);
            dialogBuilder.setTitle(R.string.home_alert_title_invalid_payment);
            dialogBuilder.setMessage(R.string.home_alert_msg_invalid_payment);
            // Opens card management; the home screen underneath stays as resetToHome left it.
            dialogBuilder.setPositiveButton(R.string.home_alert_btn_invalid_payment_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent();
                            intent.setClass(HomeActivity.this, CardActivity.class);

                            startActivity(intent);
                        }});
            dialogBuilder.setNegativeButton(R.string.home_alert_btn_invalid_payment_later,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            addHomeFragment(false, null, null);
                        }});

            if ( currentDialog != null && currentDialog.isShowing() ) {
                currentDialog.dismiss();
                currentDialog = null;
            }

            currentDialog = dialogBuilder.create();
            currentDialog.show();
        }
    }

    /**
     * Title and message are each optional; OK only closes the dialog.
     */
    private void showSimpleAlert(String title, String message) {
        if ( !isFinishing() ){
            CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(this, R.style.KNTDialogStyle);

            if ( title != null )
                dialogBuilder.setTitle(title);
            if ( message != null )
                dialogBuilder.setMessage(message);

            dialogBuilder.setPositiveButton(R.string.common_alert_btn_ok, null);

            if ( currentDialog != null && currentDialog.isShowing() ) {
                currentDialog.dismiss();
                currentDialog = null;
            }

            currentDialog = dialogBuilder.create();
            currentDialog.show();
        }
    }

    /**
     * Non-cancelable failure dialog; note the message-then-title parameter order. It cancels
     * notification id 1 first, and OK calls goHome(true), which deletes the matching info on the
     * server and then resets home with ride info cleared.
     */
    private void showFailDialog(String message, String title) {
        if ( !isFinishing() ){
            eventTracker.cancelNotification(this, 1);

            CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(this, R.style.KNTDialogStyle);

            dialogBuilder.setCancelable(false);
            dialogBuilder.setMessage(message);
            dialogBuilder.setTitle(title);

            dialogBuilder.setPositiveButton(R.string.common_alert_btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            goHome(true);
                        }});

            if ( currentDialog != null && currentDialog.isShowing() ) {
                currentDialog.dismiss();
                currentDialog = null;
            }

            currentDialog = dialogBuilder.create();
            currentDialog.show();
        }
    }

    @Override
    public void onPositionRequested(String arrivalTime) {
        showPositioningFragment(arrivalTime);
    }

    /**
     * Both show the same progress dialog; onRideRequestFinished, hideProgress or a status response
     * dismisses it.
     */
    @Override
    public void onRideSelected() {
        progressDialog.show();
    }

    @Override
    public void onRideRequestStarted() {
        progressDialog.show();
    }

    @Override
    public void onRideRequestFinished() {
        if ( progressDialog != null )
            progressDialog.dismiss();
    }

    /**
     * Hides both the progress bar and the progress dialog; onRideRequestFinished hides only the
     * dialog.
     */
    @Override
    public void hideProgress() {
        progressHelper.hideProgress(HomeActivity.this, progressBar);

        if ( progressDialog != null )
            progressDialog.dismiss();
    }

    /**
     * These callbacks only forward to the dialog builders further down.
     */
    @Override
    public void showCancelAlert(String title, String message, ServiceType type) {
        showMatchingCancelBottomDialog(title, message, type);
    }

    @Override
    public void showAlert(String title, String message, String keepLabel, String cancelLabel) {
        showMatchingDriverCancelDialog(title, message, keepLabel, cancelLabel);
    }

    @Override
    public void onCancelMatching() {
        showMatchingCancelDialog();
    }

    @Override
    public void showMatchingDialog(int titleRes, int messageRes, int imageRes, int buttonLabelRes, String event) {
        showWaitListAlert(titleRes, messageRes, imageRes, buttonLabelRes, event);
    }

    /**
     * After the additional agreement: credit-card payment with the pre-payment guide enabled goes
     * through the pre-payment screen; otherwise matching starts with status NONE.
     */
    @Override
    public void onAgreementAccepted() {
        if ( rideInfo.getPaymentMethod() == PaymentMethod.CREDIT_CARD && AppStatus.Companion.getInstance(this).isShowPrePaymentGuide() )
            showRegisterCardFragment();
        else
            addMatchingFragment(RideStatus.NONE);
    }

    /**
     * Request order: the additional agreement when updated terms apply to an EE_SHARE call, then
     * the pre-payment guide for card payments, then matching. Example: EE_SHARE, updated terms,
     * card with guide gives the agreement, then onAgreementAccepted opens pre-payment, whose
     * confirm starts matching.
     */
    @Override
    public void onRideRequested() {
        if ( updatedAdditionalTerms && rideInfo.getCallOption() == ServiceType.EE_SHARE )
            addAdditionalAgreement();
        else if ( rideInfo.getPaymentMethod() == PaymentMethod.CREDIT_CARD && AppStatus.Companion.getInstance(this).isShowPrePaymentGuide() )
            showRegisterCardFragment();
        else
            addMatchingFragment(RideStatus.NONE);
    }

    /**
     * Franchisee calls may replace the default title and add a body from the server config, each
     * only when the config value is not null. The buttons are continue, cancel (opens the reason
     * picker) and taxi not coming (opens a contact-driver dialog), all handled by
     * showBoardingCancelDialog under TAXI_NO_SHOW.
     */
    @Override
    public void onBoardingCancel() {
        String title = getString(R.string.boarding_cancel_alert_title_default);
        String message = null;

        if ( rideInfo.getCallOption() == ServiceType.FRANCHISEE ) {
            if ( popupMessages.getBoardingCancelFranchiseePopupTitle() != null )
                title = popupMessages.getBoardingCancelFranchiseePopupTitle();

            if ( popupMessages.getBoardingCancelFranchiseePopupBody() != null )
                message = popupMessages.getBoardingCancelFranchiseePopupBody();
        }

        showBoardingCancelDialog(title, message, getString(R.string.boarding_cancel_alert_btn_label_continue),
                getString(R.string.boarding_cancel_alert_btn_label_cancel), getString(R.string.boarding_cancel_alert_btn_label_taxi_not_comming),
                DriveCallAction.TAXI_NO_SHOW);
    }

    /**
     * Under DRIVING the neutral taxi-not-coming button reports a no-show, the positive button may
     * open the dialer, and the negative close button only dismisses, as showBoardingCancelDialog
     * has no DRIVING case for it.
     */
    @Override
    public void onProblemRequested() {
        showBoardingCancelDialog(getString(R.string.driving_problem_alert_title), null, getString(R.string.driving_problem_alert_btn_label_taxi_not_comming),
                getString(R.string.driving_problem_alert_btn_label_etc), getString(R.string.driving_problem_alert_btn_label_close), DriveCallAction.DRIVING);
    }

    @Override
    public void onMatchingFailed() {
        resetToHome(true);
    }

    /**
     * Toggles only the drawer button layout; INVISIBLE keeps its space in the layout. The
     * nearby-calls button layout is not touched here.
     */
    @SuppressLint("RestrictedApi")
    public void setHomeContainerVisible(boolean isVisible) {
        if ( isVisible )
            drawerFabLayout.setVisibility(View.VISIBLE);
        else
            drawerFabLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * The caller reports whether the menu button should show the back icon.
     */
    @Override
    public void onRideStateChanged(boolean shouldShowBackButton) {
        setMenuButtonState(shouldShowBackButton);
    }

    /**
     * The text is shown in a web view inside a bottom dialog, not in a browser.
     */
    @Override
    public void openUrl(String additionalInfo) {
        showMatchingSearchInfo(additionalInfo);
    }

    @Override
    public void onPaymentRequired(boolean withPoint) {
        showEncourageCardDialog(withPoint);
    }

    @Override
    public void showNotification(String title, String message) {
        showServiceInactiveDialog(title, message);
    }

    /**
     * Swaps the menu image and backIconShown together, then re-evaluates the badge because it
     * depends on that flag.
     */
    private void setMenuButtonState(boolean shouldShowBackButton) {
        if ( shouldShowBackButton ) {
            backIconShown = true;

            menuButton.setImageResource(R.drawable.img_floating_back_72);
        }
        else {
            backIconShown = false;

            menuButton.setImageResource(R.drawable.img_floating_menu_72);
        }

        updateNewBadge();
    }

    /**
     * The badge shows only when the stored menu-badge flag is set and the button shows the menu
     * icon rather than back.
     */
    private void updateNewBadge() {
        if ( AppPreferences.getInstance(getApplicationContext()).getMenuBadgePoint() && !backIconShown )
            newBadgeView.setVisibility(View.VISIBLE);
        else
            newBadgeView.setVisibility(View.GONE);
    }

    /**
     * Skips the refresh when home is not in the container.
     */
    private void updateHomePointInfo() {
        if ( homeFragment.isAdded() )
            homeFragment.updateFareViews();
    }

    /**
     * Second step of the startup chain. A request error continues with fetchPassengerState; a
     * current version below minVersion shows the update dialog and the chain stops; a parse
     * failure shows an unknown-error alert, also stopping the chain.
     */
    private void checkAppVersion() {
        ApiClient.getInstance().get(ApiUrls.APP_VERSION_URL, 50001, new ApiListener() {
            @Override
            public void onError(int requestCode, int responseCode, String errorMessage, String errorObject) {
                Logger.logWithPosition("HomeActivity", "getAvailableAppVersion", requestCode, responseCode, errorMessage, errorObject);

                fetchPassengerState();
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    if ( eventTracker.isCurrentVersionUnderTarget(HomeActivity.this, jsonObject.getString("minVersion")) )
                        showUpdateDialog();
                    else
                        fetchPassengerState();
                } catch ( Exception e ) {
                    Logger.logException("HomeActivity", "getAvailableAppVersion", e);
                    progressHelper.showUnknownErrorAlert(HomeActivity.this, 50001);
                }
            }}, this);
    }

    /**
     * Non-cancelable; its OK opens the store listing, and the chain starts again only with the
     * next onResume.
     */
    private void showUpdateDialog() {
        if ( !this.isFinishing() ){
            CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(this, R.style.KNTDialogStyle);

            dialogBuilder.setCancelable(false);
            dialogBuilder.setTitle(R.string.splash_alert_title_update);
            dialogBuilder.setMessage(R.string.splash_alert_msg_update);
            dialogBuilder.setPositiveButton(R.string.common_alert_btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    openStoreForUpdate();
                }});

            if ( currentDialog != null && currentDialog.isShowing() ) {
                currentDialog.dismiss();
                currentDialog = null;
            }

            currentDialog = dialogBuilder.create();
            currentDialog.show();
        }
    }

    /**
     * Opens the store page for this package through the market URI scheme.
     */
    private void openStoreForUpdate() {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setData(Uri.parse("market://details?id=" +
                getApplicationContext().getPackageName()));
        startActivity(intent);
    }

    /**
     * Each menu opener logs its event to both trackers and starts its screen; moveToMenu reaches
     * them from push and campaign deep links.
     */
    private void openNotice() {
        eventTracker.logEvent(HomeActivity.this, "EVENT_MAIN_MENU_NOTICE");
        AppsFlyerLib.getInstance().trackEvent(this,
                "EVENT_MAIN_MENU_NOTICE", null);
        Intent intent = new Intent();
        intent.setClass(this, WebViewActivity.class);
        intent.putExtra("webviewTitle", getString(R.string.menu_label_notice));
        intent.putExtra("webviewUrl", ApiUrls.NOTICE_URL);
        startActivity(intent);
    }

    private void openPaymentMenu() {
        eventTracker.logEvent(HomeActivity.this, "MAIN_MENU_MANAGE_PAYMENT");
        AppsFlyerLib.getInstance().trackEvent(this,
                "MAIN_MENU_MANAGE_PAYMENT", null);
        Intent intent = new Intent();
        intent.setClass(this, CardActivity.class);
        startActivity(intent);
    }

    /**
     * Passes the point discount formatted with commas, or null when point info has not been loaded
     * yet.
     */
    private void openMenu() {
        Intent intent = new Intent();
        intent.putExtra("pointDiscountValue", PointInfoRepository.getInstance().getPointInfo() == null ?
                null : eventTracker.formatWithCommas(PointInfoRepository.getInstance().getPointInfo().getPointDiscount()));
        intent.setClass(this, MenuActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void openMyInfo() {
        eventTracker.logEvent(HomeActivity.this, "MAIN_MENU_MY_INFO");
        AppsFlyerLib.getInstance().trackEvent(this,
                "MAIN_MENU_MY_INFO", null);
        Intent intent = new Intent();
        intent.setClass(this, MyInfoActivity.class);
        startActivity(intent);
    }

    private void openPreference() {
        eventTracker.logEvent(HomeActivity.this, "MAIN_MENU_PREFERENCE");
        AppsFlyerLib.getInstance().trackEvent(this,
                "MAIN_MENU_PREFERENCE", null);
        Intent intent = new Intent();
        intent.setClass(this, PreferenceActivity.class);
        startActivity(intent);
    }

    private void openRideHistory() {
        eventTracker.logEvent(HomeActivity.this, "MAIN_MENU_RIDE_HISTORY");
        AppsFlyerLib.getInstance().trackEvent(this,
                "MAIN_MENU_RIDE_HISTORY", null);
        Intent intent = new Intent();
        intent.setClass(this, UsageHistoryActivity.class);
        startActivity(intent);
    }

    private void openPoint() {
        eventTracker.logEvent(HomeActivity.this, "EVENT_MAIN_MENU_POINT");
        AppsFlyerLib.getInstance().trackEvent(this,
                "EVENT_MAIN_MENU_POINT", null);
        Intent intent = new Intent();

        intent.setClass(this, PointActivity.class);
        startActivity(intent);
    }

    private void openSetting() {
        eventTracker.logEvent(HomeActivity.this, "MAIN_MENU_SETTING");
        AppsFlyerLib.getInstance().trackEvent(this,
                "MAIN_MENU_SETTING", null);
        Intent intent = new Intent();
        intent.setClass(this, SettingActivity.class);
        startActivity(intent);
    }

    /**
     * The invite page opens in the web view with its menu type and the dark action bar flag.
     */
    private void openInviteMenu() {
        eventTracker.logEvent(HomeActivity.this, "EVENT_MAIN_MENU_REFERRAL");
        AppsFlyerLib.getInstance().trackEvent(this,
                "EVENT_MAIN_MENU_REFERRAL", null);
        Intent intent = new Intent();
        intent.setClass(this, WebViewActivity.class);
        intent.putExtra("webviewTitle", getString(R.string.menu_label_invite));
        intent.putExtra("webviewUrl", ApiUrls.REFERRAL_URL);
        intent.putExtra("menuType", MenuType.MENU_INVITE.name());
        intent.putExtra("webviewDarkActionBar", true);
        startActivity(intent);
    }

    /**
     * Logs SERVICE_INACTIVE; OK only closes the dialog.
     */
    private void showServiceInactiveDialog(String title, String message) {
        if ( !isFinishing() ){
            eventTracker.logEvent(this, "SERVICE_INACTIVE");
            AppsFlyerLib.getInstance().trackEvent(this, "SERVICE_INACTIVE", null);

            CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(this, R.style.KNTDialogBottomStyle);

            dialogBuilder.setBottomSheet(true);
            dialogBuilder.setVerticalButtons(true);
            dialogBuilder.setMessage(message);
            dialogBuilder.setTitle(title);
            dialogBuilder.setPositiveButton(R.string.common_alert_btn_ok, null);

            if ( currentDialog != null && currentDialog.isShowing() ) {
                currentDialog.dismiss();
                currentDialog = null;
            }

            currentDialog = dialogBuilder.create();

            currentDialog.show();
        }
    }

    /**
     * Full-screen alert after a mate or taxi cancellation when the route is known. Event names
     * follow the call option: EE_SHARE uses the BANBAN set with RETRY_EE_SHARE, every other option
     * the CAMPUS set with RETRY_CAMPUS. It cannot be cancelled by tapping outside.
     */
    private void showMatchingCanceledAlert(RideStatus type) {
        if ( !isFinishing() ) {
            MatchRetryType retryType;
            String alertEvent;
            String positiveLabelEvent;
            String neutralLabelEvent;
            String negativeLabelEvent;
            String aosBackbuttonEvent;

            if ( rideInfo.getCallOption() == ServiceType.EE_SHARE ) {
                retryType = MatchRetryType.RETRY_EE_SHARE;
                alertEvent = "MATCHING_BANBAN_MATE_CANCEL";
                positiveLabelEvent = "MATCHING_BANBAN_MATE_CANCEL_SEARCH_AGAIN";
                neutralLabelEvent = "MATCHING_BANBAN_MATE_CANCEL_BASIC";
                negativeLabelEvent = "MATCHING_BANBAN_MATE_CANCEL_GOHOME";
                aosBackbuttonEvent = "MATCHING_BANBAN_MATE_CANCEL_AOSBACK";
            }
            else {
                retryType = MatchRetryType.RETRY_CAMPUS;
                alertEvent = "MATCHING_CAMPUS_MATE_CANCEL";
                positiveLabelEvent = "MATCHING_CAMPUS_MATE_CANCEL_SEARCH_AGAIN";
                neutralLabelEvent = "MATCHING_CAMPUS_MATE_CANCEL_BASIC";
                negativeLabelEvent = "MATCHING_CAMPUS_MATE_CANCEL_GOHOME";
                aosBackbuttonEvent = "MATCHING_CAMPUS_MATE_CANCEL_AOSBACK";
            }

            eventTracker.logEvent(this, alertEvent);
            AppsFlyerLib.getInstance().trackEvent(this, alertEvent, null);

            CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(this, R.style.KNTDialogFullScreenStyle);

            dialogBuilder.setFullScreen(true, true);
            dialogBuilder.setUpperImageResId(R.drawable.img_matching_canceled_alert);
            dialogBuilder.setVerticalButtons(true);
            dialogBuilder.setCancelable(false);

            dialogBuilder.setTitle(R.string.matching_canceled_alert_title);
            dialogBuilder.setMessage(R.string.matching_canceled_alert_message);

            final String event = positiveLabelEvent;
            final MatchRetryType retry = retryType;

            // The neutral slot holds the label named positive and retries the same service; the
            // positive slot below holds the label named neutral and switches to a basic call.
            dialogBuilder.setNeutralButton(R.string.matching_canceled_alert_positive_btn_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    eventTracker.logEvent(HomeActivity.this, event);
                    AppsFlyerLib.getInstance().trackEvent(HomeActivity.this, event, null);

                    retryMatching(retry, type);
                }});

            final String event2 = negativeLabelEvent;

            dialogBuilder.setNegativeButton(R.string.matching_canceled_alert_negative_btn_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    eventTracker.logEvent(HomeActivity.this, event2);
                    AppsFlyerLib.getInstance().trackEvent(HomeActivity.this, event2, null);
                    goHome(true);
                }});

            final String event3 = neutralLabelEvent;

            dialogBuilder.setPositiveButton(R.string.matching_canceled_alert_neutral_btn_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    eventTracker.logEvent(HomeActivity.this, event3);
                    AppsFlyerLib.getInstance().trackEvent(HomeActivity.this, event3, null);

                    retryMatching(MatchRetryType.RETRY_NORMAL, RideStatus.NONE);
                }});

            final String event4Aos = aosBackbuttonEvent;

            // Back is consumed: it logs, goes home and cancels the dialog, and returning true
            // stops the default handling.
            dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if ( keyCode == KeyEvent.KEYCODE_BACK ) {
                        eventTracker.logEvent(HomeActivity.this, event4Aos);
                        AppsFlyerLib.getInstance().trackEvent(HomeActivity.this, event4Aos, null);

                        goHome(true);

                        dialog.cancel();

                        return true;
                    }

                    return false;
                }});

            if ( currentDialog != null && currentDialog.isShowing() ) {
                currentDialog.dismiss();
                currentDialog = null;
            }

            currentDialog = dialogBuilder.create();
            currentDialog.show();
        }
    }

    /**
     * Central dispatcher that maps a server status, plus the push hint in fcmType, to a dialog or
     * screen. Terminal states show a failure dialog that goes home; matching errors pick a retry
     * dialog by call option; matched, running and arrived states first fill missing ride data from
     * the server and then call this method again.
     */
    public void managePassengerStatus(RideStatus status) {
        Logger.logDebugMessage("HomeActivity", "managePassengerStatus fcmType: " + fcmType + " | userStatus: " + status);

        // Closed first so the dialog or screen chosen below is not covered by an older dialog.
        if ( currentDialog != null && currentDialog.isShowing() ) {
            currentDialog.dismiss();
            currentDialog = null;
        }

        // The hint is taken and reset at once, so it shapes only this dispatch; a re-dispatch
        // after loadMatchedRoute or fetchAwaiterInfo sees NONE.
        RideStatus rideStatus = fcmType;

        fcmType = RideStatus.NONE;

        if ( status == RideStatus.MATE_CANCEL_REQUEST_WITHOUT_TIMER ) {
            showFailDialog(getString(R.string.home_alert_msg_mate_cancel_with_reason), getString(R.string.home_alert_title_mate_cancel_with_reason));
        }
        else if ( status == RideStatus.TAXI_NO_SHOW ) {
            showFailDialog(getString(R.string.home_alert_msg_taxi_no_show), getString(R.string.home_alert_title_taxi_no_show));
        }
        else if ( status == RideStatus.SYSTEM_CALL_CANCEL ) {
            showFailDialog(getString(R.string.home_alert_msg_system), getString(R.string.home_alert_title_system));
        }
        else if ( status == RideStatus.MATE_MATCH_ERROR ) {
            // With a known route, EE_SHARE gets the time-over dialog and any other option the
            // campus failure dialog; without one, a generic failure dialog sends the user home.
            if ( rideInfo.getStartingPoint() != null && rideInfo.getDestination() != null ) {
                if ( rideInfo.getCallOption() == ServiceType.EE_SHARE )
                    showMatchingTimeOverDialog(RideStatus.MATE_MATCH_ERROR);
                else
                    showMateCampusFailDialog(RideStatus.MATE_MATCH_ERROR);
            }
            else
                showFailDialog(getString(R.string.matching_fail_no_mate_desc), getString(R.string.matching_fail_no_mate_title));
        }
        else if ( status == RideStatus.TAXI_MATCH_ERROR ) {
            // With a known route the taxi failure dialog offers retries by call option; without
            // one a generic failure dialog sends the user home.
            if ( rideInfo.getStartingPoint() != null && rideInfo.getDestination() != null )
                showTaxiMatchFailDialog(RideStatus.TAXI_MATCH_ERROR);
            else
                showFailDialog(getString(R.string.matching_fail_no_taxi_desc), getString(R.string.matching_fail_no_taxi_title));
        }
        else if ( status == RideStatus.NO_SHOW ) {
            showFailDialog(getString(R.string.home_alert_msg_no_show), getString(R.string.home_alert_title_no_show));
        }
        else if ( status == RideStatus.MATE_NO_SHOW ) {
            showMateNoShowFragment();
        }
        else if ( status == RideStatus.TAXI_CANCEL_REQUEST || status == RideStatus.MATE_CANCEL_REQUEST ) {
            if ( rideInfo.getStartingPoint() != null && rideInfo.getDestination() != null ) {
                if ( launchedFromSplash )
                    showMatchingCanceledDialog();
                else
                    showMatchingCanceledAlert(status);
            }
            else
                showFailDialog(getString(R.string.home_alert_msg_mate_cancel_with_reason), getString(R.string.home_alert_title_mate_cancel_with_reason));
        }
        else if ( status == RideStatus.REGISTERED ) {
            // A MATE_MATCH_FIRST_TURN push asks the user to join the waiting queue; this return
            // skips the flag resets at the end of the method.
            if ( rideStatus == RideStatus.MATE_MATCH_FIRST_TURN ) {
                showWaitListRegisterAlert();
                return;
            }

            // EE_SHARE goes to the waiting queue; a NONE call option cancels the awaiting request
            // with reason NONE; other options show matching with REGISTERED.
            if ( rideInfo.getCallOption() == ServiceType.EE_SHARE )
                addWaitListFragment();
            else if ( rideInfo.getCallOption() == ServiceType.NONE )
                cancelMatchingWithReason(CancelReason.NONE);
            else
                addMatchingFragment(status);
        }
        else if ( status == RideStatus.MATE_MATCHED ) {
            // Example: MATE_MATCHED with EE_SHARE and matchingHistoryId -1 calls loadMatchedRoute,
            // which stores the ids and calls this method again; the >= 0 check then passes and
            // matching opens with MATE_MATCHED.
            if ( rideInfo.getCallOption() == ServiceType.NONE )
                fetchLatestCallOption(status);
            else if ( rideInfo.isBasicOrFranchisee() || rideInfo.getMatchingHistoryId() >= 0 )
                addMatchingFragment(status);
            else
                loadMatchedRoute(status, rideInfo.getCallOption());
        }
        else if ( status == RideStatus.TAXI_MATCHED || status == RideStatus.RUNNING ) {
            // Without known history ids the call option is fetched and this method runs again. A
            // FIRST_BOARDED or FIRST_BOARDED_WAITING push opens driving for basic or franchisee
            // rides and boarding with that push status otherwise; a SECOND_BOARDED push or a
            // RUNNING status opens driving; anything else opens boarding with TAXI_MATCHED.
            // Example: RUNNING, no push, callHistoryId 12 opens driving.
            if ( rideInfo.getMatchingHistoryId() >= 0 || rideInfo.getCallHistoryId() >= 0 ) {
                if ( rideStatus == RideStatus.FIRST_BOARDED || rideStatus == RideStatus.FIRST_BOARDED_WAITING ) {
                    if ( rideInfo.isBasicOrFranchisee() )
                        addDrivingFragment();
                    else
                        addBoardingFragment(rideStatus);
                }
                else if ( rideStatus == RideStatus.SECOND_BOARDED || status == RideStatus.RUNNING )
                    addDrivingFragment();
                else
                    addBoardingFragment(status);
            }
            else
                fetchLatestCallOption(status);
        }
        else if ( status == RideStatus.ARRIVED ) {
            // Evaluation done, or a new or reinstalled account: the flag is cleared and the ride
            // data deleted on the server, skipping the get-off screen.
            if ( AppPreferences.getInstance(this).getDoneEvaluation() || AppPreferences.getInstance(this).getNewAccount() || AppPreferences.getInstance(this).getReinstallAccount() ) {
                Logger.logDebugMessage("HomeActivity", "managePassengerStatus : showTaxiGetOffActivity.deleteAllMatchingInfo");
                AppPreferences.getInstance(this).setDoneEvaluation(false);
                goHome(true);
            }
            else {
                Logger.logDebugMessage("HomeActivity", "managePassengerStatus : showTaxiGetOffActivity");

                // The call history id is passed even when only the matching id passed the check,
                // and a negative call id makes showTaxiGetOffActivity go home. Example:
                // matchingHistoryId 5 with callHistoryId -1 goes home.
                if ( rideInfo.getMatchingHistoryId() >= 0 || rideInfo.getCallHistoryId() >= 0 )
                    showTaxiGetOffActivity((int) rideInfo.getCallHistoryId(), (int) rideInfo.getDriverId());
                else
                    fetchLatestCallOption(status);
            }
        }
        else {
            // NONE and any status not handled above: clears notification id 1 and the evaluation
            // flag, then opens the driver assessment from a push, a pending receipt, or home.
            eventTracker.cancelNotification(this, 1);

            AppPreferences.getInstance(this).setDoneEvaluation(false);

            if ( rideStatus == RideStatus.DRIVER_ASSESSMENT )
                showTaxiGetOffActivity(driverAssessmentHistoryId, driverAssessmentDriverId);
            else if ( AppStatus.Companion.getInstance(this).isFirstDrivingOccured() && AppPreferences.getInstance(this).getLatestShowReceipt() )
                showReceiptActivity();
            else {
                Fragment currentFragment =
                        getSupportFragmentManager().findFragmentById(R.id.flHomeContainer);

                // Home is not re-added under the nearby-calls preview or the location search, so
                // those stay open; this return also skips the flag resets below.
                if ( currentFragment instanceof WaitingQueuePreviewDialog || currentFragment instanceof SearchLocationFragment ) {
                    Logger.logDebugMessage("HomeActivity", "managePassengerStatus : NONE return");
                    return;
                }

                Logger.logDebugMessage("HomeActivity", "managePassengerStatus : addHomeFragment");
                addHomeFragment(false, null, null);
            }
        }

        // One-shot flags for new and reinstalled accounts and the splash launch are cleared after
        // each dispatch that reaches this point.
        if ( AppPreferences.getInstance(this).getNewAccount() )
            AppPreferences.getInstance(this).setNewAccount(false);

        if ( AppPreferences.getInstance(this).getReinstallAccount() )
            AppPreferences.getInstance(this).setReinstallAccount(false);

        launchedFromSplash = false;
    }

    /**
     * errorMessage becomes the message and errorObject the title; OK clears the ride and returns
     * home. The dialog is non-cancelable.
     */
    private void showErrorDialog(int requestCode, int responseCode, String errorMessage, String errorObject) {
        if ( !isFinishing() ){
            CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(this, R.style.KNTDialogStyle);

            dialogBuilder.setCancelable(false);
            dialogBuilder.setMessage(errorMessage);
            dialogBuilder.setTitle(errorObject);
            dialogBuilder.setPositiveButton(R.string.common_alert_btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    resetToHome(true);
                }});

            if ( currentDialog != null && currentDialog.isShowing() ) {
                currentDialog.dismiss();
                currentDialog = null;
            }

            currentDialog = dialogBuilder.create();
            currentDialog.show();
        }
    }

    /**
     * Shows a stored push payload. Without an action key it is ignored. IMAGE_POPUP with a param
     * downloads and shows the image; every other case, IMAGE_POPUP without a param included, shows
     * a non-cancelable dialog whose OK runs manageFcmExtraAction, where IMAGE_POPUP then does
     * nothing.
     */
    private void handleFcmPayload(final HashMap<String, String> data) {
        if ( !data.containsKey("action") )
            return;

        ActionType type = ActionType.valueOf(data.get("action"));

        if ( type == ActionType.IMAGE_POPUP && data.containsKey("param") ) {
            String url = data.get("param");

            // Overwritten only when the key is present.
            if ( data.containsKey("deeplink") )
                fcmDeepLink = data.get("deeplink");

            showFcmImagePopup(url);
        }
        else {
            String title = null;
            String message = null;

            if ( data.containsKey("title") )
                title = data.get("title");
            if ( data.containsKey("body") )
                message = data.get("body");

            if ( !isFinishing() ){
                CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(this, R.style.KNTDialogStyle);

                dialogBuilder.setCancelable(false);
                dialogBuilder.setMessage(message);
                dialogBuilder.setTitle(title);
                dialogBuilder.setPositiveButton(R.string.common_alert_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        manageFcmExtraAction(data);
                    }});

                if ( currentDialog != null && currentDialog.isShowing() ) {
                    currentDialog.dismiss();
                    currentDialog = null;
                }

                currentDialog = dialogBuilder.create();
                currentDialog.show();
            }
        }
    }

    /**
     * Shows one randomly chosen campaign over the container. nextInt throws for a bound of 0, so
     * campaigns must be non-empty; checkFcmCampaign checks size > 0 before calling. The status bar
     * and home controls change before the duplicate check.
     */
    private void showCampaignFragment() {
        UiComponents.setTranslucentStatusBar(this, true);
        setHomeContainerVisible(false);

        Random random = new Random();

        int selectedIndex = random.nextInt(campaigns.size());

        if ( getSupportFragmentManager().findFragmentById(R.id.flHomeContainer) instanceof CampaignDlgFragment )
            return;

        // Dismissal shows the home controls again; a deep link opens its menu screen.
        Fragment f = CampaignDlgFragment.newInstance(new CampaignDlgFragment.CampaignListener() {
            @Override
            public void onDismissed() {
                setHomeContainerVisible(true);
            }

            @Override
            public void onDeepLinkClick(MenuType menuType) {
                moveToMenu(menuType);
            }
        });

        Bundle bundle = new Bundle();

        // All five arguments come from the same randomly chosen entry.
        bundle.putLong("campaignID", campaigns.get(selectedIndex).getId());
        bundle.putString("campaignTitle", campaigns.get(selectedIndex).getTitle());
        bundle.putString("campaignImageUrl", campaigns.get(selectedIndex).getImageUrl());
        bundle.putString("campaignDeepLink", campaigns.get(selectedIndex).getDeeplink());
        bundle.putInt("campaignInvisibleDays", campaigns.get(selectedIndex).getInvisibleDays());

        f.setArguments(bundle);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        fragmentTransaction.setTransition(4097);
        fragmentTransaction.add(R.id.flHomeContainer, f);
        fragmentTransaction.addToBackStack(null);

        fragmentTransaction.commit();
    }

    /**
     * Menu types without a case here are ignored.
     */
    private void moveToMenu(MenuType type) {
        switch ( type ) {
            case MENU_MYINFO :
                openMyInfo();
                break;

            case MENU_PREFER :
                openPreference();
                break;

            case MENU_USAGE_HISTORY :
                openRideHistory();
                break;

            case MENU_CARD :
                openPaymentMenu();
                break;

            case MENU_POINT :
                openPoint();
                break;

            case MENU_SETTING :
                openSetting();
                break;

            case MENU_INVITE :
                openInviteMenu();
                break;

            case MENU_NOTICE :
                openNotice();
                break;

            default :
                break;
        }
    }

    /**
     * Downloads the single image; success fills the popup and hides the home controls, failure
     * keeps the popup hidden and shows the controls.
     */
    private void showFcmImagePopup(String url) {
        ArrayList<String> urlList = new ArrayList<>();

        urlList.add(url);

        eventTracker.downloadImages(this, urlList, new ListCallback() {
            @Override
            public void onError(int requestCode, int responseCode, String errorMessage, String errorObject) {
                Logger.logWithPosition("HomeActivity", "showFcmImagePopup", requestCode, responseCode, errorMessage, errorObject);

                setHomeContainerVisible(true);
                fcmPopupLayout.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(ArrayList<?> arrayList) {
                fcmPopupImage.setImageBitmap((Bitmap)arrayList.get(0));

                setHomeContainerVisible(false);
                fcmPopupLayout.setVisibility(View.VISIBLE);
            }});
    }

    /**
     * Card-registration prompt. It records in preferences that the prompt was shown, picks server
     * texts or string fallbacks and event names by withPoint, and attaches three actions: call
     * anyway, register a card, or dismiss.
     */
    private void showEncourageCardDialog(boolean withPoint) {
        Logger.logDebugMessage("HomeActivity", "showEncourageCardDlg");

        AppPreferences.getInstance(this).setShowEncourageCardPopup(true);

        String title;
        String body;

        String defaultMessageEvent;
        String confirmCallBasicEvent;
        String confirmAddCardEvent;
        String dismissEvent;

        if ( withPoint ) {
            title = popupMessages.getEncourageRegistrationTitleWithPoint() != null ?
                    popupMessages.getEncourageRegistrationTitleWithPoint() : getString(R.string.encourage_card_popup_default_title_with_point);
            body = popupMessages.getEncourageRegistrationBodyWithPoint() != null ?
                    popupMessages.getEncourageRegistrationBodyWithPoint() : getString(R.string.encourage_card_popup_default_body_with_point);

            defaultMessageEvent = "CALL_RIDE_CARD_POPUP_WITH_POINT";
            confirmCallBasicEvent = "CALL_RIDE_CARD_POPUP_WITH_POINT_CALL_RIDE";
            confirmAddCardEvent = "CALL_RIDE_CARD_POPUP_WITH_POINT_ADD_CARD";
            dismissEvent = "CALL_RIDE_CARD_POPUP_WITH_POINT_AOSBACK";
        }
        else {
            title = popupMessages.getEncourageRegistrationTitleWithoutPoint() != null ?
                    popupMessages.getEncourageRegistrationTitleWithoutPoint() : getString(R.string.encourage_card_popup_default_title_without_point);
            body = popupMessages.getEncourageRegistrationBodyWithoutPoint() != null ?
                    popupMessages.getEncourageRegistrationBodyWithoutPoint() : getString(R.string.encourage_card_popup_default_body_without_point);

            defaultMessageEvent = "CALL_RIDE_CARD_POPUP_WITHOUT_POINT";
            confirmCallBasicEvent = "CALL_RIDE_CARD_POPUP_WITHOUT_POINT_CALL_RIDE";
            confirmAddCardEvent = "CALL_RIDE_CARD_POPUP_WITHOUT_POINT_ADD_CARD";
            dismissEvent = "CALL_RIDE_CARD_POPUP_WITHOUT_POINT_AOSBACK";
        }

        eventTracker.logEvent(this, defaultMessageEvent);
        AppsFlyerLib.getInstance().trackEvent(this, defaultMessageEvent, null);

        EncourageCardDlgFragment fragment = EncourageCardDlgFragment.Companion.newInstance(title, body);

        final String finalConfirmCallBasicEvent = confirmCallBasicEvent;
        final String finalConfirmAddCardEvent = confirmAddCardEvent;
        final String finalDismissEvent = dismissEvent;

        fragment.setListener(new EncourageCardDlgFragment.EncourageCardListener() {
            @Override
            public void onPayment() {
                eventTracker.logEvent(HomeActivity.this, finalConfirmCallBasicEvent);
                AppsFlyerLib.getInstance().trackEvent(HomeActivity.this, finalConfirmCallBasicEvent, null);

                // The user chose to go on without a card, so the home screen sends the call.
                homeFragment.requestCall();
            }

            @Override
            public void onRegisterCard() {
                eventTracker.logEvent(HomeActivity.this, finalConfirmAddCardEvent);
                AppsFlyerLib.getInstance().trackEvent(HomeActivity.this, finalConfirmAddCardEvent, null);

                Intent intent = new Intent();
                intent.setClass(HomeActivity.this, RegisterCardActivity.class);
                // Request code 400 returns the result to onActivityResult, which switches the home
                // payment method to credit card when home is on top.
                startActivityForResult(intent, 400);
            }

            @Override
            public void onConfirm() {
                Logger.logDebugMessage("HomeActivity", "onEncourageCardDlgBackPressed");
                eventTracker.logEvent(HomeActivity.this, finalDismissEvent);
                AppsFlyerLib.getInstance().trackEvent(HomeActivity.this, finalDismissEvent, null);
            }});

        fragment.show(getSupportFragmentManager(), "EncourageCardDlgFragment");
    }

    /**
     * Only RESULT_OK results are handled. Code 800 expects a SearchLocationFragment on top and a
     * Place extra; code 400, from card registration, applies only when home is on top and then
     * updates the payment method and fare.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logDebugMessage("HomeActivity", "onActivityResult: resultCode = " + resultCode + "/ requestCode = " + requestCode);

        super.onActivityResult(requestCode, resultCode, data);

        if ( resultCode == RESULT_OK ) {
            Logger.logDebugMessage("HomeActivity", "onActivityResult: RESULT_OK");

            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.flHomeContainer);

            if ( requestCode == 800 ) {
                Logger.logDebugMessage("HomeActivity", "onActivityResult: INTENT_CODE_LOCATION_MAP_SETTING");

                if ( data != null ) {
                    Logger.logDebugMessage("HomeActivity", "onActivityResult: data = " + data);

                    Place result = (Place) data.getParcelableExtra("LocationMapLocation");
                    SearchLocationFragment fragment = (SearchLocationFragment)currentFragment;

                    fragment.onLocationSelected(result.getMemo(), result, false);
                }
            }
            else if ( currentFragment instanceof HomeFragment && requestCode == 400 ) {
                homeFragment.getViewModel().setPaymentMethod(HomeActivity.this, PaymentMethod.CREDIT_CARD);
                homeFragment.updateTaxiFare();
            }
        }
    }

    /**
     * Fourth step of the startup chain. With home on top and a call already requested, it
     * refreshes the fare and re-enables the call button, and the chain ends there; otherwise it
     * continues with the terms state.
     */
    private void checkHomeFragmentState() {
        Logger.logDebugMessage("HomeActivity", "checkHomeFragmentState");

        Fragment currentFragment =
                getSupportFragmentManager().findFragmentById(R.id.flHomeContainer);

        if ( currentFragment instanceof HomeFragment && homeFragment.isCallRequested() ) {
            homeFragment.updateTaxiFare();
            homeFragment.setCallButtonEnabled(true);
        }
        else
            fetchTermsStates();
    }

    /**
     * Shown only when home is on top; elsewhere the error is dropped.
     */
    private void showGeocodingErrorDialog() {
        Fragment currentFragment =
                getSupportFragmentManager().findFragmentById(R.id.flHomeContainer);

        if ( !(currentFragment instanceof HomeFragment) )
            return;

        if ( !isFinishing() ){
            CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(this, R.style.KNTDialogStyle);

            dialogBuilder.setMessage(getString(R.string.home_alert_geocoding_error_desc));

            dialogBuilder.setPositiveButton(R.string.common_alert_btn_ok, null);

            if ( currentDialog != null && currentDialog.isShowing() ) {
                currentDialog.dismiss();
                currentDialog = null;
            }

            currentDialog = dialogBuilder.create();
            currentDialog.show();
        }
    }

    /**
     * Retry point for failed ride-data lookups; the non-cancelable dialog's OK fetches the status
     * again.
     */
    private void showUnknownErrorDialog() {
        if ( !isFinishing() ){
            CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(this, R.style.KNTDialogStyle);

            dialogBuilder.setCancelable(false);
            dialogBuilder.setMessage(getString(R.string.common_error_alert_msg_unknown_error));

            dialogBuilder.setPositiveButton(R.string.common_alert_btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int id) {
                    fetchMatchingStatus();
                }
            });

            if ( currentDialog != null && currentDialog.isShowing() ) {
                currentDialog.dismiss();
                currentDialog = null;
            }

            currentDialog = dialogBuilder.create();
            currentDialog.show();
        }
    }

    /**
     * Stored push data takes priority and is cleared after it is handled, so it shows once;
     * otherwise one campaign is shown, at most once per activity instance.
     */
    public void checkFcmCampaign() {
        if ( AppPreferences.getInstance(this).getFcmData() != null ) {
            Logger.logDebugMessage("HomeActivity", "checkFCMDataCampaign : fcm data");

            handleFcmPayload(eventTracker.jsonToHashMap(AppPreferences.getInstance(this).getFcmData()));

            AppPreferences.getInstance(this).setFcmData(null);
        }
        else if ( campaigns != null && campaigns.size() > 0 && !campaignShown ) {
            Logger.logDebugMessage("HomeActivity", "checkFCMDataCampaign : campaign");

            campaignShown = true;

            showCampaignFragment();
        }
    }

    /**
     * Back requested by a fragment. On home with no push popup, ActivityCompat.finishAffinity is called and
     * nothing else runs. From a ride screen, the payment selector is reset and the whole startup
     * chain runs again through checkServerState instead of popping, so the server status decides
     * the next screen. Elsewhere the back stack pops unless the push popup is open, in which case
     * the popup closes.
     */
    private void customBackPressed() {
        Logger.logDebugMessage("HomeActivity", "customBackPressed");

        Fragment currentFragment =
                getSupportFragmentManager().findFragmentById(R.id.flHomeContainer);

        if ( currentFragment instanceof HomeFragment ) {
            if ( fcmPopupLayout.getVisibility() != View.VISIBLE ) {
                ActivityCompat.finishAffinity(this);
                return;
            }
        }
        else {
            if ( currentFragment instanceof MatchingFragment || currentFragment instanceof BoardingFragment || currentFragment instanceof DrivingFragment
                    || currentFragment instanceof WaitingQueueFragment || currentFragment instanceof AdditionalAgreementFragment ) {
                if ( homeFragment.getViewModel() != null )
                    homeFragment.getViewModel().reset();

                // The status chain below then dispatches its result even if it equals the last polled one.
                lastStatus = null;
                checkServerState();
                return;
            }

            if ( fcmPopupLayout.getVisibility() != View.VISIBLE ) {
                super.onBackPressed();
                return;
            }
        }

        setHomeContainerVisible(true);
        fcmPopupLayout.setVisibility(View.GONE);
    }

    /**
     * Sends system back to the fragment on top of the container. Unlisted dialog fragments are
     * dismissed and home is reset with ride info kept; driving goes straight to customBackPressed;
     * with no hosted screen on top, an open image popup closes before the default back would run.
     */
    @Override
    public void onBackPressed() {
        Fragment currentFragment =
                getSupportFragmentManager().findFragmentById(R.id.flHomeContainer);

        if ( currentFragment instanceof DialogFragment ) {
            if ( currentFragment instanceof NoShowRewardDialog )
                ((NoShowRewardDialog) currentFragment).onBackPressed();
            else if ( currentFragment instanceof PrePaymentDialog )
                ((PrePaymentDialog) currentFragment).onBackPressed();
            else if ( currentFragment instanceof SearchLocationFragment )
                ((SearchLocationFragment) currentFragment).onBackPressed();
            else if ( currentFragment instanceof WaitingQueuePreviewDialog )
                ((WaitingQueuePreviewDialog) currentFragment).handleBackPressed();
            else if ( currentFragment instanceof PositioningMapDialog )
                ((PositioningMapDialog) currentFragment).onBackPressed();
            else {
                ((DialogFragment) currentFragment).dismiss();

                resetToHome(false);
            }
        }
        else if ( currentFragment instanceof HomeFragment )
            homeFragment.handleBack();
        else if ( currentFragment instanceof MatchingFragment )
            matchingFragment.handleBackPress();
        else if ( currentFragment instanceof BoardingFragment )
            boardingFragment.onBackPressed();
        else if ( currentFragment instanceof DrivingFragment )
            customBackPressed();
        else if ( currentFragment instanceof WaitingQueueFragment )
            waitListFragment.handleBackPress();
        else if ( currentFragment instanceof AdditionalAgreementFragment )
            additionalAgreementFragment.handleBackPressed();
        else if ( fcmPopupLayout.getVisibility() == View.VISIBLE ) {
            setHomeContainerVisible(true);
            fcmPopupLayout.setVisibility(View.GONE);
        }
        else
            super.onBackPressed();
    }

    /**
     * Fetches the awaiter status and dispatches it through managePassengerStatus. A request error
     * dispatches NONE, which leads home, and hides the progress UI after that dispatch; on success
     * the progress UI is hidden first.
     */
    private void fetchMatchingStatus() {
        Logger.logDebugMessage("HomeActivity", "getAwaiterStatus");

        progressHelper.showProgress(this, progressBar);

        String url = String.format(ApiUrls.AWAITER_STATUS_URL, AppPreferences.getInstance(this).getUserId());

        ApiClient.getInstance().get(url, 30004, new ApiListener() {
            @Override
            public void onError(int requestCode, int responseCode, String errorMessage, String errorObject) {
                Logger.logWithPosition("HomeActivity", "getAwaiterStatus", requestCode, responseCode, errorMessage, errorObject);

                managePassengerStatus(RideStatus.NONE);

                progressHelper.hideProgress(HomeActivity.this, progressBar);

                if ( progressDialog != null )
                    progressDialog.dismiss();
            }

            @Override
            public void onSuccess(String response) {
                progressHelper.hideProgress(HomeActivity.this, progressBar);

                if ( progressDialog != null )
                    progressDialog.dismiss();

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    RideStatus status = RideStatus.NONE;

                    // A missing or null status counts as NONE; an unknown name throws, and the
                    // catch dispatches NONE.
                    if ( jsonObject.has("status") && !jsonObject.isNull("status") )
                        status = RideStatus.valueOf(jsonObject.getString("status"));

                    Logger.logDebugMessage("HomeActivity", "getAwaiterStatus: status = " + status.name());

                    /**
                     * 반복 처리인 경우 이전 상태와 다를 경우에만 반응 처리
                     */
                    if ( !repeatingTaskRunning || status != lastStatus ) {
                        // Example: while polling with lastStatus MATE_MATCHED, another
                        // MATE_MATCHED is dropped and TAXI_MATCHED is dispatched; outside polling
                        // every result is dispatched and stored.
                        lastStatus = status;
                        managePassengerStatus(status);
                    }
                } catch ( Exception e ) {
                    Logger.logException("HomeActivity", "getAwaiterStatus", e);

                    managePassengerStatus(RideStatus.NONE);
                }
            }}, this);
    }

    /**
     * Fills missing ride data before a dispatch. Both branches end by calling
     * managePassengerStatus with the same status; a request or parse error shows the retry dialog
     * instead.
     */
    private void fetchLatestCallOption(final RideStatus status) {
        progressHelper.showProgress(this, progressBar);
        long passengerId = AppPreferences.getInstance(this).getUserId();

        String url = String.format(ApiUrls.LATEST_CALL_OPTION_URL, passengerId);

        ApiClient.getInstance().get(url, 30011, new ApiListener() {
            @Override
            public void onError(int requestCode, int responseCode, String errorMessage, String errorObject) {
                progressHelper.hideProgress(HomeActivity.this, progressBar);

                Logger.logWithPosition("HomeActivity", "getLatestCallOption", requestCode, responseCode, errorMessage, errorObject);
                showUnknownErrorDialog();
            }

            @Override
            public void onSuccess(String response) {
                progressHelper.hideProgress(HomeActivity.this, progressBar);
                try {
                    ServiceType type =
                            ServiceType.valueOf(new JSONObject(response).getString("callOption"));

                    // Only BASIC_NORMAL and FRANCHISEE read the awaiter record; every other
                    // option, share types included, reads the matched route. An unknown callOption
                    // throws and shows the retry dialog.
                    if ( type != ServiceType.BASIC_NORMAL && type != ServiceType.FRANCHISEE )
                        loadMatchedRoute(status, type);
                    else
                        fetchAwaiterInfo(status, type);
                } catch ( Exception e ) {
                    Logger.logException("HomeActivity", "getLatestCallOption", e);
                    showUnknownErrorDialog();
                }
            }}, this);
    }

    /**
     * Rebuilds shared-ride data from the matched route and re-dispatches the status.
     */
    private void loadMatchedRoute(final RideStatus status, final ServiceType type) {
        progressHelper.showProgress(this, progressBar);

        final long userId = AppPreferences.getInstance(this).getUserId();

        String url = String.format(ApiUrls.MATCHED_ROUTE_URL, userId);

        ApiClient.getInstance().get(url, 30002, new ApiListener() {
            @Override
            public void onError(int requestCode, int responseCode, String errorMessage, String errorObject) {
                progressHelper.hideProgress(HomeActivity.this, progressBar);

                // Codes 204 and 1006 go home with ride data cleared; any other code shows the
                // retry dialog.
                if ( responseCode != 204 && responseCode != 1006 ) {
                    Logger.logWithPosition("HomeActivity", "getMatchedRoute", requestCode, responseCode, errorMessage, errorObject);
                    showUnknownErrorDialog();
                }
                else
                    goHome(true);
            }

            @Override
            public void onSuccess(String response) {
                progressHelper.hideProgress(HomeActivity.this, progressBar);

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    Location mateLocation;

                    // getOnOffUserSeq needs at least three entries; fewer throws and the retry
                    // dialog appears.
                    JSONArray users = jsonObject.getJSONArray("getOnOffUserSeq");
                    JSONObject user1 = users.getJSONObject(0);
                    JSONObject user2 = users.getJSONObject(1);

                    // If entry 0 is this user, rideOrder is 1 and the mate is entry 1; otherwise
                    // rideOrder is 2 and the mate is entry 0. The user's own entry supplies the
                    // seat and any missing start or destination, and the mate's entry supplies the
                    // mate's start coordinates.
                    if ( user1.getLong("userId") == userId ) {
                        rideInfo.setMateId(user2.getLong("userId"));
                        rideInfo.setRideOrder(1);

                        if ( user1.has("seat") && !user1.isNull("seat") )
                            rideInfo.setSeat(SeatPosition.valueOf(user1.getString("seat")));

                        // Existing points are kept, so a route already chosen on this device takes
                        // precedence over the server's.
                        if ( rideInfo.getStartingPoint() == null ) {
                            String locationName = user1.getString("startLocationName");

                            // Location names are split on "_" and the first two parts passed to
                            // Place: "A_B" gives "A" and "B", while a name with no "_" throws
                            // ArrayIndexOutOfBoundsException, caught below.
                            Place location = new Place(locationName, locationName.split("_")[0], locationName.split("_")[1],
                                    user1.getDouble("startLon"), user1.getDouble("startLat"));

                            rideInfo.setStartingPoint(location);
                        }

                        if ( rideInfo.getDestination() == null ) {
                            String destinationName = user1.getString("endLocationName");

                            Place destination = new Place(destinationName, destinationName.split("_")[0], destinationName.split("_")[1],
                                    user1.getDouble("endLon"), user1.getDouble("endLat"));

                            rideInfo.setDestination(destination);
                        }

                        mateLocation = new Location("");

                        mateLocation.setLatitude(user2.getDouble("startLat"));
                        mateLocation.setLongitude(user2.getDouble("startLon"));
                    } else {
                        rideInfo.setMateId(user1.getLong("userId"));
                        rideInfo.setRideOrder(2);

                        if ( user2.has("seat") && !user2.isNull("seat") )
                            rideInfo.setSeat(SeatPosition.valueOf(user2.getString("seat")));

                        if ( rideInfo.getStartingPoint() == null ) {
                            String locationName = user2.getString("startLocationName");

                            Place location = new Place(locationName, locationName.split("_")[0], locationName.split("_")[1],
                                    user2.getDouble("startLon"), user2.getDouble("startLat"));

                            rideInfo.setStartingPoint(location);
                        }

                        if ( rideInfo.getDestination() == null ) {
                            String destinationName = user2.getString("endLocationName");

                            Place destination = new Place(destinationName, destinationName.split("_")[0], destinationName.split("_")[1],
                                    user2.getDouble("endLon"), user2.getDouble("endLat"));

                            rideInfo.setDestination(destination);
                        }

                        mateLocation = new Location("");

                        mateLocation.setLatitude(user1.getDouble("startLat"));
                        mateLocation.setLongitude(user1.getDouble("startLon"));
                    }

                    rideInfo.setMateStartingPoint(mateLocation);

                    // Entry 2 sets takeOffOrder: 1 when its userId is this user, otherwise 2.
                    JSONObject takeOff = users.getJSONObject(2);

                    if ( takeOff.getLong("userId") == userId )
                        rideInfo.setTakeOffOrder(1);
                    else
                        rideInfo.setTakeOffOrder(2);

                    long predictTime = jsonObject.getLong("predictTime");

                    rideInfo.setPredictTime(predictTime);
                    rideInfo.setDistance(jsonObject.getLong("totalDistance"));
                    rideInfo.setDriverId(jsonObject.getLong("driverId"));
                    rideInfo.setCallHistoryId(jsonObject.getLong("callHistoryId"));
                    rideInfo.setMatchingHistoryId(jsonObject.getLong("matchingHistoryId"));
                    // The call option is the one passed in and payment is fixed to credit card;
                    // the stored matching history id now makes managePassengerStatus take its
                    // known-ride branches.
                    rideInfo.setCallOption(type);
                    rideInfo.setPaymentMethod(PaymentMethod.CREDIT_CARD);

                    managePassengerStatus(status);
                } catch ( Exception e ) {
                    Logger.logException("HomeActivity", "getMatchedRoute", e);
                    showUnknownErrorDialog();
                }
            }}, this);
    }

    /**
     * Rebuilds solo-ride data from the awaiter record: missing points, driver and call history
     * ids, the solo predicted time, the call option and the server's payment method, then
     * re-dispatches the status. Error codes are handled as in loadMatchedRoute.
     */
    private void fetchAwaiterInfo(final RideStatus status, final ServiceType type) {
        progressHelper.showProgress(this, progressBar);

        long userId = AppPreferences.getInstance(this).getUserId();

        String url = String.format(ApiUrls.AWAITERS_URL, userId);

        ApiClient.getInstance().get(url, 30009, new ApiListener() {
            @Override
            public void onError(int requestCode, int responseCode, String errorMessage, String errorObject) {
                progressHelper.hideProgress(HomeActivity.this, progressBar);

                if ( responseCode != 204 && responseCode != 1006 ) {
                    Logger.logWithPosition("HomeActivity", "getAwaiters", requestCode, responseCode, errorMessage, errorObject);
                    showUnknownErrorDialog();
                }
                else
                    goHome(true);
            }

            @Override
            public void onSuccess(String response) {
                progressHelper.hideProgress(HomeActivity.this, progressBar);

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    if ( rideInfo.getStartingPoint() == null ) {
                        String startingPointDesc = jsonObject.getString("startLocationName");
                        Place startingPoint = new Place(startingPointDesc, startingPointDesc.split("_")[0],
                                startingPointDesc.split("_")[1],
                                jsonObject.getDouble("startLon"),
                                jsonObject.getDouble("startLat"));

                        rideInfo.setStartingPoint(startingPoint);
                    }

                    if ( rideInfo.getDestination() == null ) {
                        String destinationDesc = jsonObject.getString("endLocationName");
                        Place destination = new Place(destinationDesc, destinationDesc.split("_")[0],
                                destinationDesc.split("_")[1],
                                jsonObject.getDouble("endLon"),
                                jsonObject.getDouble("endLat"));

                        rideInfo.setDestination(destination);
                    }

                    rideInfo.setDriverId(jsonObject.getLong("driverId"));
                    rideInfo.setCallHistoryId(jsonObject.getLong("callHistoryId"));
                    rideInfo.setPredictTime(jsonObject.getLong("soloPredictTime"));
                    rideInfo.setCallOption(type);
                    // An unknown payMethod name throws and shows the retry dialog.
                    rideInfo.setPaymentMethod(PaymentMethod.valueOf(jsonObject.getString("payMethod")));

                    managePassengerStatus(status);
                } catch ( Exception e ) {
                    Logger.logException("HomeActivity", "getAwaiters", e);
                    showUnknownErrorDialog();
                }
            }}, this);
    }

    /**
     * Deletes the matching info on the server without clearing local ride data, then starts the
     * retry for the given type; the status is passed along unchanged.
     */
    private void retryMatching(MatchRetryType type, RideStatus status) {
        deleteAllMatchingInfo(false, type, status);
    }

    /**
     * Returns early when the get-off screen is already the current activity. A negative call id
     * goes home; otherwise home is reset with ride data cleared before the get-off screen starts
     * over it.
     */
    private void showTaxiGetOffActivity(int callId, int driverId) {
        Logger.logDebugMessage("HomeActivity", "showTaxiGetOggActivity: callhistoryId = " + callId + " / driverId = " + driverId);

        Activity currentActivity = ((BanBanApplication) getApplicationContext()).getCurrentActivity();

        if ( currentActivity != null && currentActivity instanceof TaxiGetOffActivity )
            return;

        if ( callId < 0 )
            goHome(true);
        else {
            addHomeFragment(true, null, null);

            Intent intent = new Intent();
            intent.putExtra("callHistoryId", callId);
            intent.putExtra("driverId", driverId);
            intent.setClass(this, TaxiGetOffActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Same guard as the get-off screen: returns when the receipt screen is already the current
     * activity.
     */
    private void showReceiptActivity() {
        Logger.logDebugMessage("HomeActivity", "showReceiptActivity");

        Activity currentActivity = ((BanBanApplication) getApplicationContext()).getCurrentActivity();

        if ( currentActivity != null && currentActivity instanceof ReceiptActivity )
            return;

        Intent intent = new Intent();
        intent.setClass(this, ReceiptActivity.class);
        startActivity(intent);
    }

    /**
     * Deletes all matching info on the server. A failure resets home, clearing ride data only when
     * deleteCallTable is true, whatever retryType asked for; success starts the retry, or resets
     * home for DELETE_ALL_MATCHING_INFO and any other type.
     */
    private void deleteAllMatchingInfo(final boolean deleteCallTable, final MatchRetryType retryType, RideStatus status) {
        Logger.logDebugMessage("HomeActivity", "deleteAllMatchingInfo");

        String url = String.format(ApiUrls.DELETE_MATCHING_URL, AppPreferences.getInstance(this).getUserId());

        ApiClient.getInstance().delete(url, 10004, null, new ApiListener() {
            @Override
            public void onError(int requestCode, int responseCode, String errorMessage, String errorObject) {
                Logger.logWithPosition("HomeActivity", "deleteAllMatchingInfo", requestCode, responseCode, errorMessage, errorObject);
                resetToHome(deleteCallTable);
            }

            @Override
            public void onSuccess(String response) {
                // Marks the matching history unknown, so managePassengerStatus treats it as absent
                // until new data arrives.
                rideInfo.setMatchingHistoryId(-1L);

                switch ( retryType ) {
                    case RETRY_NORMAL :
                        retryBasicCall();
                        break;

                    case RETRY_CAMPUS :
                    case RETRY_EE_SHARE :
                    case RETRY_FRANCHISEE :
                        addMatchingFragment(RideStatus.NONE);
                        break;

                    default:
                        resetToHome(deleteCallTable);
                        break;
                }
            }}, this);
    }

    /**
     * Switches the stored call option to BASIC_NORMAL before matching, so the retry runs as a
     * basic call.
     */
    private void retryBasicCall() {
        rideInfo.setCallOption(ServiceType.BASIC_NORMAL);

        addMatchingFragment(RideStatus.NONE);
    }

    /**
     * Resets to home, clearing ride info when asked; then a pending receipt opens, or else any
     * stored push data is shown once and cleared.
     */
    private void resetToHome(boolean deleteMatchingRoute) {
        if ( deleteMatchingRoute )
            rideInfo.clear();

        addHomeFragment(deleteMatchingRoute, null, null);

        if ( AppStatus.Companion.getInstance(this).isFirstDrivingOccured() && AppPreferences.getInstance(this).getLatestShowReceipt() )
            showReceiptActivity();
        else if ( AppPreferences.getInstance(this).getFcmData() != null ) {
            handleFcmPayload(eventTracker.jsonToHashMap(AppPreferences.getInstance(this).getFcmData()));

            AppPreferences.getInstance(this).setFcmData(null);
        }
    }

    /**
     * Deletes the server-side matching info first; resetToHome then runs from
     * deleteAllMatchingInfo on both success and error.
     */
    private void goHome(boolean deleteCallTable) {
        deleteAllMatchingInfo(deleteCallTable, MatchRetryType.DELETE_ALL_MATCHING_INFO, RideStatus.NONE);
    }

    /**
     * Opens the no-show reward overlay once; confirming deletes the matching info and goes home.
     */
    private void showMateNoShowFragment() {
        if ( getSupportFragmentManager().findFragmentById(R.id.flHomeContainer) instanceof NoShowRewardDialog )
            return;

        UiComponents.setStatusBarColor(this, R.color.white);

        setHomeContainerVisible(false);

        NoShowRewardDialog f = NoShowRewardDialog.newInstance(new NoShowRewardDialog.Listener() {
            @Override
            public void onConfirmed() {
                goHome(true);
            }});

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.setTransition(4097);
        transaction.add(R.id.flHomeContainer, f);
        transaction.addToBackStack(null);

        transaction.commit();
    }

    /**
     * Simple cancel dialog used right after a splash launch. Retry reopens matching without
     * deleting server data; cancel goes home through goHome(false), which keeps local ride info
     * apart from the matching history id.
     */
    private void showMatchingCanceledDialog() {
        if ( !isFinishing() ){
            CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(this, R.style.KNTDialogStyle);

            dialogBuilder.setCancelable(false);
            dialogBuilder.setMessage(R.string.home_alert_msg_matching_canceled);
            dialogBuilder.setTitle(R.string.home_alert_title_matching_canceled);

            dialogBuilder.setPositiveButton(R.string.home_alert_btn_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            addMatchingFragment(RideStatus.NONE);
                        }});
            dialogBuilder.setNegativeButton(R.string.home_alert_btn_retry_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            goHome(false);
                        }});

            if ( currentDialog != null && currentDialog.isShowing() ) {
                currentDialog.dismiss();
                currentDialog = null;
            }

            currentDialog = dialogBuilder.create();
            currentDialog.show();
        }
    }

    /**
     * Opens the positioning map. Updates switch to 5000 ms while it is open and back to 50000 ms
     * on confirm; currentLocation is passed even when it is still null.
     */
    private void showPositioningFragment(String arrivalTime) {
        if ( getSupportFragmentManager().findFragmentById(R.id.flHomeContainer) instanceof PositioningMapDialog )
            return;

        locationClient.removeLocationUpdates(locationCallback);
        locationInterval = 5000;
        requestLocationUpdates();

        UiComponents.setStatusBarColor(this, R.color.white);

        setHomeContainerVisible(false);

        Fragment f = PositioningMapDialog.newInstance(new PositioningMapDialog.Listener() {
            @Override
            public void onConfirmed() {
                locationClient.removeLocationUpdates(locationCallback);
                locationInterval = 50000;
                requestLocationUpdates();
            }});

        Bundle bundle = new Bundle();

        bundle.putString("positioiningArrivalTime", arrivalTime);
        bundle.putParcelable("positioiningCurrentPoint", currentLocation);

        f.setArguments(bundle);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
        transaction.add(R.id.flHomeContainer, f);
        transaction.addToBackStack(null);

        transaction.commit();
    }

    /**
     * The info is shown in a web view 290 dp high inside a bottom sheet; OK only closes it.
     */
    private void showMatchingSearchInfo(String info) {
        if ( !isFinishing() ){
            eventTracker.logEvent(HomeActivity.this, "MATCHING_SEARCH_INFO");
            AppsFlyerLib.getInstance().trackEvent(this,
                    "MATCHING_SEARCH_INFO", null);

            CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(this, R.style.KNTDialogBottomStyle);

            dialogBuilder.setBottomSheet(true);
            dialogBuilder.setVerticalButtons(true);

            dialogBuilder.setWebView(info, new AppUtil().dpToPixels(this, 290.0F), true);
            dialogBuilder.setPositiveButton(R.string.waiting_queue_info_alert_btn_ok, null);

            if ( currentDialog != null && currentDialog.isShowing() ) {
                currentDialog.dismiss();
                currentDialog = null;
            }

            currentDialog = dialogBuilder.create();
            currentDialog.show();
        }
    }

    /**
     * OK reloads the data on the waiting-queue fragment.
     */
    private void showWaitListAlert(int titleRes, int messageRes, int imageRes, int buttonLabelRes, String event) {
        if ( !isFinishing() ){
            eventTracker.logEvent(this, event);
            AppsFlyerLib.getInstance().trackEvent(this, event, null);

            CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(this, R.style.KNTDialogBottomStyle);

            dialogBuilder.setBottomSheet(true);
            dialogBuilder.setVerticalButtons(true);
            dialogBuilder.setTitle(titleRes);
            dialogBuilder.setMessage(messageRes);
            dialogBuilder.setUpperImageResId(imageRes);
            dialogBuilder.setPositiveButton(buttonLabelRes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    waitListFragment.loadWaitingInfo();
                }});

            if ( currentDialog != null && currentDialog.isShowing() ) {
                currentDialog.dismiss();
                currentDialog = null;
            }

            currentDialog = dialogBuilder.create();
            currentDialog.show();
        }
    }

    /**
     * Not shown when the waiting queue is already on top; non-cancelable, and OK opens the queue.
     */
    private void showWaitListRegisterAlert() {
        if ( getSupportFragmentManager().findFragmentById(R.id.flHomeContainer) instanceof WaitingQueueFragment )
            return;

        if ( !isFinishing() ){
            CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(this, R.style.KNTDialogBottomStyle);

            dialogBuilder.setBottomSheet(true);
            dialogBuilder.setVerticalButtons(true);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setTitle(R.string.waiting_queue_register_request_alert_title);
            dialogBuilder.setUpperImageResId(R.drawable.img_waitlist_register_request_alert);
            dialogBuilder.setPositiveButton(R.string.waiting_queue_register_request_alert_btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    addWaitListFragment();
                }});

            if ( currentDialog != null && currentDialog.isShowing() ) {
                currentDialog.dismiss();
                currentDialog = null;
            }

            currentDialog = dialogBuilder.create();
            currentDialog.show();
        }
    }

    /**
     * OK cancels the awaiting request, whose success path clears ride info and runs
     * customBackPressed.
     */
    private void showUnregisteredAwaiterAlert() {
        if ( !isFinishing() ){
            CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(this, R.style.KNTDialogStyle);

            dialogBuilder.setMessage(R.string.waiting_queue_alert_unregistered_awaiter);
            dialogBuilder.setPositiveButton(R.string.waiting_queue_alert_unregistered_awaiter_btn_home, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    cancelMatching();
                }});

            if ( currentDialog != null && currentDialog.isShowing() ) {
                currentDialog.dismiss();
                currentDialog = null;
            }

            currentDialog = dialogBuilder.create();
            currentDialog.show();
        }
    }

    /**
     * Three choices: switch to a basic call (cancel, then retry as basic), keep waiting (logs
     * only), or cancel the request.
     */
    private void showMatchingCancelDialog() {
        if ( !isFinishing() ){
            eventTracker.logEvent(this, "MATCHING_CANCEL");
            AppsFlyerLib.getInstance().trackEvent(this, "MATCHING_CANCEL", null);

            CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(this, R.style.KNTDialogBottomStyle);

            dialogBuilder.setBottomSheet(true);
            dialogBuilder.setVerticalButtons(true);
            dialogBuilder.setUpperImageResId(R.drawable.img_waitlist_cancel_alert);
            dialogBuilder.setTitle(R.string.waiting_queue_cancel_alert_title);
            dialogBuilder.setMessage(R.string.waiting_queue_cancel_alert_message);
            dialogBuilder.setNeutralButton(R.string.waiting_queue_cancel_alert_btn_label_basic_call, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    eventTracker.logEvent(HomeActivity.this, "CONFIRM_MATCHING_CANCEL_BASIC");
                    AppsFlyerLib.getInstance().trackEvent(HomeActivity.this,
                            "CONFIRM_MATCHING_CANCEL_BASIC", null);

                    cancelMatchingBasic();
                }});
            dialogBuilder.setPositiveButton(R.string.waiting_queue_cancel_alert_btn_label_continue, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    eventTracker.logEvent(HomeActivity.this, "CONFIRM_MATCHING_CANCEL_KEEP");
                    AppsFlyerLib.getInstance().trackEvent(HomeActivity.this,
                            "CONFIRM_MATCHING_CANCEL_KEEP", null);
                }});
            dialogBuilder.setNegativeButton(R.string.waiting_queue_cancel_alert_btn_label_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    eventTracker.logEvent(HomeActivity.this, "CONFIRM_MATCHING_CANCEL_CANCEL");
                    AppsFlyerLib.getInstance().trackEvent(HomeActivity.this,
                            "CONFIRM_MATCHING_CANCEL_CANCEL", null);

                    cancelMatching();
                }});

            /**
             * 뒤로가기 동작 시 '계속'으로 동작하도록 처리
             */
            dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if ( keyCode == KeyEvent.KEYCODE_BACK ) {
                        eventTracker.logEvent(HomeActivity.this, "CONFIRM_MATCHING_CANCEL_AOSBACK");
                        AppsFlyerLib.getInstance().trackEvent(HomeActivity.this, "CONFIRM_MATCHING_CANCEL_AOSBACK", null);

                        dialog.cancel();

                        return true;
                    }

                    return false;
                }});

            if ( currentDialog != null && currentDialog.isShowing() ) {
                currentDialog.dismiss();
                currentDialog = null;
            }

            currentDialog = dialogBuilder.create();
            currentDialog.show();
        }
    }

    /**
     * Three wrappers over deleteAwaiters: cancel and retry as basic, plain cancel with a null
     * reason, and cancel with a reason.
     */
    private void cancelMatchingBasic() {
        deleteAwaiters(null, true);
    }

    private void cancelMatching() {
        deleteAwaiters(null, false);
    }

    private void cancelMatchingWithReason(CancelReason reason) {
        deleteAwaiters(reason, false);
    }

    /**
     * Cancels the awaiting request on the server, sending the last position and, when given and
     * not NONE, the reason. Code 203 resets home with ride data cleared, 209 shows the
     * mate-request message, and other errors go to showErrorDialog. On success a basic retry
     * restarts matching; otherwise ride info is cleared.
     */
    private void deleteAwaiters(final CancelReason reason, final boolean retryBasic) {
        progressHelper.showProgress(this, progressBar);

        try {
            String url = String.format(ApiUrls.DELETE_AWAITERS_URL, AppPreferences.getInstance(this).getUserId());

            JSONObject parameter = new JSONObject();

            if ( currentLocation != null ) {
                parameter.put("currentLat", currentLocation.getLatitude());
                parameter.put("currentLon", currentLocation.getLongitude());
            }

            if ( reason != null && reason != CancelReason.NONE )
                parameter.put("reason", reason.name());

            ApiClient.getInstance().delete(url, 30003, parameter.toString(), new ApiListener() {
                @Override
                public void onError(int requestCode, int responseCode, String errorMessage, String errorObject) {
                    progressHelper.hideProgress(HomeActivity.this, progressBar);

                    if ( responseCode == 203 )
                        resetToHome(true);
                    else if ( responseCode == 209 ) {
                        showMessageDialog(getString(R.string.common_error_alert_msg_mate_request_first), null);
                    } else {
                        Logger.logWithPosition("HomeActivity", "deleteAwaiters", requestCode, responseCode, errorMessage, errorObject);

                        showErrorDialog(requestCode, responseCode, errorMessage, errorObject);
                    }
                }

                @Override
                public void onSuccess(String response) {
                    if ( retryBasic ) {
                        progressHelper.hideProgress(HomeActivity.this, progressBar);
                        retryBasicCall();
                    }
                    else {
                        rideInfo.clear();

                        // A null reason is not NONE, so cancelMatching also triggers
                        // customBackPressed; cancelMatchingWithReason(CancelReason.NONE), used by
                        // the REGISTERED dispatch, skips it.
                        if ( reason != CancelReason.NONE )
                            customBackPressed();

                        progressHelper.hideProgress(HomeActivity.this, progressBar);
                    }
                }}, this);
        } catch ( Exception e ) {
            // A failure while building the request ends here with the progress hidden and no
            // navigation.
            Logger.logException("HomeActivity", "deleteAwaiters", e);
            progressHelper.hideProgress(HomeActivity.this, progressBar);
        }
    }

    /**
     * Reports the driver for a no-show. Basic and franchisee rides send the call history id,
     * shared rides the matching history id. Every outcome except a 209 response goes home with
     * ride data cleared.
     */
    private void postNoShowBlame() {
        progressHelper.showProgress(this, progressBar);

        try {
            String historyKey = rideInfo.isBasicOrFranchisee() ? "callHistoryId" : "matchingHistoryId";
            long historyId = rideInfo.isBasicOrFranchisee() ? rideInfo.getCallHistoryId() : rideInfo.getMatchingHistoryId();

            JSONObject parameter = new JSONObject();

            parameter.put("reportUserId", AppPreferences.getInstance(this).getUserId());
            parameter.put("blamedUserId", rideInfo.getDriverId());
            parameter.put("relation", "P_D");
            parameter.put("type", NoShowReason.NO_SHOW.name());
            parameter.put("callOption", rideInfo.getCallOption());
            // The key name follows the same basic-or-franchisee test as the id, so key and id
            // always match.
            parameter.put(historyKey, historyId);

            ApiClient.getInstance().post(ApiUrls.BLAMES_URL, 30008, parameter.toString(), new ApiListener() {
                @Override
                public void onError(int requestCode, int responseCode, String errorMessage, String errorObject) {
                    progressHelper.hideProgress(HomeActivity.this, progressBar);

                    if ( responseCode == 209 )
                        showMessageDialog(getString(R.string.common_error_alert_msg_mate_request_first), null);
                    else {
                        Logger.logWithPosition("HomeActivity", "postBlames", requestCode, responseCode, errorMessage, errorObject);
                        goHome(true);
                    }
                }

                @Override
                public void onSuccess(String response) {
                    progressHelper.hideProgress(HomeActivity.this, progressBar);
                    goHome(true);
                }}, this);
        } catch ( Exception e ) {
            Logger.logException("HomeActivity", "postBlames", e);
            progressHelper.hideProgress(this, progressBar);
            goHome(true);
        }
    }

    /**
     * Always continues with loadPointInfo, success or not. On failure updatedAdditionalTerms keeps
     * its previous value, false until first set. That value decides whether onRideRequested asks
     * for the additional agreement.
     */
    private void fetchTermsStates() {
        Logger.logDebugMessage("HomeActivity", "getTermsStates");

        String url = String.format(ApiUrls.TERMS_STATES_URL, AppPreferences.getInstance(this).getUserId());

        ApiClient.getInstance().get(url, 50003, new ApiListener() {
            @Override
            public void onError(int requestCode, int responseCode, String errorMessage, String errorObject) {
                Logger.logWithPosition("HomeActivity", "getTermsStates", requestCode, responseCode, errorMessage, errorObject);

                loadPointInfo();
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    updatedAdditionalTerms = jsonObject.getBoolean("updatedAdditionalTerms");

                    loadPointInfo();
                } catch ( JSONException e ) {
                    Logger.logException("HomeActivity", "getTermsStates", e);

                    loadPointInfo();
                }
            }}, this);
    }

    /**
     * Wait-time-over dialog for EE_SHARE: extend retries EE_SHARE with the status, home deletes
     * the matching info and returns, basic retries as a basic call; back also goes home.
     */
    private void showMatchingTimeOverDialog(final RideStatus userStatus) {
        if ( !isFinishing() ){
            eventTracker.logEvent(HomeActivity.this, "MATCHING_TIME_OVER");
            AppsFlyerLib.getInstance().trackEvent(this,
                    "MATCHING_TIME_OVER", null);

            UiComponents.setStatusBarColor(this, R.color.white);

            CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(this, R.style.KNTDialogFullScreenStyle);

            dialogBuilder.setFullScreen(true, true);

            dialogBuilder.setUpperImageResId(R.drawable.img_waitlist_timeout);

            dialogBuilder.setVerticalButtons(true);
            dialogBuilder.setCancelable(false);

            dialogBuilder.setTitle(R.string.waiting_queue_time_out_alert_title);
            dialogBuilder.setMessage(R.string.waiting_queue_time_out_alert_message);

            dialogBuilder.setNeutralButton(R.string.waiting_queue_time_out_alert_btn_extend, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    eventTracker.logEvent(HomeActivity.this, "CONFIRM_WAITING_MORE");
                    AppsFlyerLib.getInstance().trackEvent(HomeActivity.this,
                            "CONFIRM_WAITING_MORE", null);

                    retryMatching(MatchRetryType.RETRY_EE_SHARE, userStatus);
                }});
            dialogBuilder.setNegativeButton(R.string.waiting_queue_time_out_alert_btn_home, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    eventTracker.logEvent(HomeActivity.this, "CONFIRM_GO_HOME");
                    AppsFlyerLib.getInstance().trackEvent(HomeActivity.this,
                            "CONFIRM_GO_HOME", null);

                    goHome(true);
                }});
            dialogBuilder.setPositiveButton(R.string.waiting_queue_time_out_alert_btn_basic_call, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    eventTracker.logEvent(HomeActivity.this, "CONFIRM_BASIC_NORMAL");
                    AppsFlyerLib.getInstance().trackEvent(HomeActivity.this,
                            "CONFIRM_BASIC_NORMAL", null);

                    retryMatching(MatchRetryType.RETRY_NORMAL, RideStatus.NONE);
                }});

            dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if ( keyCode == KeyEvent.KEYCODE_BACK ) {
                        eventTracker.logEvent(HomeActivity.this, "MATCHING_TIME_OVER_AOSBACK");
                        AppsFlyerLib.getInstance().trackEvent(HomeActivity.this, "MATCHING_TIME_OVER_AOSBACK", null);

                        goHome(true);

                        dialog.cancel();

                        return true;
                    }

                    return false;
                }});

            if ( currentDialog != null && currentDialog.isShowing() ) {
                currentDialog.dismiss();
                currentDialog = null;
            }

            currentDialog = dialogBuilder.create();
            currentDialog.show();
        }
    }

    /**
     * Shows the home screen: stops polling, removes the other screens and shows the home controls.
     * Points become arguments only when both are given.
     */
    private void addHomeFragment(boolean deleteMatchingInfo, Place startingPoint, Place destination) {
        Logger.logDebugMessage("HomeActivity", "addHomeFragment isReset:" + deleteMatchingInfo);

        stopPassengerStatusCheck();

        UiComponents.setTranslucentStatusBar(this, true);

        removeOtherFragments(homeFragment);

        this.setHomeContainerVisible(true);

        if ( startingPoint != null && destination != null ) {
            Bundle bundle = new Bundle();

            bundle.putParcelable("startingLocation", startingPoint);
            bundle.putParcelable("destinationLocation", destination);

            homeFragment.setArguments(bundle);
        }

        FragmentTransaction transaction;

        // An added fragment clears its route if asked and is detached and re-attached so its view
        // is rebuilt with the current state.
        if ( homeFragment.isAdded() ) {
            if ( deleteMatchingInfo )
                homeFragment.resetRoute();

            transaction = getSupportFragmentManager().beginTransaction();

            transaction.detach(homeFragment);
            transaction.attach(homeFragment);
            transaction.show(homeFragment);
        }
        else {
            // A new fragment gets isCallOptionOpen from deleteMatchingInfo before it is added.
            homeFragment.isCallOptionOpen = deleteMatchingInfo;

            transaction = getSupportFragmentManager().beginTransaction();

            transaction.add(R.id.flHomeContainer, homeFragment, "homeFrag");
        }

        transaction.commitAllowingStateLoss();
    }

    private void showMessageDialog(String message, String title) {
        if ( !isFinishing() ){
            CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(this, R.style.KNTDialogStyle);

            dialogBuilder.setCancelable(false);
            dialogBuilder.setMessage(message);
            dialogBuilder.setTitle(title);

            if ( currentDialog != null && currentDialog.isShowing() ) {
                currentDialog.dismiss();
                currentDialog = null;
            }

            currentDialog = dialogBuilder.create();
            currentDialog.show();
        }
    }

    /**
     * Dropped while paused; onResume then runs the startup chain again. matchState is set before
     * the transaction. A MATE_MATCHED status for a fragment that is already present only shows it
     * and calls showDriverState, with no refresh transaction.
     */
    private void addMatchingFragment(RideStatus matchState) {
        Logger.logDebugMessage("HomeActivity", "addMatchingFragment type:" + matchState);

        if ( isPaused )
            return;

        stopPassengerStatusCheck();

        UiComponents.setStatusBarColor(this, R.color.white);

        setHomeContainerVisible(false);

        removeOtherFragments(matchingFragment);

        matchingFragment.matchState = matchState;

        FragmentTransaction transaction;

        // Other statuses detach and re-attach so the view is rebuilt and reads the new matchState.
        if ( matchingFragment.isAdded() ) {
            if ( matchState == RideStatus.MATE_MATCHED ) {
                FragmentTransaction showTransaction = getSupportFragmentManager().beginTransaction();

                showTransaction.show(matchingFragment);
                showTransaction.commitAllowingStateLoss();

                matchingFragment.showDriverState();

                return;
            }

            transaction = getSupportFragmentManager().beginTransaction();

            transaction.detach(matchingFragment);
            transaction.attach(matchingFragment);
            transaction.show(matchingFragment);
        }
        else {
            transaction = getSupportFragmentManager().beginTransaction();

            transaction.add(R.id.flHomeContainer, matchingFragment, "matchingFrag");
        }

        transaction.commitAllowingStateLoss();
    }

    /**
     * passengerState is set before the transaction. It holds the push hint or the server status that
     * chose this screen.
     */
    private void addBoardingFragment(RideStatus status) {
        Logger.logDebugMessage("HomeActivity", "addBoardingFragment type:" + status);

        stopPassengerStatusCheck();

        UiComponents.setStatusBarColor(this, R.color.colorPrimary);

        setHomeContainerVisible(false);

        removeOtherFragments(boardingFragment);

        boardingFragment.passengerState = status;

        FragmentTransaction transaction;

        if ( boardingFragment.isAdded() ) {
            transaction = getSupportFragmentManager().beginTransaction();

            transaction.detach(boardingFragment);
            transaction.attach(boardingFragment);
            transaction.show(boardingFragment);
        }
        else {
            transaction = getSupportFragmentManager().beginTransaction();

            transaction.add(R.id.flHomeContainer, boardingFragment, "boardingFrag");
        }

        transaction.commitAllowingStateLoss();
    }

    /**
     * Unlike the other add methods it leaves polling as it is and, when re-attaching, adds no show
     * call.
     */
    private void addAdditionalAgreement() {
        Logger.logDebugMessage("HomeActivity", "addAdditionalAgreementFragment");

        UiComponents.setStatusBarColor(this, R.color.white);

        setHomeContainerVisible(false);

        removeOtherFragments(additionalAgreementFragment);

        if ( additionalAgreementFragment.isAdded() ) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.detach(additionalAgreementFragment);
            transaction.attach(additionalAgreementFragment);

            transaction.commitAllowingStateLoss();
        }
        else {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.add(R.id.flHomeContainer, additionalAgreementFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Polling stops here. It starts again only through onMatchingResume, onBoardingResumed or
     * onWaitingResumed.
     */
    private void addWaitListFragment() {
        Logger.logDebugMessage("HomeActivity", "addWaitListFragment");

        stopPassengerStatusCheck();

        UiComponents.setStatusBarColor(this, R.color.colorPrimary);

        setHomeContainerVisible(false);

        removeOtherFragments(waitListFragment);

        FragmentTransaction transaction;

        if ( waitListFragment.isAdded() ) {
            transaction = getSupportFragmentManager().beginTransaction();

            transaction.detach(waitListFragment);
            transaction.attach(waitListFragment);
            transaction.show(waitListFragment);
        }
        else {
            transaction = getSupportFragmentManager().beginTransaction();

            transaction.add(R.id.flHomeContainer, waitListFragment, "waitListFrag");
        }

        transaction.commitAllowingStateLoss();
    }

    private void addDrivingFragment() {
        Logger.logDebugMessage("HomeActivity", "addDrivingFragment");

        stopPassengerStatusCheck();

        UiComponents.setStatusBarColor(this, R.color.white);

        setHomeContainerVisible(false);

        removeOtherFragments(drivingFragment);

        FragmentTransaction transaction;

        if ( drivingFragment.isAdded() ) {
            transaction = getSupportFragmentManager().beginTransaction();

            transaction.detach(drivingFragment);
            transaction.attach(drivingFragment);
            transaction.show(drivingFragment);
        }
        else {
            transaction = getSupportFragmentManager().beginTransaction();

            transaction.add(R.id.flHomeContainer, drivingFragment, "drivingFrag");
        }

        transaction.commitAllowingStateLoss();
    }

    /**
     * Keep only logs; cancel logs and cancels the awaiting request. Both send PARAM_ASK_CANCEL to
     * the two trackers.
     */
    private void showMatchingDriverCancelDialog(String title, String message, String keepLabel, String cancelLabel) {
        if ( !isFinishing() ){
            CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(this, R.style.KNTDialogBottomStyle);

            if ( title != null )
                dialogBuilder.setTitle(title);
            if ( message != null )
                dialogBuilder.setMessage(message);

            dialogBuilder.setBottomSheet(true);
            dialogBuilder.setVerticalButtons(true);
            dialogBuilder.setUpperImageResId(R.drawable.img_matching_taxi_cancel);

            dialogBuilder.setPositiveButton(keepLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Bundle bundle = new Bundle();

                    bundle.putString("PARAM_ASK_CANCEL", "KEEP");

                    Map<String, Object> flyerEventValues = new HashMap<>();

                    flyerEventValues.put("PARAM_ASK_CANCEL", "KEEP");
                    eventTracker.logEventWithBundle(HomeActivity.this, "MATCHING_DRIVER_CANCEL", bundle);
                    AppsFlyerLib.getInstance().trackEvent(HomeActivity.this, "MATCHING_DRIVER_CANCEL", flyerEventValues);
                }});

            dialogBuilder.setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Bundle bundle = new Bundle();

                    bundle.putString("PARAM_ASK_CANCEL", "CANCEL");

                    Map<String, Object> flyerEventValues = new HashMap<>();

                    flyerEventValues.put("PARAM_ASK_CANCEL", "CANCEL");
                    eventTracker.logEventWithBundle(HomeActivity.this, "MATCHING_DRIVER_CANCEL", bundle);
                    AppsFlyerLib.getInstance().trackEvent(HomeActivity.this, "MATCHING_DRIVER_CANCEL", flyerEventValues);

                    cancelMatching();
                }});

            if ( currentDialog != null && currentDialog.isShowing() ) {
                currentDialog.dismiss();
                currentDialog = null;
            }

            currentDialog = dialogBuilder.create();
            currentDialog.show();
        }
    }

    /**
     * Full-screen dialog after no taxi was matched. Basic normal has no neutral button and its
     * positive retries as basic; franchisee's neutral switches to basic and positive retries
     * franchisee with the status; share options' neutral retries the same share type with the
     * status and positive switches to basic. Home and back both go home, and server texts replace
     * the string defaults when set.
     */
    private void showTaxiMatchFailDialog(RideStatus status) {
        if ( !isFinishing() ) {
            String title = popupMessages.getTaxiMatchErrorBanbanTitle() != null ?
                    popupMessages.getTaxiMatchErrorBanbanTitle() : getString(R.string.matching_fail_no_taxi_share_title);
            String message = popupMessages.getTaxiMatchErrorBanbanBody() != null ?
                    popupMessages.getTaxiMatchErrorBanbanBody() : getString(R.string.matching_fail_no_taxi_share_desc);

            // Set to -1 below to mean no neutral button.
            int neutralLabel = R.string.matching_fail_btn_label_change_basic_normal_call;
            int positiveLabel;

            MatchRetryType neutralRetryType;
            RideStatus neutralRetryStatus;
            String neutralEvent;

            MatchRetryType positiveRetryType;
            RideStatus positiveRetryStatus;
            String positiveEvent;

            String homeEvent;
            String backEvent;
            String alertEvent;

            if ( rideInfo.isBasicOrFranchisee() ) {
                if ( rideInfo.getCallOption() == ServiceType.BASIC_NORMAL ) {
                    title = popupMessages.getTaxiMatchErrorNormalTitle() != null ?
                            popupMessages.getTaxiMatchErrorNormalTitle() : getString(R.string.matching_fail_no_taxi_basic_normal_title);
                    message = popupMessages.getTaxiMatchErrorNormalBody() != null ?
                            popupMessages.getTaxiMatchErrorNormalBody() : getString(R.string.matching_fail_no_taxi_basic_normal_desc);

                    positiveRetryType = MatchRetryType.RETRY_NORMAL;
                    positiveRetryStatus = RideStatus.NONE;
                    neutralEvent = null;
                    positiveEvent = "BASIC_TAXI_FAIL_RETRY";
                    homeEvent = "BASIC_TAXI_FAIL_GO_HOME";
                    backEvent = "BASIC_TAXI_FAIL_AOSBACK";
                    neutralLabel = -1;
                    neutralRetryStatus = null;
                    neutralRetryType = null;
                    alertEvent = "MATCHING_TAXI_BASIC_FAIL";
                    positiveLabel = R.string.matching_fail_btn_label_change_recall_basic_normal_call;
                } else {
                    title = popupMessages.getTaxiMatchErrorFranchiseeTitle() != null ?
                            popupMessages.getTaxiMatchErrorFranchiseeTitle() : getString(R.string.matching_fail_no_taxi_franchisee_title);
                    message = popupMessages.getTaxiMatchErrorFranchiseeBody() != null ?
                            popupMessages.getTaxiMatchErrorFranchiseeBody() : getString(R.string.matching_fail_no_taxi_franchisee_desc);

                    neutralRetryType = MatchRetryType.RETRY_NORMAL;
                    positiveRetryType = MatchRetryType.RETRY_FRANCHISEE;
                    neutralRetryStatus = RideStatus.NONE;
                    positiveEvent = "FRANCHISEE_TAXI_FAIL_RETRY";
                    homeEvent = "FRANCHISEE_TAXI_FAIL_GO_HOME";
                    backEvent = "FRANCHISEE_TAXI_FAIL_AOSBACK";
                    positiveLabel = R.string.matching_fail_btn_label_change_recall_franchisee_call;
                    neutralEvent = "FRANCHISEE_TAXI_FAIL_CALL_BASIC";
                    alertEvent = "MATCHING_TAXI_FRANCHISEE_FAIL";
                    positiveRetryStatus = status;
                }
            } else {
                if ( rideInfo.getCallOption() == ServiceType.EE_SHARE ) {
                    neutralRetryType = MatchRetryType.RETRY_EE_SHARE;
                    positiveRetryType = MatchRetryType.RETRY_NORMAL;
                    positiveRetryStatus = RideStatus.NONE;
                    alertEvent = "MATCHING_TAXI_BANBAN_FAIL";
                    neutralEvent = "BANBAN_TAXI_FAIL_RETRY";
                    positiveEvent = "BANAN_TAXI_FAIL_CALL_BASIC";
                    homeEvent = "BANBAN_TAXI_FAIL_GO_HOME";
                    backEvent = "BANBAN_TAXI_FAIL_AOSBACK";
                    neutralLabel = R.string.matching_fail_btn_label_change_recall_ee_share_call;
                } else {
                    neutralRetryType = MatchRetryType.RETRY_CAMPUS;
                    positiveRetryType = MatchRetryType.RETRY_NORMAL;
                    positiveRetryStatus = RideStatus.NONE;
                    alertEvent = "MATCHING_TAXI_CAMPUS_FAIL";
                    neutralEvent = "CAMPUS_TAXI_FAIL_RETRY";
                    positiveEvent = "CAMPUS_TAXI_FAIL_CALL_BASIC";
                    homeEvent = "CAMPUS_TAXI_FAIL_GO_HOME";
                    backEvent = "CAMPUS_TAXI_FAIL_AOSBACK";
                    neutralLabel = R.string.matching_fail_btn_label_change_recall_campus_share_call;
                }

                positiveLabel = R.string.matching_fail_btn_label_change_basic_normal_call;
                neutralRetryStatus = status;
            }

            eventTracker.logEvent(this, alertEvent);
            AppsFlyerLib.getInstance().trackEvent(this, alertEvent, null);

            UiComponents.setStatusBarColor(this, R.color.white);

            CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(this, R.style.KNTDialogFullScreenStyle);

            dialogBuilder.setFullScreen(true, true);

            dialogBuilder.setUpperImageResId(R.drawable.img_taxi_matching_cancel);

            dialogBuilder.setVerticalButtons(true);
            dialogBuilder.setCancelable(false);

            dialogBuilder.setTitle(title);
            dialogBuilder.setMessage(message);

            if ( neutralLabel != -1 ) {
                final MatchRetryType finalNeutralRetryType = neutralRetryType;
                final String finalNeutralEvent = neutralEvent;
                final RideStatus finalNeutralRetryStatus = neutralRetryStatus;

                dialogBuilder.setNeutralButton(neutralLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        eventTracker.logEvent(HomeActivity.this, finalNeutralEvent);
                        AppsFlyerLib.getInstance().trackEvent(HomeActivity.this, finalNeutralEvent, null);

                        retryMatching(finalNeutralRetryType, finalNeutralRetryStatus);
                    }});
            }

            final MatchRetryType finalPositiveRetryType = positiveRetryType;
            final String finalPositiveEvent = positiveEvent;
            final RideStatus finalPositiveRetryStatus = positiveRetryStatus;

            dialogBuilder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    eventTracker.logEvent(HomeActivity.this, finalPositiveEvent);
                    AppsFlyerLib.getInstance().trackEvent(HomeActivity.this, finalPositiveEvent, null);

                    retryMatching(finalPositiveRetryType, finalPositiveRetryStatus);
                }});

            final String finalHomeEvent = homeEvent;

            dialogBuilder.setNegativeButton(R.string.matching_fail_btn_label_home, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    eventTracker.logEvent(HomeActivity.this, finalHomeEvent);
                    AppsFlyerLib.getInstance().trackEvent(HomeActivity.this, finalHomeEvent, null);

                    goHome(true);
                }});

            final String finalBackEvent = backEvent;

            dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if ( keyCode == KeyEvent.KEYCODE_BACK ) {
                        eventTracker.logEvent(HomeActivity.this, finalBackEvent);
                        AppsFlyerLib.getInstance().trackEvent(HomeActivity.this, finalBackEvent, null);

                        goHome(true);

                        dialog.cancel();

                        return true;
                    }

                    return false;
                }});

            if ( currentDialog != null && currentDialog.isShowing() ) {
                currentDialog.dismiss();
                currentDialog = null;
            }

            currentDialog = dialogBuilder.create();
            currentDialog.show();
        }
    }

    /**
     * Bottom dialog when the user asks to cancel matching. For EE_SHARE and ECONOMY_CAMPUS_SHARE
     * the neutral button switches to a basic call and the positive keeps waiting; for FRANCHISEE
     * the labels swap, so the positive button switches and the neutral keeps. The negative button
     * cancels the request.
     */
    private void showMatchingCancelBottomDialog(String title, String message, final ServiceType type) {
        if ( !isFinishing() ){
            // The same Bundle and map serve every button; each click overwrites PARAM_ASK_CANCEL
            // before logging.
            final Bundle bundle = new Bundle();
            final Map<String, Object> flyerEventValues = new HashMap<>();

            int imgResource = R.drawable.img_mate_matching_cancel;

            String requestEvent;
            String positiveParam;
            String neutralParam;
            int neutralLabel;
            int positiveLabel;

            if ( type == ServiceType.ECONOMY_CAMPUS_SHARE || type == ServiceType.EE_SHARE ) {
                if ( type == ServiceType.ECONOMY_CAMPUS_SHARE )
                    requestEvent = "MATCHING_MATE_CAMPUS_CANCEL";
                else
                    requestEvent = "MATCHING_MATE_BANBAN_CANCEL";

                positiveParam = "KEEP";
                neutralParam = "CALL_BASIC";
                neutralLabel = R.string.matching_alert_btn_label_change_normal_call;
                positiveLabel = R.string.matching_alert_btn_label_continue_call;
            }
            else {
                imgResource = R.drawable.img_matching_taxi_cancel;
                requestEvent = "";
                neutralParam = "KEEP";
                positiveParam = "CALL_BASIC";
                neutralLabel = R.string.matching_alert_btn_label_continue_call;
                positiveLabel = R.string.matching_alert_btn_label_change_normal_call;
            }

            CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(this, R.style.KNTDialogBottomStyle);

            dialogBuilder.setCancelable(false);
            dialogBuilder.setBottomSheet(true);
            dialogBuilder.setVerticalButtons(true);
            dialogBuilder.setUpperImageResId(imgResource);
            dialogBuilder.setMessage(message);
            dialogBuilder.setTitle(title);

            final String finalRequestEvent = requestEvent;
            final String finalNeutralParam = neutralParam;

            dialogBuilder.setNeutralButton(neutralLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    bundle.putString("PARAM_ASK_CANCEL", finalNeutralParam);
                    flyerEventValues.put("PARAM_ASK_CANCEL", finalNeutralParam);
                    eventTracker.logEventWithBundle(HomeActivity.this, finalRequestEvent, bundle);
                    AppsFlyerLib.getInstance().trackEvent(HomeActivity.this, finalRequestEvent, flyerEventValues);

                    if ( type != ServiceType.FRANCHISEE )
                        cancelMatchingBasic();
                }});

            final String finalPositiveParam = positiveParam;

            dialogBuilder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    bundle.putString("PARAM_ASK_CANCEL", finalPositiveParam);
                    flyerEventValues.put("PARAM_ASK_CANCEL", finalPositiveParam);
                    eventTracker.logEventWithBundle(HomeActivity.this, finalRequestEvent, bundle);
                    AppsFlyerLib.getInstance().trackEvent(HomeActivity.this, finalRequestEvent, flyerEventValues);

                    if ( type == ServiceType.FRANCHISEE )
                        cancelMatchingBasic();
                }});

            dialogBuilder.setNegativeButton(R.string.matching_alert_btn_label_cancel_call, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    bundle.putString("PARAM_ASK_CANCEL", "CANCEL");
                    flyerEventValues.put("PARAM_ASK_CANCEL", "CANCEL");
                    eventTracker.logEventWithBundle(HomeActivity.this, finalRequestEvent, bundle);
                    AppsFlyerLib.getInstance().trackEvent(HomeActivity.this, finalRequestEvent, flyerEventValues);

                    cancelMatching();
                }});

            if ( currentDialog != null && currentDialog.isShowing() ) {
                currentDialog.dismiss();
                currentDialog = null;
            }

            currentDialog = dialogBuilder.create();
            currentDialog.show();
        }
    }

    /**
     * Bottom dialog for ride problems, buttons chosen by action. TAXI_NO_SHOW: neutral keeps the
     * ride, positive opens the reason picker, negative opens a CONTACT_DRIVER dialog.
     * CONTACT_DRIVER: positive calls the driver, negative reports a no-show. DRIVING: neutral
     * reports a no-show, positive may open the dialer. Null labels leave a button out.
     */
    private void showBoardingCancelDialog(String title, String message, String neutralLabel, String positiveLabel,
                                          String negativeLabel, final DriveCallAction action) {
        if ( isFinishing() )
            return;

        CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(this, R.style.KNTDialogBottomStyle);

        dialogBuilder.setBottomSheet(true);
        dialogBuilder.setVerticalButtons(true);

        if ( title != null )
            dialogBuilder.setTitle(title);
        if ( message != null )
            dialogBuilder.setMessage(message);

        if ( neutralLabel != null ) {
            dialogBuilder.setNeutralButton(neutralLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if ( lastClickTime > 0 && SystemClock.elapsedRealtime() - lastClickTime < 1000 )
                        return;

                    lastClickTime = SystemClock.elapsedRealtime();
                    currentDialog.dismiss();

                    Bundle bundle = new Bundle();
                    Map<String, Object> flyerEventValues = new HashMap<>();

                    switch ( action ) {
                        case TAXI_NO_SHOW :
                            bundle.putString("PARAM_ASK_CANCEL", "KEEP");
                            flyerEventValues.put("PARAM_ASK_CANCEL", "KEEP");
                            eventTracker.logEventWithBundle(HomeActivity.this, "BOARDING_CANCEL", bundle);
                            AppsFlyerLib.getInstance().trackEvent(HomeActivity.this, "BOARDING_CANCEL", flyerEventValues);
                            currentDialog.dismiss();
                            break;

                        case DRIVING :
                            bundle.putString("PARAM_ASK_CANCEL", "NOSHOW");
                            flyerEventValues.put("PARAM_ASK_CANCEL", "NOSHOW");
                            eventTracker.logEventWithBundle(HomeActivity.this, "DRIVING_PROBLEM", bundle);
                            AppsFlyerLib.getInstance().trackEvent(HomeActivity.this, "DRIVING_PROBLEM", flyerEventValues);
                            postNoShowBlame();
                            break;

                        default :
                            break;
                    }
                }});
        }

        if ( positiveLabel != null ) {
            dialogBuilder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if ( lastClickTime > 0 && SystemClock.elapsedRealtime() - lastClickTime < 1000 )
                        return;

                    lastClickTime = SystemClock.elapsedRealtime();

                    Bundle bundle = new Bundle();
                    Map<String, Object> flyerEventValues = new HashMap<>();

                    switch ( action ) {
                        case TAXI_NO_SHOW :
                            bundle.putString("PARAM_ASK_CANCEL", "CANCEL");
                            flyerEventValues.put("PARAM_ASK_CANCEL", "CANCEL");
                            eventTracker.logEventWithBundle(HomeActivity.this, "BOARDING_CANCEL", bundle);
                            AppsFlyerLib.getInstance().trackEvent(HomeActivity.this, "BOARDING_CANCEL", flyerEventValues);
                            showSelectReasonDialog();
                            break;

                        case DRIVING :
                            bundle.putString("PARAM_ASK_CANCEL", "CALL_SERVICE_CENTER");
                            flyerEventValues.put("PARAM_ASK_CANCEL", "CALL_SERVICE_CENTER");
                            eventTracker.logEventWithBundle(HomeActivity.this, "DRIVING_PROBLEM", bundle);
                            AppsFlyerLib.getInstance().trackEvent(HomeActivity.this, "DRIVING_PROBLEM", flyerEventValues);

                            // The dialer opens only when a driver phone number is stored.
                            if ( rideInfo.getDriverPhoneNumber() != null )
                                eventTracker.callDialer(HomeActivity.this, "15550100");
                            break;

                        case CONTACT_DRIVER :
                            bundle.putString("PARAM_ASK_CANCEL", "CALL_DRIVER");
                            flyerEventValues.put("PARAM_ASK_CANCEL", "CALL_DRIVER");
                            eventTracker.logEventWithBundle(HomeActivity.this, "BOARDING_CANCEL", bundle);
                            AppsFlyerLib.getInstance().trackEvent(HomeActivity.this, "BOARDING_CANCEL", flyerEventValues);

                            if ( rideInfo.getDriverPhoneNumber() != null )
                                eventTracker.callDialer(HomeActivity.this, "*23#" + rideInfo.getDriverPhoneNumber());
                            break;

                        default :
                            break;
                    }
                }});
        }

        if ( negativeLabel != null ) {
            dialogBuilder.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if ( lastClickTime > 0 && SystemClock.elapsedRealtime() - lastClickTime < 1000 )
                        return;

                    lastClickTime = SystemClock.elapsedRealtime();
                    // Dismissed before a TAXI_NO_SHOW tap opens the next dialog, which then
                    // replaces currentDialog.
                    currentDialog.dismiss();

                    Bundle bundle = new Bundle();
                    Map<String, Object> flyerEventValues = new HashMap<>();

                    switch ( action ) {
                        case TAXI_NO_SHOW :
                            // Declining here leads to the contact-driver dialog instead of
                            // cancelling; in that dialog the cancel label reports a no-show.
                            showBoardingCancelDialog(getString(R.string.recommend_contact_driver_alert_title),
                                    getString(R.string.recommend_contact_driver_alert_desc),
                                    null,
                                    getString(R.string.recommend_contact_driver_alert_btn_label_call),
                                    getString(R.string.recommend_contact_driver_alert_btn_label_cancel),
                                    DriveCallAction.CONTACT_DRIVER);
                            break;

                        case CONTACT_DRIVER :
                            bundle.putString("PARAM_ASK_CANCEL", "NOSHOW");
                            flyerEventValues.put("PARAM_ASK_CANCEL", "NOSHOW");
                            eventTracker.logEventWithBundle(HomeActivity.this, "BOARDING_CANCEL", bundle);
                            AppsFlyerLib.getInstance().trackEvent(HomeActivity.this, "BOARDING_CANCEL", flyerEventValues);
                            postNoShowBlame();
                            break;

                        default :
                            break;
                    }
                }});
        }

        if ( currentDialog != null && currentDialog.isShowing() ) {
            currentDialog.dismiss();
            currentDialog = null;
        }

        currentDialog = dialogBuilder.create();
        currentDialog.show();
    }

    /**
     * The tag check keeps a second picker from opening. The chosen reason cancels the request;
     * success clears ride info and, for reasons other than NONE, runs customBackPressed.
     */
    private void showSelectReasonDialog() {
        if ( getSupportFragmentManager().findFragmentByTag("selectReasonDialog") != null )
            return;

        SelectCancelReasonDialog d = SelectCancelReasonDialog.newInstance(new SelectCancelReasonDialog.Listener() {
            @Override
            public void onReasonSelected(CancelReason reason) {
                cancelMatchingWithReason(reason);
            }});

        d.show(getSupportFragmentManager(), "selectReasonDialog");
    }

    /**
     * Full-screen dialog when no campus mate was found: basic call retries as BASIC_NORMAL, while
     * home or back deletes the matching info and returns home.
     */
    private void showMateCampusFailDialog(RideStatus userStatus) {
        if ( !isFinishing() ){
            eventTracker.logEvent(this, "MATCHING_MATE_CAMPUS_FAIL");
            AppsFlyerLib.getInstance().trackEvent(this,
                    "MATCHING_MATE_CAMPUS_FAIL", null);

            UiComponents.setStatusBarColor(this, R.color.white);

            CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(this, R.style.KNTDialogFullScreenStyle);

            dialogBuilder.setFullScreen(true, true);
            dialogBuilder.setUpperImageResId(R.drawable.img_matching_failed_no_mate_economy_short);
            dialogBuilder.setUpperImageTopMargin(73);
            dialogBuilder.setVerticalButtons(true);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setTitle(R.string.matching_fail_no_mate_campus_share_title);
            dialogBuilder.setMessage(R.string.matching_fail_no_mate_campus_share_desc);

            dialogBuilder.setPositiveButton(R.string.matching_fail_btn_label_change_basic_normal_call, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    MatchRetryType retryType = MatchRetryType.RETRY_NORMAL;

                    eventTracker.logEvent(HomeActivity.this, "CAMPUS_FAIL_CALL_BASIC");
                    AppsFlyerLib.getInstance().trackEvent(HomeActivity.this, "CAMPUS_FAIL_CALL_BASIC", null);

                    retryMatching(retryType, RideStatus.NONE);
                }});

            dialogBuilder.setNegativeButton(R.string.matching_fail_btn_label_home, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    MatchRetryType retryType = MatchRetryType.DELETE_ALL_MATCHING_INFO;

                    eventTracker.logEvent(HomeActivity.this, "CAMPUS_FAIL_GO_HOME");
                    AppsFlyerLib.getInstance().trackEvent(HomeActivity.this, "CAMPUS_FAIL_GO_HOME", null);

                    goHome(true);
                }});

            dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if ( keyCode == KeyEvent.KEYCODE_BACK ) {
                        eventTracker.logEvent(HomeActivity.this, "CAMPUS_FAIL_AOSBACK");
                        AppsFlyerLib.getInstance().trackEvent(HomeActivity.this, "CAMPUS_FAIL_AOSBACK", null);

                        goHome(true);

                        dialog.cancel();

                        return true;
                    }

                    return false;
                }});

            if ( currentDialog != null && currentDialog.isShowing() ) {
                currentDialog.dismiss();
                currentDialog = null;
            }

            currentDialog = dialogBuilder.create();
            currentDialog.show();
        }
    }

    /**
     * The status bar and home controls change before the duplicate check, so a second call still
     * hides the controls. Cancel re-adds home with matching info cleared when homeFragment.isAdded() is
     * false, otherwise resets home in place. A selection passes both points in the same two ways.
     */
    private void showSearchLocationFragment(int searchType, Place currentPoint, Place startingPoint) {
        UiComponents.setTranslucentStatusBar(this, true);
        setHomeContainerVisible(false);

        if ( getSupportFragmentManager().findFragmentById(R.id.flHomeContainer) instanceof SearchLocationFragment )
            return;

        Fragment f = SearchLocationFragment.newInstance(new SearchLocationFragment.Listener() {
            @Override
            public void onCancel() {
                if ( !homeFragment.isAdded() ) {
                    Logger.logDebugMessage("HomeActivity", "onSearchLocationFragmentBackPressed : homeFragment removed");

                    addHomeFragment(true, null, null);
                }
                else {
                    Logger.logDebugMessage("HomeActivity", "onSearchLocationFragmentSuccess : homeFragment not removed");

                    homeFragment.resetRoute();

                    setHomeContainerVisible(true);
                }
            }

            @Override
            public void onLocationsPicked(Place selectedStartingPoint, Place destinationPoint) {
                if ( !homeFragment.isAdded() ) {
                    Logger.logDebugMessage("HomeActivity", "onSearchLocationFragmentSuccess : homeFragment removed");

                    addHomeFragment(false, selectedStartingPoint, destinationPoint);
                }
                else {
                    Logger.logDebugMessage("HomeActivity", "onSearchLocationFragmentSuccess : homeFragment not removed");

                    homeFragment.setLocationsBySearchResult(selectedStartingPoint, destinationPoint, true);

                    setHomeContainerVisible(true);
                }
            }});

        Bundle bundle = new Bundle();

        bundle.putInt("searchType", searchType);
        bundle.putParcelable("currentLocation", currentPoint);
        bundle.putParcelable("startingLocation", startingPoint);

        f.setArguments(bundle);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
        transaction.add(R.id.flHomeContainer, f);
        transaction.addToBackStack(null);

        transaction.commit();
    }

    /**
     * Step after point info. It continues with proceedWithUserData on every outcome; campaigns
     * changes only on a successful parse.
     */
    private void fetchCampaigns() {
        Logger.logDebugMessage("HomeActivity", "getCampaigns");

        String url = String.format(ApiUrls.CAMPAIGNS_URL, AppPreferences.getInstance(this).getUserId());

        ApiClient.getInstance().get(url, 50007, new ApiListener() {
            @Override
            public void onError(int requestCode, int responseCode, String errorMessage, String errorObject) {
                Logger.logWithPosition("HomeActivity", "getCampaigns", requestCode, responseCode, errorMessage, errorObject);

                proceedWithUserData();
            }

            @Override
            public void onSuccess(String response) {
                Logger.logDebugMessage("HomeActivity", "getCampaigns : response = " + response);

                try {
                    JSONArray jsonArray = new JSONArray(response);
                    campaigns = parseCampaigns(jsonArray);

                    proceedWithUserData();
                } catch ( JSONException e ) {
                    Logger.logException("HomeActivity", "getCampaigns", e);

                    proceedWithUserData();
                }
            }}, this);
    }

    /**
     * Builds the displayable campaigns from the response and rewrites the stored settings to match
     * it: ids in the response keep or gain a setting and ids missing from it are dropped. A
     * campaign is skipped if set never to show again or if now is at or before its exposure due
     * date; e.g. a due date 1000 ms ahead skips it. An entry that fails to parse is logged and
     * skipped.
     */
    private ArrayList<Campaign> parseCampaigns(JSONArray jsonArray) {
        HashMap<String, CampaignSetting> settingsMap = AppPreferences.getInstance(this).getCampaignsMap();
        ArrayList<CampaignSetting> pendingSettings = new ArrayList<>();
        ArrayList<Campaign> pendingList = new ArrayList<>();

        if ( jsonArray.length() > 0 ) {
            long id;
            long currentTime;
            Campaign campaign;

            for ( int index = 0; index < jsonArray.length(); index++ ) {
                try {
                    id = jsonArray.getJSONObject(index).getLong("id");
                    currentTime = System.currentTimeMillis();

                    // Stored settings are keyed by the id as a string.
                    if ( settingsMap.containsKey(id + "") ) {
                        CampaignSetting present = settingsMap.get(id + "");

                        pendingSettings.add(present);

                        /**
                         * 다시 보지 않기 설정 또는 노출 제한 기간 이내인 경우 제외
                         */
                        if ( present.isNeverShownAgain() || currentTime <= present.getExposureDueDate() )
                            continue;

                        campaign = new Campaign(jsonArray.getJSONObject(index));
                    }
                    else {
                        // New ids get a fresh setting built from the id, the current time and
                        // false.
                        pendingSettings.add(new CampaignSetting(id, currentTime, false));

                        campaign = new Campaign(jsonArray.getJSONObject(index));
                    }

                    pendingList.add(campaign);
                } catch ( JSONException e ) {
                    Logger.logException("HomeActivity", "setCampaigns", e);
                }
            }
        }

        // Written even for an empty response, which clears every stored setting.
        AppPreferences.getInstance(this).setCampaigns(pendingSettings);

        return pendingList;
    }

    /**
     * Pre-payment guide overlay, opened once: dismissing resets home with ride info cleared;
     * confirming starts matching.
     */
    private void showRegisterCardFragment() {
        if ( getSupportFragmentManager().findFragmentById(R.id.flHomeContainer) instanceof PrePaymentDialog )
            return;

        UiComponents.setStatusBarColor(this, R.color.white);

        setHomeContainerVisible(false);

        PrePaymentDialog f = PrePaymentDialog.newInstance(new PrePaymentDialog.Listener() {
            @Override
            public void onDismissed() {
                resetToHome(true);
            }

            @Override
            public void onConfirmed() {
                addMatchingFragment(RideStatus.NONE);
            }});

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.setTransition(4097);
        transaction.add(R.id.flHomeContainer, f);
        transaction.addToBackStack(null);

        transaction.commit();
    }

    /**
     * First step of the startup chain. Maintenance and closed states show the server message;
     * running continues with the app version check. A request error shows an alert with no
     * follow-up and a parse failure an unknown-error alert, so the chain stops in both, and a
     * state matching none of the three also stops it.
     */
    private void checkServerState() {
        progressHelper.showProgress(this, progressBar);
        ApiClient.getInstance().get(ApiUrls.SERVER_STATES_URL, 50002, new ApiListener() {
            @Override
            public void onError(int requestCode, int responseCode, String errorMessage, String errorObject) {
                Logger.logWithPosition("HomeActivity", "getServerStates", requestCode, responseCode, errorMessage, errorObject);
                progressHelper.hideProgress(HomeActivity.this, progressBar);
                progressHelper.showNoActionErrorAlert(HomeActivity.this, errorMessage, errorObject);
            }

            @Override
            public void onSuccess(String response) {
                progressHelper.hideProgress(HomeActivity.this, progressBar);
                try {
                    Logger.logDebugMessage("HomeActivity", "getServerStates");
                    AppServiceStatus status = new AppServiceStatus(response);
                    if ( status.isMaintenance() ) {
                        serverState = ServiceOperationState.MAINTENANCE;
                        showServerStateDialog(status.getDescription());
                    } else if ( status.isClosed() ) {
                        serverState = ServiceOperationState.CLOSED;
                        showServerStateDialog(status.getDescription());
                    } else if ( status.isRunning() ) {
                        serverState = ServiceOperationState.RUNNING;

                        checkAppVersion();
                    }
                } catch ( Exception e ) {
                    Logger.logException("HomeActivity", "getServerStates", e);
                    progressHelper.showUnknownErrorAlert(HomeActivity.this, 50002);
                }
            }}, this);
    }

    /**
     * Non-cancelable. OK finishes the activity during maintenance; when closed it continues with
     * proceedWithUserData, skipping the version, member, terms, point and campaign steps.
     */
    private void showServerStateDialog(String message) {
        if ( !isFinishing() ) {
            CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(this, R.style.KNTDialogStyle);

            dialogBuilder.setMessage(message);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setPositiveButton(R.string.common_alert_btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if ( serverState == ServiceOperationState.MAINTENANCE )
                        finish();
                    else if ( serverState == ServiceOperationState.CLOSED )
                        proceedWithUserData();
                }});

            if ( currentDialog != null && currentDialog.isShowing() ) {
                currentDialog.dismiss();
                currentDialog = null;
            }

            currentDialog = dialogBuilder.create();
            currentDialog.show();
        }
    }

    /**
     * Sets the poll interval and starts polling if it is not running; the first fetch comes after
     * delay, not at once. When polling already runs, the new delay applies only from the next
     * reschedule.
     */
    private void startPassengerStatusCheck(int delay) {
        Logger.logDebugMessage("HomeActivity",
                "startPassengerStatusCheckRepeatingTask f = "
                + getSupportFragmentManager().findFragmentById(R.id.flHomeContainer).getClass().getName());

        repeatDelay = delay;

        if ( !repeatingTaskRunning ) {
            repeatingTaskRunning = true;
            handler.postDelayed(statusCheckRunnable, delay);
        }
    }

    /**
     * The flag is cleared first so a run already in progress does not re-post itself. On Android Q
     * and later it returns early when no run is pending, which skips only the log and
     * removeCallbacks.
     */
    private void stopPassengerStatusCheck() {
        repeatingTaskRunning = false;

        String message;

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
            if ( !handler.hasCallbacks(statusCheckRunnable) )
                return;

            message = "stopPassengerStatusCheckRepeatingTask >= Build.VERSION_CODES.Q";
        }
        else
            message = "stopPassengerStatusCheckRepeatingTask";

        Logger.logDebugMessage("HomeActivity", message);

        handler.removeCallbacks(statusCheckRunnable);
    }

    /**
     * One callback per transport type, so each keeps its own flag.
     */
    private void registerNetworkCallbacks() {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkRequest.Builder wifiRequestBuilder = new NetworkRequest.Builder();
            wifiRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

            NetworkRequest.Builder cellularRequestBuilder = new NetworkRequest.Builder();
            cellularRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);

            connectivityManager.registerNetworkCallback(wifiRequestBuilder.build(), wifiNetworkCallback);
            connectivityManager.registerNetworkCallback(cellularRequestBuilder.build(), cellularNetworkCallback);
        }
    }

    /**
     * Counterpart of registerNetworkCallbacks, called from onPause.
     */
    private void unregisterNetworkCallbacks() {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            connectivityManager.unregisterNetworkCallback(wifiNetworkCallback);
            connectivityManager.unregisterNetworkCallback(cellularNetworkCallback);
        }
    }

    private void showSuspendedExit() {
        Logger.logDebugMessage("HomeActivity", "showExitWithPassengerSuspended");

        showExitAlert(getString(R.string.common_error_alert_title_passenger_suspended), getString(R.string.common_error_alert_msg_passenger_suspended));
    }

    /**
     * Non-cancelable; OK finishes the activity. Shared by the suspended, withdrawal and
     * unknown-error exits.
     */
    private void showExitAlert(String title, String message) {
        if ( !this.isFinishing() ) {
            CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(this, R.style.KNTDialogStyle);

            dialogBuilder.setCancelable(false);
            dialogBuilder.setTitle(title);
            dialogBuilder.setMessage(message);
            dialogBuilder.setPositiveButton(R.string.common_alert_btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });

            if ( currentDialog != null && currentDialog.isShowing() ) {
                currentDialog.dismiss();
                currentDialog = null;
            }

            currentDialog = dialogBuilder.create();
            currentDialog.show();
        }
    }

    private void showWithdrawalExit() {
        Logger.logDebugMessage("HomeActivity", "showExitWithPassengerWithdrawal");

        showExitAlert(getString(R.string.common_error_alert_title_passenger_withdrawal), getString(R.string.common_error_alert_msg_passenger_withdrawal));
    }

    private void showUnknownErrorAndFinish() {
        Logger.logDebugMessage("HomeActivity", "showUnknownFinishAlert");

        showExitAlert(getString(R.string.common_error_alert_msg_unknown_error), null);
    }

    /**
     * Uses the default dialog style. OK opens the system location settings; returning from them
     * runs onResume again, which checks GPS once more.
     */
    private void showGpsSettingsDialog() {
        if ( !this.isFinishing() ) {
            CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(this);

            dialogBuilder.setCancelable(false);
            dialogBuilder.setMessage(R.string.home_alert_msg_gps);
            dialogBuilder.setPositiveButton(R.string.common_alert_btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent callGPSSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(callGPSSettingIntent);
                }});

            if ( currentDialog != null && currentDialog.isShowing() ) {
                currentDialog.dismiss();
                currentDialog = null;
            }

            currentDialog = dialogBuilder.create();
            currentDialog.show();
        }
    }

    /**
     * Handles push broadcasts while the activity is resumed. The type extra is cast straight to
     * RideStatus. TAXI_FEE_PAID opens the receipt; ETC re-posts the payload as a notification and
     * reloads points when asked; DRIVER_ASSESSMENT does nothing here; any other type fetches the
     * status, with fcmType left set as the hint for that dispatch.
     */
    public class FcmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ( intent.hasExtra("fcmPayloadType") )
                fcmType = (RideStatus)intent.getSerializableExtra("fcmPayloadType");
            else
                fcmType = RideStatus.NONE;

            Logger.logDebugMessage("HomeActivity", "[FCMBroadcastReceiver]Type: " + String.valueOf(fcmType));

            if ( fcmType == RideStatus.TAXI_FEE_PAID )
                showReceiptActivity();
            else if ( fcmType == RideStatus.ETC ) {
                if ( intent.hasExtra("fcmPayloadData") ) {
                    eventTracker.sendPushNotification(getApplicationContext(),
                            (HashMap<String, String>)intent.getSerializableExtra("fcmPayloadData"), BanBanApplication.AppState.BACKGROUND);
                }

                // Reloading points here can also continue into campaigns or proceedWithUserData,
                // as loadPointInfo decides.
                if ( intent.getBooleanExtra("fcmPayloadReloadPointInfo", false) )
                    loadPointInfo();
            }
            else if ( fcmType != RideStatus.DRIVER_ASSESSMENT )
                fetchMatchingStatus();
        }
    }
}
