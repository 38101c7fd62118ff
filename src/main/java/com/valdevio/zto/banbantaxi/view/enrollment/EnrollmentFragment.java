package com.valdevio.zto.banbantaxi.view.enrollment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.appsflyer.AppsFlyerLib;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.util.AppPreferences;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.util.Logger;
import com.valdevio.zto.banbantaxi.util.UiComponents;
import com.valdevio.zto.banbantaxi.viewmodel.CreditCardFormViewModel;

/**
 * 회원가입 정보 입력부.
 *
 * 이름 수신 -> 핸드폰번호 수신 -> 동의 및 최종확인 으로 나눠서 정보를 수신받습니다.
 * 각각의 수신부를 각 서브 프래그먼트에 위임합니다.
 */
public class EnrollmentFragment extends Fragment
        implements EnrollmentNameFragment.EnrollmentNameListener,
        EnrollmentPhoneFragment.EnrollmentPhoneListener,
        EnrollmentVerificationFragment.CompletionListener {

    /**
     * 리스너 등록
     * 완성 또는 백버튼을 눌렀을 때 전송됩니다.
     */
    public interface EnrollmentFragmentListener {
        void onEnrollmentComplete();
        void onEnrollmentBack();
    }
    /**
     * This is set only in onAttach. The null checks in handleBack and onCompleted keep calls made
     * before attachment silent.
     */
    private EnrollmentFragmentListener parentListener;

    /* 어플리케이션 객체 등록 */
    private AppUtil analytics = new AppUtil();
    private UiComponents dialogHelper = new UiComponents();

    // 하위 프래그먼트 등록
    private EnrollmentNameFragment nameFragment = EnrollmentNameFragment.newInstance();
    /**
     * All three step fragments are created once with this fragment, or taken over from the child
     * fragment manager after a restore, and reused on every step change. That is why per-entry
     * fields such as listener, savedName and savedPhone are reassigned each time a step is shown.
     */
    private EnrollmentPhoneFragment phoneFragment = EnrollmentPhoneFragment.newInstance();
    private EnrollmentVerificationFragment verificationFragment = EnrollmentVerificationFragment.newInstance();

    // 뷰모델 선언 (단일 창 공유)
    private CreditCardFormViewModel enrollmentViewModel;

    // The event and marketing consent given on the terms screen
    public boolean advertisingAgreed;

    // 이름 디스플레이 화면 진입
    private void showNameStep() {

        // 핸드폰번호 화면 삭제
        if (phoneFragment.isAdded()) {
            // Only one step should stay in flEnrollmentContainer. Each of the other two steps goes
            // through remove when its isAdded() is true, before this step is shown.
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.remove(phoneFragment);
            transaction.commitAllowingStateLoss();
        }

        // 동의 & 최종확인 화면 삭제
        if (verificationFragment.isAdded()) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.remove(verificationFragment);
            transaction.commitAllowingStateLoss();
        }

        // 뷰모델 설정
        nameFragment.savedName = enrollmentViewModel.getName();
        // This is reassigned on every entry because EnrollmentNameFragment sets listener to null
        // in onDetach.
        nameFragment.listener = this;

        // 추가
        if (nameFragment.isAdded()) {

            // 어태치 먼트
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // A step whose isAdded() is already true is reused through detach, attach and show instead of being added
            // a second time with add.
            transaction.detach(nameFragment);
            transaction.attach(nameFragment);
            transaction.show(nameFragment);
            transaction.commitAllowingStateLoss();

        } else {

            // 새 트랜젝션
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // handleBack picks the current step from the class of the fragment findFragmentById returns for
            // flEnrollmentContainer, so every step must go into this same container.
            transaction.add(R.id.flEnrollmentContainer, nameFragment, "nameFrag");
            transaction.commitAllowingStateLoss();
        }
    }

    // 핸드폰번호 디스플레이 화면 진입
    private void showPhoneStep() {

        // 이름 화면 삭제
        if (nameFragment.isAdded()) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.remove(nameFragment);
            transaction.commitAllowingStateLoss();
        }

        // 동의 & 최종확인 화면 삭제
        if (verificationFragment.isAdded()) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.remove(verificationFragment);
            transaction.commitAllowingStateLoss();
        }

        // 뷰모델 설정
        phoneFragment.savedPhone = enrollmentViewModel.getNumber();
        // This is reassigned on every entry because EnrollmentPhoneFragment clears listener in onDetach.
        phoneFragment.listener = this;

        // 추가
        if (phoneFragment.isAdded()) {

            // 어태치 먼트
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.detach(phoneFragment);
            transaction.attach(phoneFragment);
            transaction.show(phoneFragment);
            transaction.commitAllowingStateLoss();

        } else {

            // 새 트랜젝션
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.flEnrollmentContainer, phoneFragment, "phoneNumberFrag");
            transaction.commitAllowingStateLoss();
        }
    }

    // 동의 & 최종화면 진입
    private void showVerificationStep() {

        // 이름 화면 삭제
        if (nameFragment.isAdded()) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.remove(nameFragment);
            transaction.commitAllowingStateLoss();
        }

        // 핸드폰번호 화면 삭제
        if (phoneFragment.isAdded()) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.remove(phoneFragment);
            transaction.commitAllowingStateLoss();
        }

        // 입력된 이름과 번호 전달
        verificationFragment.userName = enrollmentViewModel.getName();
        // The name and number are read from enrollmentViewModel, so onNameEntered and
        // onPhoneEntered must store them before this step is shown.
        verificationFragment.phoneNumber = enrollmentViewModel.getNumber();

        // 복원 표시 변수 재설정
        verificationFragment.agreedService = enrollmentViewModel.isAgreedService();
        verificationFragment.agreedLocation = enrollmentViewModel.isAgreedLocation();
        verificationFragment.agreedPersonalInfo = enrollmentViewModel.isAgreedPersonalInfo();
        verificationFragment.agreedThirdParty = enrollmentViewModel.isAgreedThirdParty();
        verificationFragment.agreedAdvertising = enrollmentViewModel.isAgreedAdvertising();

        // 리스너 설정
        verificationFragment.listener = this;

        // 추가
        if (verificationFragment.isAdded()) {

            // 어태치 먼트
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.detach(verificationFragment);
            transaction.attach(verificationFragment);
            transaction.show(verificationFragment);
            transaction.commitAllowingStateLoss();

        } else {

            // 새 트랜젝션
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.flEnrollmentContainer, verificationFragment, "verificationFrag");
            transaction.commitAllowingStateLoss();
        }
    }

    /** 회원가입 프래그먼트 인스턴스 생성 **/
    public static EnrollmentFragment newInstance() {
        return new EnrollmentFragment();
    }

    /**
     * 백버튼 핸들링
     */
    public void handleBack() {

        // 현재 상태를 받아옵니다.
        Fragment currentFrag = getChildFragmentManager().findFragmentById(R.id.flEnrollmentContainer);

        // 핸드폰 번호 인증 화면(최종 확인)
        if (currentFrag instanceof EnrollmentVerificationFragment) {

            // Back moves one screen at a time. Verification goes to the phone step, phone goes to
            // the name step, and anything else, including no fragment at all, is passed up to the
            // parent.
            analytics.logEvent(getActivity(), "VERIFYING_USER_BACK");
            AppsFlyerLib.getInstance().trackEvent(getActivity(), "VERIFYING_USER_BACK", null);

            // 핸드폰 번호 입력 화면으로 이동합니다.
            showPhoneStep();

        // 전화번호 입력 화면
        } else if (currentFrag instanceof EnrollmentPhoneFragment) {

            analytics.logEvent(getActivity(), "ENTER_PHONENUMBER_BACK");
            AppsFlyerLib.getInstance().trackEvent(getActivity(), "ENTER_PHONENUMBER_BACK", null);

            // 이름 입력 화면으로 이동합니다.
            showNameStep();

        } else {

            analytics.logEvent(getActivity(), "ENTER_NAME_AOSBACK");
            AppsFlyerLib.getInstance().trackEvent(getActivity(), "ENTER_NAME_AOSBACK", null);

            // 부모에 백버튼 눌림을 전파합니다.
            if (parentListener != null) parentListener.onEnrollmentBack();
        }
    }

    /**
     * 이름 입력 결과 수신 메소드
     * 이후 전화번호 입력 화면으로 넘어감
     *
     * @param name 이름 입력 결과
     */
    @Override
    public void onNameEntered(String name) {
        // The name is stored before showPhoneStep, so a later showVerificationStep and a return to
        // the name step both read it from enrollmentViewModel.
        enrollmentViewModel.setName(name);
        showPhoneStep();
    }

    /**
     * 핸드폰 번호 입력 결과 수신 메소드
     * 이후 동의 및 최종확인 화면으로 넘어감
     *
     * @param phone 핸드폰번호 입력 결과
     */
    @Override
    public void onPhoneEntered(String phone) {
        // The number must be stored before showVerificationStep, which reads it back through
        // getNumber.
        enrollmentViewModel.setNumber(phone);
        showVerificationStep();
    }

    /**
     * 동의 및 최종확인 화면에서 완료 버튼 눌림 검출
     */
    @Override
    public void onCompleted() {

        // 부모에 완료를 전파합니다.
        if (parentListener != null) parentListener.onEnrollmentComplete();
    }

    // 1. Activity 생성 <- 여기서 뷰모델을 선언합니다
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // 원본 콜
        String tag = "EnrollmentFragment";
        String funcName = "onActivityCreated";
        Logger.logDebugMessage(tag, funcName);
        super.onActivityCreated(savedInstanceState);

        // 등록 결제 방법 설정 변수를 저장합니다.
        AppPreferences systemPrefs = AppPreferences.getInstance(getActivity());
        systemPrefs.setRegistrationPaymentMethod(true);

        // 공용 뷰모델을 선언합니다.
        enrollmentViewModel = new ViewModelProvider(this).get(CreditCardFormViewModel.class);
        // ViewModelProvider(this) scopes the view model to this fragment, so all three steps share
        // one instance. On a fresh start the first four agreement flags are set to true and the fifth to
        // advertisingAgreed, while the name and number are left as they are.
        if (savedInstanceState == null) {
            enrollmentViewModel.setAgreedService(true);
            enrollmentViewModel.setAgreedLocation(true);
            enrollmentViewModel.setAgreedPersonalInfo(true);
            enrollmentViewModel.setAgreedThirdParty(true);
            // The caller must set advertisingAgreed before onActivityCreated runs; it defaults to false. On a fresh
            // start the name step is the first one shown.
            enrollmentViewModel.setAgreedAdvertising(advertisingAgreed);

            // 진입 화면 설정
            showNameStep();
        } else {
            // 복원된 하위 프래그먼트 재사용
            Fragment restoredName = getChildFragmentManager().findFragmentByTag("nameFrag");
            if (restoredName instanceof EnrollmentNameFragment) nameFragment = (EnrollmentNameFragment) restoredName;
            Fragment restoredPhone = getChildFragmentManager().findFragmentByTag("phoneNumberFrag");
            if (restoredPhone instanceof EnrollmentPhoneFragment) phoneFragment = (EnrollmentPhoneFragment) restoredPhone;
            Fragment restoredVerification = getChildFragmentManager().findFragmentByTag("verificationFrag");
            if (restoredVerification instanceof EnrollmentVerificationFragment) verificationFragment = (EnrollmentVerificationFragment) restoredVerification;

            Fragment current = getChildFragmentManager().findFragmentById(R.id.flEnrollmentContainer);
            if (current instanceof EnrollmentVerificationFragment) showVerificationStep();
            else if (current instanceof EnrollmentPhoneFragment) showPhoneStep();
            else showNameStep();
        }
    }

    // 2. 리스너 등록
    @Override
    public void onAttach(Context context) {

        // 원본 콜
        super.onAttach(context);
        String tag = "EnrollmentFragment";
        String funcName = "onAttach";
        Logger.logDebugMessage(tag, funcName);

        // 리스너 등록
        if (context instanceof EnrollmentFragmentListener) {
            // The host must implement EnrollmentFragmentListener. Any other host throws a
            // RuntimeException here.
            parentListener = (EnrollmentFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnEnrollmentFragmentListener");
        }

        // 상태바 변경
        UiComponents.setStatusBarColor(getActivity(), R.color.white);
    }

    // 3. 프래그먼트 생성
    @Override
    public void onCreate(Bundle savedInstanceState) {
        String tag = "EnrollmentFragment";
        String funcName = "onCreate";
        Logger.logDebugMessage(tag, funcName);
        super.onCreate(savedInstanceState);
    }

    // 4. 프래그먼트 뷰 생성
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // 생성 로그
        String tag = "EnrollmentFragment";
        String funcName = "onCreateView";
        Logger.logDebugMessage(tag, funcName);

        // 프래그먼트 생성
        View fragmentView = inflater.inflate(R.layout.fragment_enrollment, container, false);

        return fragmentView;
    }
}
