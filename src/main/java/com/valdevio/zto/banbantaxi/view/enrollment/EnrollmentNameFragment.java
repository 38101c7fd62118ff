package com.valdevio.zto.banbantaxi.view.enrollment;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.appsflyer.AppsFlyerLib;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.util.Logger;

/**
 * 회원가입 정보 입력부.
 *
 * 이름 수신 -> 핸드폰번호 수신 -> 동의 및 최종확인 으로 나눠서 정보를 수신받습니다.
 * 그 중 하나를 수신받습니다.
 */
public class EnrollmentNameFragment extends Fragment implements View.OnClickListener {

    /**
     * 리스너 등록
     * 이름을 입력 받았을 때 전송됩니다.
     */
    public interface EnrollmentNameListener {
        void onNameEntered(String name);
    }
    /**
     * This is cleared in onDetach, and EnrollmentFragment sets it again each time this step is shown.
     */
    public EnrollmentNameListener listener;

    /* 마지막 클릭 이벤트 */
    private long lastClickTime = 0;

    /* 저장된 이름 */
    public String savedName;

    /* 어플리케이션 변수 */
    private AppUtil analytics = new AppUtil();

    /* 레이아웃 변수 */
    private EditText nameInput;
    private Button nextButton;

    /* 이벤트 수신부 - 텍스트 입력 감지시 */
    private TextWatcher nameWatcher = new TextWatcher() {

        /* 이곳에선 사용 않함 */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        /* 텍스트 추가 감지, 하단 버튼 활성, 비활성 시키기 위해서 임 */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // 로그
            String tag = "EnrollmentNameFragment";
            String funcName = "onTextChanged";
            Logger.logDebugMessage(tag, funcName + ": " + s);

            // 하단 버튼 처리
            if (s.length() > 1) {
                // The button follows the raw length of at least 2 characters, while submitName
                // checks the trimmed length. So " a" enables the button, but submitting it sends
                // nothing.
                nextButton.setEnabled(true);
            } else {
                nextButton.setEnabled(false);
            }
        }

        /* 텍스트 변화 감지, 이곳에선 사용 않함 */
        @Override
        public void afterTextChanged(Editable s) {}
    };

    // 다음 화면으로 넘어가기 전에 동작합니다.
    private void submitName() {

        // 이름 가져오기
        String name = nameInput.getText().toString().trim();

        // 이름이 유효한지 검사합니다.
        if (name != null && name.length() >= 2) {

            // 부모에 센딩
            if (listener != null) listener.onNameEntered(name);
        }
    }

    /** 이름 입력 프래그먼트 인스턴스 생성 **/
    public static EnrollmentNameFragment newInstance() {
        return new EnrollmentNameFragment();
    }

    // 1. 프래그먼트 액티비티 생성
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // 원본 콜
        super.onActivityCreated(savedInstanceState);
        String tag = "EnrollmentNameFragment";
        String funcName = "onActivityCreated";
        Logger.logDebugMessage(tag, funcName);

        // 이전에 저장된 이름 불러와서 표시
        if (savedName != null && savedName.length() > 0) {
            // Only a non-empty savedName is restored. The cursor goes to the end so typing
            // continues after the restored text.
            nameInput.setText(savedName);
            nameInput.setSelection(nameInput.getText().length());
        }
    }

    // 클릭 리스너
    @Override
    public void onClick(View v) {

        // 더블클릭 방지
        if (lastClickTime > 0 && (SystemClock.elapsedRealtime() - lastClickTime) < 1000) return;
        // Clicks within 1000 ms of the last accepted one are dropped, and a lastClickTime of 0
        // lets the first click through.
        lastClickTime = SystemClock.elapsedRealtime();

        // 동작수행
        analytics.logEvent(getActivity(), "ENTER_NAME_NEXT");
        AppsFlyerLib.getInstance().trackEvent(getActivity(), "ENTER_NAME_NEXT", null);

        // Both this button and the keyboard DONE action end in submitName. Only the button path
        // logs ENTER_NAME_NEXT and is held back by the click guard.
        submitName();
    }

    // 3. 프래그먼트 생성
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // 원본 콜
        super.onCreate(savedInstanceState);
        String tag = "EnrollmentNameFragment";
        String funcName = "onCreated";
        Logger.logDebugMessage(tag, funcName);
    }

    // 4. 프래그먼트 뷰 생성
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // 생성 로그
        String tag = "EnrollmentNameFragment";
        String funcName = "onCreateView";
        Logger.logDebugMessage(tag, funcName);

        // 프래그먼트 생성
        View fragmentView = inflater.inflate(R.layout.fragment_enrollment_name, container, false);

        // 이름 입력 창
        nameInput = fragmentView.findViewById(R.id.etEnrollmentName);

        // 이름 입력 창 지연 포커싱 - 키보드 표시 위함임
        nameInput.post(new Runnable() {
            @Override
            public void run() {
                // A posted runnable runs after the view is attached, so focus and the soft
                // keyboard act on a view that is on screen.
                nameInput.setFocusableInTouchMode(true);
                nameInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(nameInput, 0);
            }
        });

        // 키보드 입력 결과 받기
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // 완료 버튼일 경우
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitName();
                    // Returning true consumes DONE so the keyboard's default action doesn't also
                    // run. Other actions fall through.
                    return true;
                }

                // 그렇지 않으면 false
                return false;
            }
        });

        // 입력 이벤트 수신
        nameInput.addTextChangedListener(nameWatcher);

        // 하단 버튼
        nextButton = fragmentView.findViewById(R.id.btnEnrollmentNameNext);
        nextButton.setOnClickListener(this);

        // 퍼스트 런치
        analytics.logEvent(getActivity(), "ENTER_NAME");
        // ENTER_NAME is logged on every onCreateView call, not once per enrollment.
        AppsFlyerLib.getInstance().trackEvent(getActivity(), "ENTER_NAME", null);

        // 뷰 생성 완료
        return fragmentView;
    }

    // 6. 프래그먼트 어태치 종료
    @Override
    public void onDetach() {

        // 원본 콜
        String tag = "EnrollmentNameFragment";
        String funcName = "onDetach";
        Logger.logDebugMessage(tag, funcName);
        super.onDetach();

        // 리스너 삭제
        listener = null;
    }
}
