/*
 * Shows a summary of nearby waiting calls in a list with a count header. The coordinates come from
 * the arguments. The lifecycle order matters: onCreateView reads the arguments, sizes the action
 * bar and a guideline around the status bar, and creates the RecyclerView. onActivityCreated then
 * gets NearbyViewModel and attaches an adapter backed by it. Each onResume reloads the calls
 * through the view model, updates the header count, downloads the images into the view model and
 * refreshes the adapter. Tapping a banner opens a web view activity, the info button opens a web
 * dialog, and both back paths notify BackListener before dismissing.
 */
package com.valdevio.zto.banbantaxi.view.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appsflyer.AppsFlyerLib;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.util.CustomDialog;
import com.valdevio.zto.banbantaxi.util.Logger;
import com.valdevio.zto.banbantaxi.view.WebViewActivity;
import com.valdevio.zto.banbantaxi.view.adapter.WaitingQueuePreviewAdapter;
import com.valdevio.zto.banbantaxi.viewmodel.ListCallback;
import com.valdevio.zto.banbantaxi.viewmodel.NearbyViewModel;
import com.valdevio.zto.banbantaxi.viewmodel.ResultCallback;

import java.util.ArrayList;

/**
 * 대기열 요약 정보 화면
 *
 */
public class WaitingQueuePreviewDialog extends DialogFragment implements View.OnClickListener{

    /** 뒤로 리스너 */
    public interface BackListener{
        void onBack();
    }

    /** 백 리스너 */
    private BackListener backListener;
    /**
     * dismiss clears this listener, so it must be set again before the dialog is shown a second
     * time.
     */
    public void setBackListener(BackListener listener) { backListener = listener; }

    /** 현재 위도값 */
    private double latitude;
    /** 현재 경도값 */
    private double longitude;
    /** 헤더 뷰 */
    private TextView headerView;
    /** 리사이클러 뷰 */
    private RecyclerView recyclerView;
    /** 리사이클러 뷰 레이아웃 메니저 */
    private RecyclerView.LayoutManager layoutManager;
    /** 리사이클러 뷰 어뎁터 */
    private WaitingQueuePreviewAdapter adapter;

    /** 뷰 모델 */
    private NearbyViewModel viewModel;
    /** 유틸 */
    private AppUtil helper = new AppUtil();

    /** 이중 클릭 검출을 위한 마지막 클릭 시간 */
    private long lastClickTime = 0;

    /**
     * Instantiates a new Waiting queue preview dialog fragment.
     */
    public WaitingQueuePreviewDialog() {

    }


    /**
     * 대기열 요약 정보를 가져오는 메소드
     * @param _longitude
     * @param _latitude
     */
    private void loadWaitingInfo(final double _longitude, final double _latitude) {

        // The view model takes latitude first.
        viewModel.loadNearbyCalls(_latitude, _longitude, getActivity(), new ResultCallback() {

            // The header shows the size of the nearby call list. The image download starts only
            // after the list has loaded.
            @Override
            public void onSuccess() {
                //view에 갯수를 보여준다.
                headerView.setText(
                        String.format(getContext().getString(R.string.waiting_queue_preview_list_header),
                                viewModel.getNearbyCalls().size())
                );

                //해당 리스트의 이미지들을 다운받아 adapter를 업데이트한다.
                new AppUtil().downloadImages(getContext(),viewModel.getImageUrls(), new ListCallback() {
                    @Override
                    public void onSuccess(ArrayList<?> _items) {

                        // Copies the downloaded items into a raw list, because setBitmaps is given
                        // an untyped ArrayList.
                        ArrayList res = new ArrayList<>();
                        res.addAll(_items);

                        // The bitmaps are stored in the view model before the refresh, because the
                        // adapter reads from that same view model.
                        viewModel.setBitmaps(res);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(int httpCode, int resultCode, String resultTitle, String resultMessage) {
                        // The list is refreshed even when the image download fails, so its rows
                        // still appear.
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onError(int httpCode, int resultCode, String resultTitle, String resultMessage) {
                // On failure the header and the list keep what they showed before.
                Logger.logWithPosition("WaitingQueuePreviewDlgFragment", "getWaitingInfo",httpCode, resultCode, resultTitle, resultMessage );
            }
        });
    }

    /**
     * 웹뷰 화면을 띄우는 메소드
     * @param webTitle 탭 타이틀
     * @param webUrl 탭 URL
     */
    private void openWebView(String webTitle, String webUrl){
        Intent i = new Intent();

        // An explicit intent to WebViewActivity carries the title and URL under the keys
        // "webviewTitle" and "webviewUrl".
        i.setClass(getActivity(),WebViewActivity.class);
        i.putExtra("webviewTitle",webTitle);
        i.putExtra("webviewUrl",webUrl);

        startActivity(i);
        // Must run right after startActivity to replace the default transition with a slide in
        // from the right and a fade out.
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out);
    }

    /**
     * 리사이클러뷰를 세팅하는 함수
     *
     * @param view 리사이클러뷰의 부모 뷰를 받아온다.
     */
    private void setupRecyclerView(View view){
        recyclerView = view.findViewById(R.id.rvWaitingQueuePreviewInfoWaitList);

        // LinearLayoutManager lays rows out vertically by default. The adapter is attached later,
        // in onActivityCreated.
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * 정보 화면을 띄우는 메소드
     * @param url url
     */
    private void showInfoDialog(String url){

        // Stops here when getActivity() returns null, before any of the getActivity() calls below.
        if(getActivity() == null){
            return;
        }

        // Shows nothing while the activity is finishing.
        if (!getActivity().isFinishing()) {

            //애널리틱스 이벤트
            helper.logEvent(getActivity(),"MATCHING_SEARCH_INFO");
            AppsFlyerLib.getInstance().trackEvent(getActivity(), "MATCHING_SEARCH_INFO", null);

            CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(), R.style.KNTDialogStyle);

            int wideInt = getResources().getInteger(R.integer.webview_dialog_height_medium);
            // The integer resource is a dp value, converted before being passed to setWebView.
            int wide = new AppUtil().dpToPixels(getContext(), wideInt);

            // Passes the URL and the converted pixel value to the builder's web view.
            builder.setWebView(url, wide, true);
            CustomDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every onResume call, using the coordinates read in onCreateView. Without arguments, both are
        // 0.0.
        loadWaitingInfo(longitude,latitude);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clears the listener after dismissing, so later back paths do not call onBack.
        backListener = null;
    }

    /**
     *  Activity의 Back 이벤트 핸들러
     */
    public void handleBackPressed(){

        // Analytics 이벤트
        helper.logEvent(getActivity(),"MATCHING_SEARCH_AOSBACK");
        AppsFlyerLib.getInstance().trackEvent(getActivity(), "MATCHING_SEARCH_AOSBACK", null);

        //이전 화면으로 돌아간다.
        if (backListener != null) {
            backListener.onBack();
        }
        dismiss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.logDebugMessage("WaitingQueuePreviewDlgFragment","onActivityCreated");

        // The view model is scoped to this fragment, so the adapter and the banner callback share
        // the same instance.
        viewModel = new ViewModelProvider(this).get(NearbyViewModel.class);

        //리스트 어뎁터 초기화
        adapter = new WaitingQueuePreviewAdapter(getContext(), viewModel);
        adapter.setListener(new WaitingQueuePreviewAdapter.WaitingQueuePreviewListener() {
            @Override
            public void onBannerClick(int position) {
                // The position indexes both the titles list and the link URL list, so each needs
                // more entries than the position.
                openWebView(
                        viewModel.getTitles().get(position),
                        viewModel.getLinkUrls().get(position));
            }
        });

        // recyclerView is assigned by setupRecyclerView in onCreateView, which must already have run when
        // this line executes.
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        // This is the same 1000 ms debounce as elsewhere. For example, with a click accepted at
        // 2000 ms, a click at 2900 ms is dropped and a click at 3100 ms is accepted.
        if (lastClickTime > 0 && SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        switch (v.getId()){
            //뒤로 버튼
            case R.id.btnWaitingQueuePreviewBack:

                // Analytics 이벤트
                helper.logEvent(getActivity(),"MATCHING_SEARCH_BACK");
                AppsFlyerLib.getInstance().trackEvent(getActivity(), "MATCHING_SEARCH_BACK", null);

                if (backListener != null) {
                    backListener.onBack();
                }
                dismiss();
                break;
            //정보 버튼
            case R.id.btnWaitingQueuePreviewInfoTitle:
                // Logs the info URL from the view model, then opens it in a dialog.
                Logger.logDebugMessage("WaitingQueuePreviewDlgFragment","URL: " + viewModel.getInfoUrl());

                showInfoDialog(viewModel.getInfoUrl());
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logDebugMessage("WaitingQueuePreviewDlgFragment","onCreateView");

        View view;

        // The arguments are read on every view creation, so a recreated view reads the same
        // coordinates again.
        if(getArguments() != null){
            longitude = getArguments().getDouble("currentLongitude");
            latitude = getArguments().getDouble("currentLatitude");
        }

        view = inflater.inflate(R.layout.fragment_waiting_queue_preview, container, false);

        int height = 0;

        // 상단 StatusBar 높이만큼 Marign을 하향 조정
        int statusBarHeight = 0;
        // Looks up the platform dimen "status_bar_height" by name. When it is not found,
        // statusBarHeight stays 0 and only the dp sizes below apply.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        ConstraintLayout.LayoutParams cap1Params =  (ConstraintLayout.LayoutParams) view.findViewById(R.id.vWaitingQueuePreviewActionBar).getLayoutParams();
        // The action bar height is 50 dp in pixels plus the status bar. For example, at density 3
        // with a 72 px status bar, 150 + 72 gives 222 px.
        height = new AppUtil().dpToPixels(getActivity(), 50);
        height += statusBarHeight;

        cap1Params.height = height;
        view.findViewById(R.id.vWaitingQueuePreviewActionBar).setLayoutParams(cap1Params);

        // 안내 영역 위치 조정
        ConstraintLayout.LayoutParams cap3Params =  (ConstraintLayout.LayoutParams) view.findViewById(R.id.glWaitingQueuePreviewInfoMyInfoGuidLine).getLayoutParams();
        // The guideline begins 182 dp below the status bar. For example, at density 2 with a 48 px
        // bar, 48 + 364 gives 412 px.
        height = statusBarHeight;
        height += new AppUtil().dpToPixels(getActivity(), 182);
        cap3Params.guideBegin = height;
        view.findViewById(R.id.glWaitingQueuePreviewInfoMyInfoGuidLine).setLayoutParams(cap3Params);

        headerView = view.findViewById(R.id.tvWaitingQueuePreviewHeader);

        //클릭 리스너 설정
        view.findViewById(R.id.btnWaitingQueuePreviewInfoTitle).setOnClickListener(this);
        view.findViewById(R.id.btnWaitingQueuePreviewBack).setOnClickListener(this);

        setupRecyclerView(view);

        //트래킹
        helper.logEvent(getActivity(),"MATCHING_SEARCH");
        // The MATCHING_SEARCH event is sent on every view creation.
        AppsFlyerLib.getInstance().trackEvent(getActivity(), "MATCHING_SEARCH", null);

        return view;
    }

}
