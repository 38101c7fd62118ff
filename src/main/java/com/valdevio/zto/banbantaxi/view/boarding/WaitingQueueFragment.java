/*
 * Runs the passenger's shared-ride matching wait screen. It loads the waiting queue through the
 * view model and shows departure, destination and candidate mates, then lets the user pick a mate,
 * extend the wait, reload, open info pages or cancel. Two java.util.Timer instances tick once a
 * second on background threads and post to Handlers, so the screen updates off the Timer thread.
 * One tick counts down the remaining wait, and the other counts down to an automatic reload; both
 * counters live in the view model. onResume loads data and starts the reload timer, onPause
 * cancels both timers, and each successful load restarts the wait countdown.
 */
package com.valdevio.zto.banbantaxi.view.boarding;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appsflyer.AppsFlyerLib;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.model.MateInfo;
import com.valdevio.zto.banbantaxi.model2.ServiceType;
import com.valdevio.zto.banbantaxi.util.AppPreferences;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.util.Logger;
import com.valdevio.zto.banbantaxi.util.UiComponents;
import com.valdevio.zto.banbantaxi.view.WebViewActivity;
import com.valdevio.zto.banbantaxi.view.adapter.WaitingQueueAdapter;
import com.valdevio.zto.banbantaxi.viewmodel.ListCallback;
import com.valdevio.zto.banbantaxi.viewmodel.ResultCallback;
import com.valdevio.zto.banbantaxi.viewmodel.WaitingQueueViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every clickable view in the layout registers this fragment as its listener, so all taps pass
 * through the single debounced onClick switch.
 */
public class WaitingQueueFragment extends Fragment implements View.OnClickListener {

    private final static String TAG = "WaitingQueueFragment";

    private WaitingQueueViewModel viewModel;

    private WaitingQueueListener listener;

    /**
     * Set from viewModel.getMyCallId() on each successful load and sent with the chosen mate's
     * call id in requestRide; it stays 0 until a load succeeds.
     */
    private long userCallId;
    /**
     * Elapsed-realtime timestamp of the last accepted click; 0 means no click has been accepted
     * yet, which disables the debounce check for the first tap.
     */
    private long lastClickTime = 0;

    /**
     * Either flag being true keeps the coach overlay hidden; both are read from AppPreferences in
     * onCreateView and written back when the user dismisses the overlay.
     */
    private boolean coachPageSeen;
    private boolean coachPageClosed;

    private RecyclerView matchingList;

    private WaitingQueueAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    private TextView timerText;
    private TextView startPointText;
    private TextView endPointText;
    private TextView headerText;

    private Button refreshButton;
    private Button addTimeButton;
    private ContentLoadingProgressBar progressBar;

    private Group coachPageGroup;

    /**
     * A cancelled Timer cannot schedule again, so onResume and loadWaitingInfo build a new Timer
     * and a new TimerTask each time instead of reusing these.
     */
    private Timer refreshTimer;
    private TimerTask refreshTask;
    private Timer waitingTimer;
    private TimerTask waitingTask;

    private AppUtil eventTracker = new AppUtil();
    private UiComponents uiUtils = new UiComponents();

    /**
     * The hosting Context must implement this; onAttach throws otherwise, so the listener calls
     * elsewhere assume it is set once the fragment is attached.
     */
    public interface WaitingQueueListener {
        void onCancelMatching();
        void openUrl(@NonNull String url);
        void onWaitingResumed();
        void onRideSelected();
        void onLoginRequired();
        void showError(@NonNull String title, @NonNull String message);
        void showMatchingDialog(int imageId, int messageId, int imageResId, int stringResId, @NonNull String eventName);
        void hideProgress();
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the fragment, so
     * refresh ticks sent from the Timer thread run there instead.
     */
    final Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A tick can still arrive after the fragment is detached; skipping it avoids touching
            // views or resources that no longer have a Context.
            if (getContext() == null || !isAdded()) return;

            updateRefreshCount();
        }
    };

    final Handler waitingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (getContext() == null || !isAdded()) return;

            updateWaitingTimer();
        }
    };

    /**
     * The task body runs on the Timer's own thread and only sends an empty message, leaving all
     * view and view-model work to refreshHandler.
     */
    private TimerTask createRefreshTask() {

        return new TimerTask() {
            @Override
            public void run() {

                // Post the code in Handler
                refreshHandler.sendEmptyMessage(0);
            }
        };
    }

    private TimerTask createWaitingTask() {

        return new TimerTask() {
            @Override
            public void run() {

                // Post the code in Handler
                waitingHandler.sendEmptyMessage(0);
            }
        };
    }

    public WaitingQueueFragment() {
        // Required empty public constructor
    }

    public static WaitingQueueFragment newInstance() {
        WaitingQueueFragment fragment = new WaitingQueueFragment();
        return fragment;
    }

    /**
     * Opens a banner link in WebViewActivity with a dark action bar; the "null" text check is
     * exact, so an empty or other placeholder URL still opens.
     */
    private void openWebView(@NonNull String title, @NonNull String url) {
        // 웹뷰를 열기 위한 url이 제공되지 않는 경우 'null' 값이 텍스트 형태로 전달 됨
        if (url.equals("null")) {
            return;
        }

        Intent intent = new Intent();

        intent.setClass(getActivity(), WebViewActivity.class);
        intent.putExtra("webviewTitle", title);
        intent.putExtra("webviewUrl", url);
        intent.putExtra("webviewDarkActionBar", true);

        startActivity(intent);
        // Called right after startActivity so the new screen slides in from the right while this
        // one fades.
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out);
    }

    /**
     * Asks the server to match this call with the mate's call as an EE_SHARE ride; success needs
     * no handling here, and only failures are mapped to UI feedback.
     */
    private void requestRide(@NonNull MateInfo mate) {
        viewModel.postPassengerMatching(userCallId, mate.getMateCallId(), ServiceType.EE_SHARE, getActivity(), new ResultCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int status, int code, @NonNull String message, @NonNull String caption) {
                // Progress is hidden on every error path before the code-specific handling.
                listener.hideProgress();

                // 203 asks for login, and 214 and 215 open dialogs, each logged with its own event
                // name. Any other code falls through to a generic error whose title joins caption
                // and code, e.g. caption "Error" with code 500 gives "Error(500)".
                switch (code) {
                    case 203:
                        listener.onLoginRequired();
                        break;
                    case 214:
                        listener.showMatchingDialog(R.string.waiting_queue_mate_not_matched_not_ready_title, R.string.waiting_queue_mate_not_matched_not_ready_message, R.drawable.img_waitlist_mate_not_matched_not_ready, R.string.waiting_queue_mate_not_matched_not_ready_btn_ok, "MATCHING_BEFORE_CANCEL_TRY_FAIL");
                        break;
                    case 215:
                        listener.showMatchingDialog(R.string.waiting_queue_mate_not_matched_already_matched_title, R.string.waiting_queue_mate_not_matched_already_matched_message, R.drawable.img_waitlist_mate_not_matched_already_matched, R.string.waiting_queue_mate_not_matched_already_matched_btn_ok, "MATCHING_DONE_TRY_FAIL");
                        break;
                    default:
                        listener.showError(caption + "(" + code + ")", message);
                        break;
                }
            }
        });
    }

    /**
     * On success the whole queue is reloaded, which restarts the wait countdown from the new
     * server value rather than adjusting it locally.
     */
    private void extendMatchingTime() {

        // 매칭 대기 시간 연장 API 호출
        viewModel.postExtendMatching(getActivity(), new ResultCallback() {

            @Override
            public void onSuccess() {
                loadWaitingInfo();
            }

            @Override
            public void onError(int status, int code, @NonNull String message, @NonNull String caption) {
                Logger.logWithPosition(TAG, "putExtendMatching", status, code, message, caption);
                switch (code) {
                    case 203:
                        listener.onLoginRequired();
                        break;
                    default:
                        listener.showError(caption + "(" + code + ")", message);
                        break;
                }
            }
        });
    }

    private void initRecyclerView(@NonNull View viewRoot) {
        matchingList = viewRoot.findViewById(R.id.rvWaitingInfoWaitingQueue);
        layoutManager = new LinearLayoutManager(getActivity());
        matchingList.setLayoutManager(layoutManager);
    }

    /**
     * Shows the current remaining seconds, then decrements the stored value, so the text always
     * lags the counter by one tick. For 125 seconds, min is 2 and the minute format gets 2 and 5;
     * for 45 seconds, min is 0 and the seconds-only format gets 45.
     */
    private void updateWaitingTimer() {
        if (null != timerText) {
            final int remainingSec = viewModel.getSecondsLeft();
            final int min = remainingSec / 60;

            if (min > 0) {
                timerText.setText(String.format(getString(R.string.waiting_queue_my_waiting_info_timer), min, remainingSec % 60));
            } else {
                timerText.setText(
                        String.format(getString(R.string.waiting_queue_my_waiting_info_timer_only_sec),
                                remainingSec % 60));
            }

            // At zero the counter is not decremented further. The reload timer is stopped and the
            // add-time button disabled, so no more automatic reloads run until onResume.
            if (remainingSec == 0) {
                if (null != refreshTimer) {
                    refreshTimer.cancel();
                }

                addTimeButton.setEnabled(false);
            } else {
                viewModel.setSecondsLeft(remainingSec - 1);
            }
        }
    }

    /**
     * Counts down to an automatic reload using the view model's extend-limit value as the counter,
     * showing it on the refresh button. Starting at 3, it shows 3 and stores 2, then 2, 1, and at
     * 0 it logs a reload event and calls loadWaitingInfo instead of decrementing.
     */
    private void updateRefreshCount() {
        int refreshCount = viewModel.getExtendLimit();

        refreshButton.setText("" + refreshCount);
        if (refreshCount == 0) {
            eventTracker.logEvent(getActivity(), "MATCHING_SEARCH_RELOAD");
            AppsFlyerLib.getInstance().trackEvent(getActivity(), "MATCHING_SEARCH_RELOAD", null);
            loadWaitingInfo();
        } else {
            viewModel.setExtendLimit(refreshCount - 1);
        }
    }

    /**
     * Runs after onCreateView, so matchingList already exists when the adapter is set. The view
     * model is scoped to this fragment and created here, before onResume first calls
     * loadWaitingInfo.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Logger.logDebugMessage(TAG, "onActivityCreated");

        viewModel = new ViewModelProvider(this).get(WaitingQueueViewModel.class);

        adapter = new WaitingQueueAdapter(getContext(), viewModel);
        adapter.setListener(new WaitingQueueAdapter.WaitingQueueListener() {
            @Override
            public void onMatchingClick(@NonNull MateInfo item) {
                Logger.logDebugMessage(TAG, "user id: " + AppPreferences.getInstance(getActivity()).getUserId() + "\n" + "user call id: " + userCallId + "\n" + "mate id: " + item.getMatePassengerId() + "\n" + "mate call id: " + item.getMateCallId());

                listener.onRideSelected();
                eventTracker.logEvent(getActivity(), "MATCHING_SEARCH_RIDE");
                AppsFlyerLib.getInstance().trackEvent(getActivity(), "MATCHING_SEARCH_RIDE", null);
                requestRide(item);
            }

            @Override
            public void onBannerClick(int position) {
                Bundle bundle = new Bundle();
                bundle.putString("PARAM_BANNER_URL", viewModel.getLinkUrls().get(position));
                Map<String, Object> af = new HashMap<>();
                af.put("PARAM_BANNER_URL", viewModel.getLinkUrls().get(position));
                eventTracker.logEventWithBundle(getActivity(), "MATCHING_SEARCH_BANNER", bundle);
                AppsFlyerLib.getInstance().trackEvent(getActivity(), "MATCHING_SEARCH_BANNER", af);
                openWebView(viewModel.getTitles().get(position), viewModel.getLinkUrls().get(position));
            }
        });
        matchingList.setAdapter(adapter);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        Logger.logDebugMessage(TAG, "onAttach");

        // Fails fast at attach time rather than later at the first listener call.
        if (context instanceof WaitingQueueListener) {
            listener = (WaitingQueueListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnWaitListFragmentListener");
        }
    }

    @Override
    public void onClick(@NonNull View view) {
        // Taps within 1000 ms of the last accepted one are dropped. With a tap accepted at 5000
        // ms, one at 5600 ms is ignored, and one at 6100 ms is accepted because only accepted taps
        // move lastClickTime.
        if (lastClickTime > 0 && (SystemClock.elapsedRealtime() - lastClickTime) < 1000) {
            return;
        } else {
            lastClickTime = SystemClock.elapsedRealtime();
        }

        switch (view.getId()) {
            case R.id.btnWaitingQueueHeaderRefresh:
                eventTracker.logEvent(getActivity(), "MATCHING_SEARCH_RELOAD");
                AppsFlyerLib.getInstance().trackEvent(getActivity(), "MATCHING_SEARCH_RELOAD", null);
                loadWaitingInfo();
                break;
            case R.id.btnWaitingQueueInfoAddTime:
                eventTracker.logEvent(getActivity(), "MATCHING_SEARCH_5");
                AppsFlyerLib.getInstance().trackEvent(getActivity(), "MATCHING_SEARCH_5", null);
                extendMatchingTime();
                break;
            case R.id.btnWaitingQueueInfoTitle:
                Logger.logDebugMessage(TAG, "URL: " + viewModel.getMatchingInfoUrl());
                listener.openUrl(viewModel.getMatchingInfoUrl());
                break;
            case R.id.btnWaitingQueueCancel:
                eventTracker.logEvent(getActivity(), "MATCHING_CANCEL");
                AppsFlyerLib.getInstance().trackEvent(getActivity(), "MATCHING_CANCEL", null);
                listener.onCancelMatching();
                break;
            // The close button stores the show-coach-page flag, and tapping the overlay image
            // stores the touch-coach-page flag; either one alone keeps the overlay hidden on later
            // visits.
            case R.id.btnWaitingQueueCoachPageClose:
                coachPageSeen = true;
                if (getContext() != null && isAdded()) {
                    AppPreferences.getInstance(getContext()).setShowCoachPage(coachPageSeen);
                }

                coachPageGroup.setVisibility(View.GONE);
                break;
            case R.id.ivWaitingQueueCoachPage:
                coachPageClosed = true;
                if (getContext() != null && isAdded()) {
                    AppPreferences.getInstance(getContext()).setTouchCoachPage(coachPageClosed);
                }

                coachPageGroup.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.logDebugMessage(TAG, "onCreate");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Logger.logDebugMessage(TAG, "onCreateView");

        // Sets the status bar to white each time the view is built for this screen.
        UiComponents.setStatusBarColor(getActivity(), R.color.white);

        View view = inflater.inflate(R.layout.fragment_waiting_queue, container, false);

        timerText = view.findViewById(R.id.tvWaitingQueueInfoTimer);
        startPointText = view.findViewById(R.id.tvWaitingQueueInfoStartPoint);
        endPointText = view.findViewById(R.id.tvWaitingQueueInfoEndPoint);
        headerText = view.findViewById(R.id.tvWaitingQueueHeader);

        view.findViewById(R.id.btnWaitingQueueInfoTitle).setOnClickListener(this);
        view.findViewById(R.id.btnWaitingQueueCancel).setOnClickListener(this);
        view.findViewById(R.id.btnWaitingQueueCoachPageClose).setOnClickListener(this);

        refreshButton = view.findViewById(R.id.btnWaitingQueueHeaderRefresh);
        refreshButton.setOnClickListener(this);
        addTimeButton = view.findViewById(R.id.btnWaitingQueueInfoAddTime);
        addTimeButton.setOnClickListener(this);

        progressBar = view.findViewById(R.id.clpbWaitingQueueProgressBar);

        view.findViewById(R.id.ivWaitingQueueCoachPage).setOnClickListener(this);

        coachPageGroup = view.findViewById(R.id.grWaitingQueueCoachPageGroup);

        // Both preference flags are read before the visibility check below, so a dismissal stored
        // earlier hides the overlay immediately.
        coachPageSeen = AppPreferences.getInstance(getContext()).getShowCoachPage();
        coachPageClosed = AppPreferences.getInstance(getContext()).getTouchCoachPage();

        // The overlay is shown only when neither flag has been stored as true.
        if (!coachPageSeen && !coachPageClosed) {
            coachPageGroup.setVisibility(View.VISIBLE);
        } else {
            coachPageGroup.setVisibility(View.GONE);
        }

        initRecyclerView(view);

        eventTracker.logEvent(getActivity(), "MATCHING_SEARCH");
        AppsFlyerLib.getInstance().trackEvent(getActivity(), "MATCHING_SEARCH", null);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        Logger.logDebugMessage(TAG, "onPause");

        // Stopping both timers keeps ticks from updating a paused screen; onResume starts a new
        // reload timer and its loadWaitingInfo call starts a new countdown.
        if (null != refreshTimer) {
            Logger.logDebugMessage(TAG, "WaitList Refresh Timer Cancel");
            refreshTimer.cancel();
        }

        if (null != waitingTimer) {
            Logger.logDebugMessage(TAG, "WaitList Waiting Timer Cancel");
            waitingTimer.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.logDebugMessage(TAG, "onResume");
        // The host is notified before data loads, then the reload countdown starts ticking with a
        // one-second delay and a one-second period.
        listener.onWaitingResumed();

        loadWaitingInfo();

        refreshTimer = new Timer();
        refreshTask = createRefreshTask();
        refreshTimer.schedule(refreshTask, 1000, 1000);
    }

    /**
     * 대기정보를 불러온다.
     */
    public void loadWaitingInfo() {
        // The countdown is stopped during the request so it does not keep decrementing stale data
        // while new values load.
        if (null != waitingTimer) {
            waitingTimer.cancel();
        }

        progressBar.show();

        viewModel.loadWaitingQueue(getActivity(), new ResultCallback() {
            @Override
            public void onSuccess() {
                // The response can arrive after the fragment is detached, and it is dropped then
                // because the views and getContext() are no longer usable.
                if (getContext() == null || !isAdded()) return;

                userCallId = viewModel.getMyCallId();
                startPointText.setText(viewModel.getDeparture());
                endPointText.setText(viewModel.getDestination());
                addTimeButton.setText(viewModel.getExtendButtonTitle());

                // 타임 연장 가능 여부 확인
                if (!viewModel.isExtendable()) {
                    addTimeButton.setEnabled(false);
                }

                if (null != waitingTimer) {
                    waitingTimer.cancel();
                }

                // A zero delay makes the first tick display the fresh remaining time at once
                // instead of a second later.
                waitingTimer = new Timer();
                waitingTask = createWaitingTask();
                waitingTimer.schedule(waitingTask, 0, 1000);

                // The header count comes from the size of the waiting list, so an empty queue
                // shows 0.
                headerText.setText(String.format(
                        getContext().getString(R.string.waiting_queue_matching_list_header),
                        viewModel.getWaitingList().size()));

                // The list is redrawn once the banner images finish downloading. On failure it is
                // redrawn without new bitmaps, and the spinner is hidden on either path.
                eventTracker.downloadImages(getContext(), viewModel.getImageUrls(), new ListCallback() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onSuccess(ArrayList<?> result) {
                        ArrayList<Bitmap> bitmaps = new ArrayList<>();
                        // The result is copied into a new typed list before handing it to the view
                        // model; the unchecked cast assumes every element is a Bitmap.
                        bitmaps.addAll((ArrayList<Bitmap>) result);
                        viewModel.setBitmaps(bitmaps);

                        adapter.notifyDataSetChanged();
                        progressBar.hide();
                    }

                    @Override
                    public void onError(int status, int code, @NonNull String message, @NonNull String caption) {
                        Logger.logWithPosition(TAG, "getWaitingInfo", status, code, message, caption);
                        adapter.notifyDataSetChanged();
                        progressBar.hide();
                    }
                });
            }

            @Override
            public void onError(int status, int code, @NonNull String message, @NonNull String caption) {
                // On a failed load the countdown stays cancelled and the old text remains. Code
                // 203 sends the user to login, and other codes show a generic error titled with
                // the caption and code.
                Logger.logWithPosition(TAG, "getWaitingInfo", status, code, message, caption);
                progressBar.hide();
                switch (code) {
                    case 203:
                        listener.onLoginRequired();
                        break;
                    default:
                        listener.showError(caption + "(" + code + ")", message);
                        break;
                }
            }
        });
    }

    /**
     * While the coach overlay has not been dismissed, the first back press only hides it and
     * stores the touch flag. Later back presses log the event and cancel matching through the
     * host.
     */
    public void handleBackPress() {
        if (coachPageClosed || coachPageSeen) {
            if (listener != null) {
                eventTracker.logEvent(getActivity(), "MATCHING_SEARCH_AOSBACK");
                AppsFlyerLib.getInstance().trackEvent(getActivity(), "MATCHING_SEARCH_AOSBACK", null);
                listener.onCancelMatching();
            }
        } else {
            coachPageClosed = true;

            if (getContext() != null && isAdded()) {
                AppPreferences.getInstance(getContext()).setTouchCoachPage(coachPageClosed);
            }

            coachPageGroup.setVisibility(View.GONE);
        }
    }
}
