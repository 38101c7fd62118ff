/*
 * Shows the free-point menus held by the shared PointMenuRepository and handles taps on them. The
 * adapter is built on the repository's menu list, and loadMenu asks the repository to reload it,
 * notifying the adapter only when the repository reports a change. Loads start on resume, when the
 * tab becomes visible and on pull-to-refresh, and isRefreshing allows one request at a time.
 * Tapping an available menu opens a web page, opens card registration or passes a point code to
 * the host activity, depending on the menu's button type.
 */
package com.valdevio.zto.banbantaxi.view.enrollment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appsflyer.AppsFlyerLib;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.model.PointEvent;
import com.valdevio.zto.banbantaxi.model2.CouponStatus;
import com.valdevio.zto.banbantaxi.model2.MenuType;
import com.valdevio.zto.banbantaxi.model2.PromotionSource;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.util.UiComponents;
import com.valdevio.zto.banbantaxi.view.RegisterCardActivity;
import com.valdevio.zto.banbantaxi.view.WebViewActivity;
import com.valdevio.zto.banbantaxi.view.adapter.PointMenuAdapter;
import com.valdevio.zto.banbantaxi.viewmodel.PointMenuRepository;
import com.valdevio.zto.banbantaxi.viewmodel.ResultCallback;

public class PointMenuFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
    private PointMenuAdapter adapter;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private ProgressBar progressBar;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Elapsed-realtime milliseconds of the last accepted pull-to-refresh; 0 means none yet, so the
     * first pull is always accepted.
     */
    private long lastRefreshTime = 0;

    private AppUtil eventLogger = new AppUtil();
    private UiComponents loadingIndicator = new UiComponents();

    /**
     * Set by onRefresh to mark a pull-to-refresh, so loadMenu leaves the centered progress bar
     * hidden while the swipe spinner shows.
     */
    private boolean isLoading = false;
    /**
     * True while a menu request is running; loadMenu returns at once while it is set.
     */
    private boolean isRefreshing = false;

    private OnPointMenuFragmentListener listener;
    /**
     * The host activity must implement these: onMenuLoaded after each successful load, and
     * onPointCodeSelected with the tapped menu's link for point-code menus.
     */
    public interface OnPointMenuFragmentListener {
        void onMenuLoaded();
        void onPointCodeSelected(String text);
    }

    private void loadMenu() {
        // When onResume and a visibility change both call this in quick succession, the second
        // call is dropped here.
        if(isRefreshing) return;

        isRefreshing = true;

        if(!isLoading)
            loadingIndicator.showFragmentProgress(this, progressBar);

        PointMenuRepository repository = PointMenuRepository.getInstance();

        // Both callbacks clear both flags and stop both spinners, so a failed request does not
        // block later loads.
        repository.loadFreePointMenus(getActivity(), new ResultCallback() {
            @Override
            public void onSuccess() {
                listener.onMenuLoaded();

                // The adapter holds the repository's list, so it is redrawn only when the
                // repository reports the menus changed; a reload with no change redraws nothing.
                if(repository.isMenusChanged())
                    adapter.notifyDataSetChanged();

                isRefreshing = false;
                isLoading = false;
                refreshLayout.setRefreshing(false);
                loadingIndicator.hideFragmentProgress(PointMenuFragment.this, progressBar);
            }

            @Override
            public void onError(int code, int subCode, String message, String detail) {
                // On error the current menus stay on screen and the host is not called.
                isRefreshing = false;
                isLoading = false;
                refreshLayout.setRefreshing(false);
                loadingIndicator.hideFragmentProgress(PointMenuFragment.this, progressBar);
            }
        });
    }

    private void setUpRecyclerView(View root) {
        recyclerView = root.findViewById(R.id.rvReceiveFreePoint);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.divider_point_recyclerview));
        recyclerView.addItemDecoration(itemDecoration);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (getActivity() != null) {
                eventLogger.logEvent(getActivity(), "FREE_POINT_MENU");
                AppsFlyerLib.getInstance().trackEvent(getActivity(), "FREE_POINT_MENU", null);

                // Each time the tab is shown the list jumps to the top and is reloaded; the
                // activity check skips this before the fragment is attached.
                recyclerView.scrollToPosition(0);
                loadMenu();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also logs and reloads on every resume, so menu states are fetched again after returning
        // from an activity started by a tap.
        if(getActivity() != null) {
            eventLogger.logEvent(getActivity(), "FREE_POINT_MENU");
            AppsFlyerLib.getInstance().trackEvent(getActivity(), "FREE_POINT_MENU", null);

            loadMenu();
        }
    }

    @Override
    public void onRefresh() {
        // Pulls less than 1000 ms after the last accepted one only stop the spinner, e.g. a pull
        // at 5,600 ms after one at 5,000 ms is ignored.
        if(lastRefreshTime <= 0 || SystemClock.elapsedRealtime() - lastRefreshTime >= 1000) {
            lastRefreshTime = SystemClock.elapsedRealtime();
            isLoading = true;
            loadMenu();
        }
        else
            refreshLayout.setRefreshing(false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is attached here because recyclerView is set up in onCreateView, which runs
        // earlier.
        adapter = new PointMenuAdapter(getActivity(), PointMenuRepository.getInstance().getMenus());
        adapter.setListener(new PointMenuAdapter.PointMenuListener() {
            @Override
            public void onItemClick(PointEvent menu) {
                // Menus that are not in the AVAILABLE state ignore taps.
                if(menu.getState() != CouponStatus.AVAILABLE) return;
                switch(menu.getPointButtonType()) {
                    case WEB:
                    case INVITE: {
                        // Example: a WEB menu logs "FREE_POINT_WEB" and an INVITE menu logs
                        // "FREE_POINT_INVITE".
                        String action = "FREE_POINT_" + menu.getPointButtonType().name();
                        eventLogger.logEvent(getActivity(), action);
                        AppsFlyerLib.getInstance().trackEvent(getActivity(), action, null);

                        Intent intent = new Intent();
                        intent.setClass(getActivity(), WebViewActivity.class);
                        // Only invite pages get a title, the invite menu type and a dark action
                        // bar; both types pass the menu link as the page URL, along with the
                        // button type name.
                        if(menu.getPointButtonType() == PromotionSource.INVITE) {
                            intent.putExtra("webviewTitle", menu.getEventName());
                            intent.putExtra("menuType", MenuType.MENU_INVITE.name());
                            intent.putExtra("webviewDarkActionBar", true);
                        }
                        intent.putExtra("webviewUrl", menu.getLink());
                        intent.putExtra("pointMenuButtonType", menu.getPointButtonType().name());
                        startActivity(intent);
                    }
                    break;
                    case APP: {
                        // For APP, the link should be a MenuType constant name. Unknown or missing
                        // names only log. For example, "MENU_CARD" logs
                        // "FREE_POINT_MENU_CARD" and opens card registration. Other menu types
                        // only log.
                        String action = "FREE_POINT_" + menu.getLink();
                        eventLogger.logEvent(getActivity(), action);
                        AppsFlyerLib.getInstance().trackEvent(getActivity(), action, null);

                        MenuType menuType;
                        try {
                            menuType = MenuType.valueOf(menu.getLink());
                        } catch (IllegalArgumentException | NullPointerException e) {
                            // This break leaves the outer APP case, so no activity is started.
                            break;
                        }
                        switch(menuType) {
                            case MENU_CARD:
                                Intent intent = new Intent();
                                intent.setClass(getContext(), RegisterCardActivity.class);
                                startActivity(intent);
                                break;
                        }
                    }
                    break;
                    case POINT_CODE: {
                        // Point-code menus carry the code in their link, and the host activity
                        // handles it.
                        listener.onPointCodeSelected(menu.getLink());
                    }
                    break;
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement the listener; otherwise attaching fails immediately
        // with a RuntimeException.
        if (context instanceof OnPointMenuFragmentListener) {
            listener = (OnPointMenuFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnPointMenuFragmentListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_point_menu, container, false);

        progressBar = root.findViewById(R.id.progressBar);

        refreshLayout = root.findViewById(R.id.srlReceiveFreePoint);
        // This fragment is the refresh listener, so every pull passes through the throttle in
        // onRefresh.
        refreshLayout.setOnRefreshListener(this);

        setUpRecyclerView(root);

        return root;
    }
}
