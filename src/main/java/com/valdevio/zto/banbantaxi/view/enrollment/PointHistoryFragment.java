/*
 * Shows the user's point history as a paged list that grows as the user scrolls to the bottom. It
 * starts again from the first page on pull-to-refresh or when the fragment becomes visible.
 * lastItemId is the paging cursor: loadPoints sends it as a lastId query, and its success callback
 * either replaces the list (cursor 0) or appends to it, then moves the cursor to the last loaded
 * item's history id. Every change to the shared items list is followed by an adapter notify. The
 * loading flag allows one request at a time, and callers that reset the cursor mid-request rely on
 * the success callback to notice and reload.
 */
package com.valdevio.zto.banbantaxi.view.enrollment;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appsflyer.AppsFlyerLib;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.model.PointHistory;
import com.valdevio.zto.banbantaxi.util.AppPreferences;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.util.UiComponents;
import com.valdevio.zto.banbantaxi.view.adapter.PointHistoryAdapter;
import com.valdevio.zto.banbantaxi.viewmodel.ListCallback;
import com.valdevio.zto.banbantaxi.viewmodel.PointHistoryLoader;

import java.util.ArrayList;

public class PointHistoryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
    private PointHistoryAdapter adapter;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private ProgressBar progressBar;
    private SwipeRefreshLayout refreshLayout;
    private RelativeLayout noListLayout;
    /**
     * Passed to the adapter in onActivityCreated; every change made to it in onSuccess is followed
     * by an adapter notify call.
     */
    private ArrayList<PointHistory> items = new ArrayList<>();

    /**
     * True while a request is in flight; loadPoints and the scroll listener return early while it
     * is set, and both callbacks clear it.
     */
    private boolean loading = false;
    /**
     * Set only by onRefresh so the centered progress bar stays hidden while the swipe spinner is
     * already showing; cleared when the request finishes.
     */
    private boolean refreshing = false;
    /**
     * Paging cursor: 0 requests the first page, and any other value is sent as lastId to fetch the
     * items after it.
     */
    private long lastItemId;
    /**
     * Elapsed-realtime milliseconds of the last accepted pull-to-refresh, used by onRefresh to
     * drop pulls less than a second apart; 0 means none yet.
     */
    private long lastRefreshTime = 0;

    private TextView noListDetailText;

    private AppUtil eventLogger = new AppUtil();
    private UiComponents loadingIndicator = new UiComponents();

    private OnPointHistoryFragmentListener listener;
    public interface OnPointHistoryFragmentListener {
        void onListLoaded();
    }

    /**
     * Starts one page request using the current cursor; does nothing if a request is already
     * running.
     */
    private void loadPoints() {
        if(loading) return;

        loading = true;
        if(!refreshing)
            loadingIndicator.showFragmentProgress(this, progressBar);

        PointHistoryLoader loader = new PointHistoryLoader();

        String query = "";
        if(lastItemId != 0) {
            // Example: with lastItemId 5230 the query becomes "&lastId=5230"; with 0 it stays
            // empty and the first page is fetched.
            query = "&lastId=" + lastItemId;
        }
        // Captured so the callback can tell which page this response belongs to, since lastItemId
        // may be reset before it returns.
        final long requestedId = lastItemId;
        loader.loadPointHistory(getActivity(), query, new ListCallback() {

            @Override
            public void onSuccess(ArrayList<?> newConnections) {
                // The cursor was reset while this page was loading, so load the first page instead.
                if(requestedId != lastItemId) {
                    // The flag must be cleared first, or the recursive call would stop at its own
                    // guard.
                    loading = false;
                    loadPoints();
                    return;
                }
                // Taken before any clear and used only on the append path as the first inserted
                // index, e.g. 20 existing items plus 10 new ones inserts 10 items at position 20.
                int position = items.size();
                // A first-page response replaces the old list instead of appending to it, so a
                // refresh does not duplicate entries.
                if(requestedId == 0)
                    items.clear();
                items.addAll((ArrayList<PointHistory>)newConnections);
                if(requestedId == 0)
                    adapter.notifyDataSetChanged();
                else
                    //새로 가져온 항목을 반영하여 다시 출력한다.
                    adapter.notifyItemRangeInserted(position, newConnections.size());
                // An empty page leaves the cursor where it was, so the next load asks for the same
                // page again.
                if(items.size() > 0)
                    lastItemId = items.get(items.size() - 1).getHistoryId();

                updateEmptyState();
                // The host is notified only on success; onError does not call it.
                listener.onListLoaded();

                loading = false;
                refreshing = false;
                refreshLayout.setRefreshing(false);
                loadingIndicator.hideFragmentProgress(PointHistoryFragment.this, progressBar);
            }

            @Override
            public void onError(int code, int subCode, String message, String detail) {
                // The cursor and list are left as they were, so a later scroll or refresh retries
                // from the same point.
                updateEmptyState();

                loading = false;
                refreshing = false;
                refreshLayout.setRefreshing(false);
                loadingIndicator.hideFragmentProgress(PointHistoryFragment.this, progressBar);

            }
        });
    }

    private void updateEmptyState() {
        // An empty list, including after a failed first load, hides the list and shows the
        // no-history message instead.
        if(items.size() < 1) {
            recyclerView.setVisibility(View.GONE);
            noListDetailText.setText(Html.fromHtml(String.format(getString(R.string.point_list_use_point_detail_no_list_detail))));
            noListLayout.setVisibility(View.VISIBLE);
        }
        else {
            noListLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void setUpRecyclerView(View root) {
        recyclerView = root.findViewById(R.id.rvUsePointDetail);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.divider_point_recyclerview));
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                if (loading)
                    return;

                if(layoutManager == null) return;
                // Loads the next page once the last item is on screen; the loading check above
                // keeps repeated scroll events from starting duplicate requests.
                if(layoutManager.findLastVisibleItemPosition() == items.size() - 1) {
                    loadPoints();
                }
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && getActivity() != null) {
            eventLogger.logEvent(getActivity(), "POINT_USED");
            AppsFlyerLib.getInstance().trackEvent(getActivity(), "POINT_USED", null);

            // Each time the tab becomes visible the list scrolls to the top and the cursor is
            // reset. If a request is already in flight, loadPoints returns early, and that
            // request's success callback sees the changed cursor and reloads the first page.
            recyclerView.scrollToPosition(0);
            lastItemId = 0;

            loadPoints();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRefresh() {
        // Pulls less than 1000 ms after the last accepted one are ignored, e.g. a pull at 5,600 ms
        // after one at 5,000 ms only stops the spinner.
        if(lastRefreshTime <= 0 || SystemClock.elapsedRealtime() - lastRefreshTime >= 1000) {
            lastRefreshTime = SystemClock.elapsedRealtime();
            refreshing = true;
            lastItemId = 0;
            loadPoints();
        }
        else
            refreshLayout.setRefreshing(false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created here because recyclerView is set up in onCreateView, which runs earlier; the
        // first page is then loaded.
        adapter = new PointHistoryAdapter(getActivity(), items);
        recyclerView.setAdapter(adapter);

        loadPoints();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement the listener; otherwise attaching fails immediately
        // with a RuntimeException.
        if (context instanceof OnPointHistoryFragmentListener) {
            listener = (OnPointHistoryFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnPointHistoryFragmentListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_point_history, container, false);

        progressBar = root.findViewById(R.id.progressBar);
        noListLayout = root.findViewById(R.id.rlUsePointDetailNoListImage);
        noListDetailText = root.findViewById(R.id.tvUsePointDetailNoListDetail);

        refreshLayout = root.findViewById(R.id.srlUsePointDetail);
        refreshLayout.setOnRefreshListener(this);

        AppPreferences.getInstance(getContext()).getUserId();

        setUpRecyclerView(root);

        return root;
    }
}
