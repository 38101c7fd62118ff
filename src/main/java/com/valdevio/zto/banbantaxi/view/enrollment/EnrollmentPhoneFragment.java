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
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.appsflyer.AppsFlyerLib;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.util.Logger;
import com.valdevio.zto.banbantaxi.util.PhoneNumberStore;
import com.valdevio.zto.banbantaxi.util.UiComponents;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 회원가입 정보 입력부.
 *
 * 이름 수신 -> 핸드폰번호 수신 -> 동의 및 최종확인 으로 나눠서 정보를 수신받습니다.
 * 그 중 하나를 수신받습니다.
 */
public class EnrollmentPhoneFragment extends Fragment implements View.OnClickListener {

    /**
     * 리스너 등록
     * 핸드폰 번호를 입력 받았을 때 전송됩니다.
     */
    public interface EnrollmentPhoneListener {
        void onPhoneEntered(String phone);
    }
    /**
     * This is cleared in onDetach, and EnrollmentFragment sets it again each time this step is shown.
     */
    public EnrollmentPhoneListener listener;

    /* 마지막 클릭 이벤트 */
    private long lastClickTime = 0;

    /* 저장된 핸드폰 번호 */
    public String savedPhone;

    /* 어플리케이션 변수 */
    private AppUtil analytics = new AppUtil();
    private UiComponents keyboardHelper = new UiComponents();

    /* 현재 지우기 상태 여부 */
    private boolean isDeleting = false;

    /* 레이아웃 변수 */
    private TextView descriptionText;
    private EditText phoneInput;
    private Button nextButton;

    /* 이벤트 수신부 - 텍스트 입력 감지시 */
    private TextWatcher phoneWatcher = new TextWatcher() {

        /* 텍스트 지우기 감지, 지우기 모드 설정 */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // A change that leaves fewer characters than it replaces counts as a deletion, and
            // onTextChanged then skips hyphen insertion. Without this, backspacing "010-1" to
            // "010-" would hit the length-4 rule and produce "010--".
            isDeleting = after < count;
        }

        /* 텍스트 추가 감지, 하단 버튼 활성, 비활성 시키기 위해서 임 */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // 로그
            String tag = "EnrollmentNameFragment";
            String funcName = "onTextChanged";
            // The 13-character rule calls setText with a string of the same length, so the
            // re-entrant call has before == count and returns below. Without that return it would
            // reformat forever.
            Logger.logDebugMessage(tag, funcName + ": " + s);

            // 변동 없는 변화 정지
            if (before == count) return;

            // 텍스트를 받아옵니다.
            String text = s.toString();

            // 12글자 이상 입력 됬다면 다음 버튼을 활성화 합니다.
            if (text.length() >= 12) {
                // With automatic hyphens, 12 characters is "010-123-4567", which is ten digits. 13
                // characters is "010-1234-5678", which is eleven digits.
                nextButton.setEnabled(true);

            // 그렇지 않다면 다음 버튼을 비활성화 합니다.
            } else {
                nextButton.setEnabled(false);
            }

            // 입력이 비었다면 텍스트를 처음 상태로 변경합니다.
            if (text.length() < 1) {
                // Emptying the field also clears the red invalid message set by submitPhone.
                descriptionText.setTextColor(getResources().getColor(R.color.gray9b));
                descriptionText.setText(R.string.enrollment_phone_desc);
            }

            // 지우기 중인 상태가 아니면 하이픈을 추가합니다.
            if (!isDeleting) {

                // 010일 때 -를 붙입니다
                if (text.length() == 4) {
                    // Typing the fourth digit turns "0101" into "010-1". The re-entrant call sees
                    // length 5, so no rule fires again.
                    StringBuilder number = new StringBuilder(text);
                    number.insert(3, "-");
                    phoneInput.setText(number.toString());

                // 01012345 일 때 -를 붙입니다
                } else if (text.length() == 8) {
                    StringBuilder number = new StringBuilder(text);
                    // "010-1234" becomes "010-123-4", the 3-3-4 layout for ten digits.
                    number.insert(7, "-");
                    phoneInput.setText(number.toString());

                // 01012345678 일 때 -를 붙입니다
                } else if (text.length() == 13) {

                    // - 를 제거합니다.
                    String textWithoutDash = text.replaceAll("-", "");

                    // 새 문자열 타입 제작 후 - 를 붙입니다.
                    StringBuilder number = new StringBuilder(textWithoutDash);
                    // When an eleventh digit arrives, "010-123-45678" is rebuilt from bare digits
                    // as "010-1234-5678", the 3-4-4 layout.
                    number.insert(3, "-");
                    number.insert(8, "-");
                    phoneInput.setText(number.toString());

                }

                // 커서를 맨 끝으로 이동시킵니다.
                phoneInput.setSelection(phoneInput.length());
            }
        }

        /* 텍스트 변화 감지, 이곳에선 사용 않함 */
        @Override
        public void afterTextChanged(Editable s) {}
    };

    // 다음 화면으로 넘어가기 전에 동작합니다.
    private void submitPhone() {

        // 키보드를 숨기고 전화번호 가져오기
        keyboardHelper.hideKeyboard(getActivity());
        // Hyphens and surrounding spaces are dropped before validation. The keyboard is hidden
        // whether or not the number passes.
        String phone = phoneInput.getText().toString().replace("-", "").trim();

        // 전화번호 유효성 검사
        // 010 또는 011 또는 016 ~ 019 + 3개 또는 4개 숫자 + 3개 또는 4개 숫자 인지 검사
        Pattern phoneRegex = Pattern.compile("^01(?:0|1|[6-9])(?:\\d{3}|\\d{4})(?:\\d{3}|\\d{4})$");
        // The pattern accepts 01, then 0, 1 or 6 to 9, then two groups of 3 or 4 digits, which is
        // 9 to 11 digits in all. "01012345678" passes, and "02012345678" fails on the prefix.
        Matcher matcher = phoneRegex.matcher(phone);

        // 형식이 올바르다면 그냥 넘어갑니다.
        if (matcher.matches()) {

            descriptionText.setTextColor(getResources().getColor(R.color.gray9b));
            descriptionText.setText(R.string.enrollment_phone_desc);

            // 부모에 센딩
            if (listener != null) {
                // Only the bare digits are sent, so enrollmentViewModel holds the number without
                // hyphens.
                listener.onPhoneEntered(phone);
            }

        } else {
            descriptionText.setTextColor(getResources().getColor(R.color.redF2));
            // An invalid number keeps the user on this step. The message stays red until the field
            // is emptied or a valid number is submitted.
            descriptionText.setText(R.string.enrollment_phone_invalid);
        }
    }

    /** 핸드폰 번호 입력 프래그먼트 인스턴스 생성 **/
    public static EnrollmentPhoneFragment newInstance() {
        return new EnrollmentPhoneFragment();
    }

    // 1. 프래그먼트 액티비티 생성
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // 원본 콜
        super.onActivityCreated(savedInstanceState);
        String tag = "EnrollmentNameFragment";
        String funcName = "onActivityCreated";
        Logger.logDebugMessage(tag, funcName);

        // 이전에 저장된 핸드폰번호 불러와서 표시
        String phoneNumber = "";
        if (savedPhone != null && savedPhone.length() >= 0) {
            // Only a null savedPhone falls back to PhoneNumberStore.
            phoneNumber = savedPhone;

        // 저장된 번호가 없으면 PhoneNumberStore 에서 가져오기
        } else {
            phoneNumber = PhoneNumberStore.getSavedPhoneNumber(getActivity());
        }

        // 핸드폰 번호가 null이 아닐 때
        if (phoneNumber != null && phoneNumber.length() >= 0) {

            // - 없는 번호 센딩을 고려하여 임의의 - 를 넣습니다
            StringBuilder number = new StringBuilder(phoneNumber.replaceAll("-", ""));
            // Hyphens are stripped and added again, so a stored number in either form looks the
            // same. 10 digits become 3-3-4, 11 digits become 3-4-4, and any other length stays
            // without hyphens.
            if (number.length() == 10) {
                number.insert(3, "-");
                number.insert(7, "-");
            } else if (number.length() == 11) {
                number.insert(3, "-");
                number.insert(8, "-");
            }

            // 뷰 설정 변경
            phoneInput.setText(number.toString());
            phoneInput.setSelection(phoneInput.getText().length());
        }
    }

    // 클릭 리스너
    @Override
    public void onClick(View v) {

        // 더블클릭 방지
        if (lastClickTime > 0 && (SystemClock.elapsedRealtime() - lastClickTime) < 1000) return;
        // The next and back buttons share this one 1000 ms click guard.
        lastClickTime = SystemClock.elapsedRealtime();

        // 클릭 수행
        switch (v.getId()) {

            // 다음 화면으로 넘어갑니다.
            case R.id.btnEnrollmentPhoneNext:

                // 동작수행
                analytics.logEvent(getActivity(), "ENTER_PHONENUMBER_NEXT");
                AppsFlyerLib.getInstance().trackEvent(getActivity(), "ENTER_PHONENUMBER_NEXT", null);

                submitPhone();
                break;

            // 이전 화면으로 넘어갑니다.
            case R.id.iBtnEnrollmentBack:
                getActivity().onBackPressed();
                break;
        }
    }

    // 3. 프래그먼트 생성
    @Override
    public void onCreate(Bundle savedInstanceState) {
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
        View fragmentView = inflater.inflate(R.layout.fragment_enrollment_phone, container, false);

        // 입력창 설명 텍스트
        descriptionText = fragmentView.findViewById(R.id.tvEnrollmentDesc);

        // 핸드폰 번호 입력 창
        phoneInput = fragmentView.findViewById(R.id.etEnrollmentPhone);

        // 입력 창 지연 포커싱 - 키보드 표시 위함임
        phoneInput.post(new Runnable() {
            @Override
            public void run() {
                // A posted runnable runs after the view is attached, so focus and the soft
                // keyboard act on a view that is on screen.
                phoneInput.setFocusableInTouchMode(true);
                phoneInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(phoneInput, 0);
            }
        });

        // 키보드 입력 결과 받기
        phoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // 완료 버튼일 경우
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitPhone();
                    // DONE submits even while nextButton is disabled, and the pattern in
                    // submitPhone decides the outcome. Returning true stops the keyboard's default
                    // action.
                    return true;
                }

                // 그렇지 않으면 false
                return false;
            }
        });

        // 입력 이벤트 수신
        phoneInput.addTextChangedListener(phoneWatcher);

        // 하단 버튼
        nextButton = fragmentView.findViewById(R.id.btnEnrollmentPhoneNext);
        nextButton.setOnClickListener(this);

        // 백 버튼
        ImageButton backButton = fragmentView.findViewById(R.id.iBtnEnrollmentBack);
        backButton.setOnClickListener(this);

        // 퍼스트 런치
        analytics.logEvent(getActivity(), "ENTER_PHONENUMBER");
        AppsFlyerLib.getInstance().trackEvent(getActivity(), "ENTER_PHONENUMBER", null);

        // 뷰 생성 완료
        return fragmentView;
    }

    // 6. 프래그먼트 어태치 종료
    @Override
    public void onDetach() {

        // 원본 콜
        super.onDetach();
        String tag = "EnrollmentNameFragment";
        String funcName = "onDetach";
        Logger.logDebugMessage(tag, funcName);

        // 리스너 삭제
        listener = null;
    }
}
