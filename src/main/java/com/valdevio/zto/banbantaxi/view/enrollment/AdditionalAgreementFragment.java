package com.valdevio.zto.banbantaxi.view.enrollment;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.appsflyer.AppsFlyerLib;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.api.ApiClient;
import com.valdevio.zto.banbantaxi.api.ApiListener;
import com.valdevio.zto.banbantaxi.util.ApiUrls;
import com.valdevio.zto.banbantaxi.util.AppPreferences;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.util.Logger;
import com.valdevio.zto.banbantaxi.util.UiComponents;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays a message asking the user to agree to the new terms and conditions.
 * 최신 약관에 동의를 요구하는 화면입니다.
 */
public class AdditionalAgreementFragment extends Fragment implements View.OnClickListener {

    /* 클릭체크 */
    private long lastClickTime = 0;

    /* 부가서비스 동의 프래그먼트 리스너 */
    public interface AdditionalAgreementFragmentListener {
        void onAgreementClosed();
        void onAgreementAccepted();
    }

    /* 레이아웃 변수 */
    private Button agreeButton;
    private ProgressBar progressBar;

    /* 어플리케이션 변수 */
    private AdditionalAgreementFragmentListener listener;
    private AppUtil analytics;
    private UiComponents dialogHelper;

    /* 생성자 */
    public AdditionalAgreementFragment() {
        // The fields are built here so the public no-argument constructor leaves both helpers
        // ready. Fragment recreation needs that constructor, so keep it without parameters.
        analytics = new AppUtil();
        dialogHelper = new UiComponents();
    }

    /* 화면 종료 */
    private void dismissListener() {
        // A successful submit ends here. The host is told through onAgreementAccepted, and nothing
        // happens if onAttach never set a listener.
        if (listener != null) listener.onAgreementAccepted();
    }

    /* 동의 여부 전송 */
    private void submitAgreement() {

        // 전송
        dialogHelper.showProgress(getActivity(), progressBar);

        // The progress bar shown above must be hidden on every exit, so both request callbacks and
        // the JSONException branch call hideFragmentProgress.
        try {

            // Json 객체 생성
            JSONObject body = new JSONObject();
            // The request body is {"aa":true}. This screen never sends any other value.
            body.put("aa", true);

            // 리퀘스트
            String url = String.format(ApiUrls.USER_AGREEMENT_URL, AppPreferences.getInstance(getActivity()).getUserId());
            // The user id from AppPreferences is formatted into USER_AGREEMENT_URL. 50004 is
            // passed here and to showUnknownErrorAlert below, so every failure of this request
            // carries the same code.
            ApiClient.getInstance().put(url, 50004, body.toString(), new ApiListener() {
                @Override
                public void onError(int mainError, int subError, String title, String body) {
                    String tag = "AdditionalAgreementFragment";
                    String funcName = "putAgreement";
                    Logger.logWithPosition(tag, funcName, mainError, subError, title, body);
                    dialogHelper.hideFragmentProgress(AdditionalAgreementFragment.this, progressBar);
                    // On failure the listener is not called, so the screen stays open and the user
                    // can tap agree again once the 1000 ms click guard has passed.
                    dialogHelper.showNoActionErrorAlert(getActivity(), title, body);
                }
                @Override
                public void onSuccess(String response) {
                    dialogHelper.hideFragmentProgress(AdditionalAgreementFragment.this, progressBar);
                    dismissListener();
                }
            }, getActivity());

        } catch (JSONException e) {

            // 에러 로그
            String tag = "AdditionalAgreementFragment";
            String funcName = "putAgreement";
            Logger.logException(tag, funcName, e);

            // 에러 창 표시
            dialogHelper.hideFragmentProgress(AdditionalAgreementFragment.this, progressBar);
            dialogHelper.showUnknownErrorAlert(getActivity(), 50004);

        }
    }

    /** 이용약관 경고 프래그먼트 인스턴스 생성 **/
    public static AdditionalAgreementFragment newInstance() {
        return new AdditionalAgreementFragment();
    }

    // 백버튼 눌림
    public void handleBackPressed() {
        String tag = "AdditionalAgreementFragment";
        String funcName = "onBackPressed";
        Logger.logDebugMessage(tag, funcName);
        // This needs onAttach to have run, because listener is used here without the null check
        // that dismissListener has. Back reports onAgreementClosed, which is a different callback
        // from the one sent after a successful submit.
        listener.onAgreementClosed();
    }

    // 1. 프래그먼트 액티비티 생성
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // 원본 콜
        String tag = "AdditionalAgreementFragment";
        String funcName = "onActivityCreated";
        Logger.logDebugMessage(tag, funcName);
        super.onActivityCreated(savedInstanceState);

        // 퍼스트 런치
        analytics.logEvent(getActivity(), "AGREE_TO_POLICY");
        // The same event name goes to AppUtil and AppsFlyer, and every analytics pair on this
        // screen follows that rule.
        AppsFlyerLib.getInstance().trackEvent(getActivity(), "AGREE_TO_POLICY", null);
    }

    // 2. 리스너 등록
    @Override
    public void onAttach(Context context) {

        // 원본 콜
        super.onAttach(context);
        String tag = "AdditionalAgreementFragment";
        String funcName = "onAttach";
        Logger.logDebugMessage(tag, funcName);

        // 리스너 등록
        if (context instanceof AdditionalAgreementFragmentListener) {
            // The host must implement AdditionalAgreementFragmentListener. Any other host fails
            // here with a RuntimeException, so later callbacks need no type check.
            listener = (AdditionalAgreementFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnAdditionalAgreementFragmentListener");
        }
    }

    // 클릭 처리
    @Override
    public void onClick(View v) {

        // 더블클릭 방지
        if (lastClickTime > 0 && (SystemClock.elapsedRealtime() - lastClickTime) < 1000) return;
        // Clicks within 1000 ms of the last accepted one are dropped, and a lastClickTime of 0
        // lets the first click through. elapsedRealtime is monotonic, so wall-clock changes can't
        // block or release clicks.
        lastClickTime = SystemClock.elapsedRealtime();

        // 클릭처리
        switch (v.getId()) {
            // Only the agree button acts. Any other view routed here just resets the click timer.
            case R.id.btnAAAgree:
                analytics.logEvent(getActivity(), "AGREE_TO_POLICY_AGREE");
                AppsFlyerLib.getInstance().trackEvent(getActivity(), "AGREE_TO_POLICY_AGREE", null);
                submitAgreement();
                break;
        }
    }

    // 3. 프래그먼트 생성
    @Override
    public void onCreate(Bundle savedInstanceState) {
        String tag = "AdditionalAgreementFragment";
        String funcName = "onCreate";
        Logger.logDebugMessage(tag, funcName);
        super.onCreate(savedInstanceState);
    }

    // 4. 프래그먼트 뷰 생성
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // 생성 로그
        String tag = "AdditionalAgreementFragment";
        String funcName = "onCreateView";
        Logger.logDebugMessage(tag, funcName);

        // 프래그먼트 생성
        View fragmentView = inflater.inflate(R.layout.fragment_addtional_agreement, container, false);

        // 레이아웃 변수
        agreeButton = fragmentView.findViewById(R.id.btnAAAgree);
        agreeButton.setOnClickListener(this);
        progressBar = fragmentView.findViewById(R.id.progressBar);

        // 프래그먼트
        return fragmentView;
    }
}
