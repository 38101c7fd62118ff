/*
 * Shows the customer's ride history as a paged RecyclerView list. Pages come from
 * UsageHistoryRepository and are appended to historyItems, and the adapter renders that same list.
 * onResume resets pageIndex and the list and calls loadHistory, so the history is fetched again
 * each time the screen returns to the foreground. Scrolling to the last row fetches the next page,
 * and the loading flag keeps two fetches from overlapping. Row buttons open the detail screen,
 * open the evaluation screen, or confirm and then delete the record on the server before dropping
 * it from the list.
 */
package com.valdevio.zto.banbantaxi.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appsflyer.AppsFlyerLib;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.model.Reservation;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.util.CustomDialog;
import com.valdevio.zto.banbantaxi.util.Logger;
import com.valdevio.zto.banbantaxi.util.UiComponents;
import com.valdevio.zto.banbantaxi.view.adapter.UsageHistoryAdapter;
import com.valdevio.zto.banbantaxi.viewmodel.ListCallback;
import com.valdevio.zto.banbantaxi.viewmodel.ResultCallback;
import com.valdevio.zto.banbantaxi.viewmodel.UsageHistoryRepository;

import java.util.ArrayList;

public class UsageHistoryActivity extends AppCompatActivity
{
    // 이용내역 리스트 아답터
    private UsageHistoryAdapter adapter;
    // 이용내역 리스트
    private ArrayList<Reservation> historyItems = new ArrayList<>();
    // 이용내역 리스트 레이아웃
    private RecyclerView recyclerView;
    // 이용내역 리스트 레이아웃 매니저
    private RecyclerView.LayoutManager layoutManager;
    // 프로그레스 바
    private ProgressBar progressBar;
    // 현재 이용내역 목록 페이지
    private int pageIndex = 0;
    // 이용내역 가져오는 중인지 여부
    private boolean loading = false;

    // UI 처리 함수 모음 클래스 변수
    private UiComponents uiHelper = new UiComponents();
    // 애널리틱스 연동 클래스 변수
    private AppUtil analytics = new AppUtil();

    /**
     * Deletes one record on the server and removes it from historyItems only in the success
     * callback, so a failed call leaves the list as it was. The callback's error title and message
     * are shown in an alert.
     */
    private void deleteHistory(final Reservation history)
    {
        uiHelper.showProgress(this, progressBar);

        new UsageHistoryRepository().deleteUsageRecords(this, history, new ResultCallback()
        {
            @Override
            public void onSuccess()
            {
                loading = false;
                uiHelper.hideProgress(UsageHistoryActivity.this, progressBar);

                // Removes by the Reservation object rather than by the tapped position, so the row
                // that goes is the one that was confirmed.
                historyItems.remove(history);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(int errorCode, int serverCode, String title, String msg)
            {
                loading = false;
                uiHelper.hideProgress(UsageHistoryActivity.this, progressBar);
                uiHelper.showNoActionErrorAlert(UsageHistoryActivity.this, title, msg);
            }
        });
    }

    // 커스터머 사용기록을 읽는 함수
    private void loadHistory()
    {
        // Set before the request so onScrolled cannot start a second fetch for the same page. Both
        // callbacks clear it, so a failed request does not block later scrolling.
        loading = true;
        uiHelper.showProgress(this, progressBar);

        new UsageHistoryRepository().loadUsageRecords(this, pageIndex, new ListCallback()
        {
            @Override
            public void onSuccess(ArrayList items)
            {
                // Only a non-empty page advances pageIndex. For example, after page 0 returns rows
                // the next fetch asks for page 1, while a null or empty reply leaves the index
                // unchanged and a later scroll asks for the same page again.
                if(items != null && items.size() > 0)
                {
                    pageIndex += 1;
                    historyItems.addAll(items);
                    adapter.notifyDataSetChanged();
                }

                loading = false;
                uiHelper.hideProgress(UsageHistoryActivity.this, progressBar);
            }

            @Override
            public void onError(int errorCode, int serverCode, String title, String msg)
            {
                loading = false;
                uiHelper.hideProgress(UsageHistoryActivity.this, progressBar);
                uiHelper.showNoActionErrorAlert(UsageHistoryActivity.this, title, msg);
            }
        });
    }

    // 리스트뷰에 아답터 연결
    private void setupRecyclerView()
    {
        recyclerView = findViewById(R.id.rvUsageHistory);
        // The list's own size does not change with its content, so RecyclerView can skip
        // re-measuring it when rows change.
        recyclerView.setHasFixedSize(true);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        // RecyclerView 의 dividerDrawable 지정.
        dividerItemDecoration.setDrawable(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.divider_recyclerview));
        recyclerView.addItemDecoration(dividerItemDecoration);

        // onScrolled casts the layout manager to LinearLayoutManager, so replacing this with
        // another manager type would break paging.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter shares the historyItems instance that loadHistory, deleteHistory and the
        // click handlers change, so each change must be followed by notifyDataSetChanged.
        adapter = new UsageHistoryAdapter(this, historyItems);
        adapter.setListener(new UsageHistoryAdapter.UsageHistoryListener()
        {
            @Override
            public void onDetailClick(int position, View v)
            {
                Intent intent = new Intent();
                intent.setClass(UsageHistoryActivity.this, UsageHistoryDetailActivity.class);
                // The record travels as a Parcelable under "usageHistoryObject", the key
                // UsageHistoryDetailActivity reads back with getParcelableExtra.
                intent.putExtra("usageHistoryObject", (Parcelable) historyItems.get(position));
                startActivity(intent);
            }

            @Override
            public void onEvaluationClick(int position, View v)
            {
                Intent intent = new Intent();
                intent.setClass(UsageHistoryActivity.this, EvaluationActivity.class);
                // The call history id is read before the list is cleared below, because
                // get(position) on the cleared list would throw.
                intent.putExtra("evaluationCallHistoryId", historyItems.get(position).getCallHistoryId());

                // Empties the list before leaving, and onResume then refetches from page 0 when
                // the user comes back from the evaluation screen.
                pageIndex = 0;
                historyItems.clear();
                adapter.notifyDataSetChanged();

                startActivity(intent);
            }

            @Override
            public void onDeleteClick(int position, View v)
            {
                confirmDelete(position);
            }
        });
        recyclerView.setAdapter(adapter);

        // 리스트뷰 스크롤링 리스너 연결
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                // A new page is requested only if no fetch is running, the last row is visible,
                // and the list holds at least 20 rows. For example, if the first page brings 15
                // rows, scrolling never asks for page 1.
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();

                // 목록 끝에 닿았고 한 페이지 이상 받았으면 다음 페이지를 읽는다
                if(!loading && lm != null && lm.findLastVisibleItemPosition() == historyItems.size()-1 && historyItems.size() >= 20)
                    loadHistory();
            }
        });
    }

    private void confirmDelete(final int position)
    {
        if(isFinishing())
            // If already finishing this screen exit immediately.
            return;

        // The neutral button confirms the deletion. The positive button carries the cancel label
        // and has a null listener, so it only dismisses the dialog.
        CustomDialog.Builder builder = new CustomDialog.Builder(this, R.style.KNTDialogStyle);

        builder.setTitle(R.string.usage_history_delete_alert_title);

        builder.setNeutralButton(R.string.usage_history_delete_alert_btn_label_confirm, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // The position may no longer match the list if it was cleared or reloaded while
                // the dialog was open. The resulting exception is logged and reported as an
                // unknown error with code 90003.
                try
                {
                    deleteHistory(historyItems.get(position));
                }
                catch (Exception e)
                {
                    Logger.logException("UsageHistoryActivity", "setRecyclerContentView", e);
                    uiHelper.showUnknownErrorAlert(UsageHistoryActivity.this, 90003);
                }
            }
        });
        builder.setPositiveButton(R.string.usage_history_delete_alert_btn_label_cancel, null);
        builder.create().show();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        // The slide animation is applied after super.onBackPressed has started finishing the
        // activity.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_usage_history);

        // Setup custom action bar and show it.
        uiHelper.setCustomActionBarRes(this, getLayoutInflater(), getSupportActionBar(), R.string.usage_history_title, true);

        progressBar = findViewById(R.id.progressBar);

        // This must run in onCreate because onResume calls adapter.notifyDataSetChanged and
        // loadHistory, and both need the adapter to exist.
        setupRecyclerView();

        analytics.logEvent(this, "RIDE_HISTORY");
        AppsFlyerLib.getInstance().trackEvent(this, "RIDE_HISTORY", null);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Each return to the screen starts over from page 0 with an empty list, so evaluations or
        // deletions made elsewhere show up.
        pageIndex = 0;
        historyItems.clear();
        adapter.notifyDataSetChanged();
        loadHistory();
    }
}
