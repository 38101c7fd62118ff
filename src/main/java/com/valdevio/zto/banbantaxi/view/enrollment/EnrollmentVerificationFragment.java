/*
 * Runs the phone identity check step of sign-up. The user picks gender, nationality and mobile
 * carrier, types a birth date and ticks five consent boxes, then asks for an SMS code and submits
 * it. A first POST returns requestSeq and responseSeq, and only that success enables submit; a
 * second POST sends the pair back with the typed code. Its answer carries either a session, which
 * is stored before putAgreement sends the consent flags, or a personalInfoId, which
 * createPassenger uses to make an account whose answer is stored. Both paths end in
 * onEnrollmentCompleted, which notifies the listener, so userName, phoneNumber and the agreed
 * flags must be set on the instance before its view is built.
 */
package com.valdevio.zto.banbantaxi.view.enrollment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.appsflyer.AppsFlyerLib;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.model2.Gender;
import com.valdevio.zto.banbantaxi.api.ApiClient;
import com.valdevio.zto.banbantaxi.api.ApiListener;
import com.valdevio.zto.banbantaxi.util.ApiUrls;
import com.valdevio.zto.banbantaxi.util.AppPreferences;
import com.valdevio.zto.banbantaxi.util.CustomDialog;
import com.valdevio.zto.banbantaxi.util.Logger;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.util.UiComponents;
import com.valdevio.zto.banbantaxi.view.WebViewActivity;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buttons go through onClick, which carries the one-second double-tap guard. The consent check
 * boxes go through the separate agreeAllListener, so that guard never applies to them.
 */
public class EnrollmentVerificationFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "EnrollmentNameFragment";

    /**
     * Called when enrollment finishes on either server path. onDetach clears it, so a completion
     * that arrives after detach reaches no one.
     */
    public interface CompletionListener {
        void onCompleted();
    }

    // 인증 요청 후 얻는 값들
    private String requestSeq, responseSeq;

    /**
     * Shown when a request chain starts and hidden at each of its ends, always through
     * dialogHelper.
     */
    private ProgressBar progressBar;

    /**
     * Display-only copies of userName and phoneNumber, filled once in onCreateView.
     */
    private TextView nameText, phoneText;

    /**
     * Public and never assigned in this class, so the caller must set both before onCreateView.
     * They are shown on screen, sent as name and mobileNumber in the first request, and userName
     * is also saved to preferences on success.
     */
    public String userName, phoneNumber;

    /**
     * Read into the agreement object of createPassenger and putAgreement under the keys ps, lbs,
     * pi, th and adv. Nothing in this class assigns them, so they hold what the caller set, or
     * false.
     */
    public boolean agreedService, agreedLocation, agreedPersonalInfo, agreedThirdParty, agreedAdvertising;

    /**
     * Digit string sent as mobileCorp. It is reset to "1" in onCreateView, matching the first
     * carrier dialog entry, and changed only by showCarrierDialog.
     */
    private String mobileCarrier;

    /**
     * Sent by its enum name in the first request. It is reset to M in onCreateView and switched by
     * the male and female buttons.
     */
    private Gender gender;

    public CompletionListener listener;

    private Button submitButton, maleButton, femaleButton, nativeButton, foreignerButton, carrierButton;
    /**
     * Sent as the foreigner flag in the first request. Only the native and foreigner buttons
     * change it.
     */
    private boolean foreigner = false;

    /**
     * The five boxes other than agreeAllCheckBox must all be ticked before a code can be requested
     * or submitted. agreeAllCheckBox only mirrors whether they all are.
     */
    private CheckBox agreeAllCheckBox, verificationCheckBox, identificationCheckBox, personalInfoCheckBox, carrierCheckBox, thirdPartyCheckBox;

    /**
     * birthInput is read as four year digits, two month digits and two day digits, and is saved as
     * the user's birth value on success. verificationCodeInput needs at least six characters
     * before submit sends it.
     */
    private EditText birthInput, verificationCodeInput;

    /**
     * Logs the same named events that are also sent to AppsFlyer, some with the user id in a
     * Bundle.
     */
    private AppUtil tracker = new AppUtil();

    /**
     * Shows and hides the progress bar and the no-action, unknown-error and keyboard helpers used
     * by the request methods.
     */
    private UiComponents dialogHelper = new UiComponents();

    public EnrollmentVerificationFragment() {
        // Required empty public constructor
    }

    /**
     * No arguments Bundle is set, so everything this screen needs arrives through its public
     * fields after creation.
     */
    public static EnrollmentVerificationFragment newInstance() {
        EnrollmentVerificationFragment fragment = new EnrollmentVerificationFragment();
        return fragment;
    }

    /**
     * Starts WebViewActivity with the title and URL in the webviewTitle and webviewUrl extras. The
     * five terms buttons in onClick use it.
     */
    private void openWebView(String title, String url) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), WebViewActivity.class);
        intent.putExtra("webviewTitle", title);
        intent.putExtra("webviewUrl", url);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    /**
     * Elapsed time of the last accepted tap, taken from SystemClock.elapsedRealtime, which
     * wall-clock changes do not move. Zero means no tap yet, so the first tap always passes. All
     * buttons routed to onClick share this one value.
     */
    private long lastClickTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_enrollment_verification, container, false);

        // Both defaults are set again each time the view is rebuilt. "1" is the value the first
        // carrier dialog entry also maps to.
        mobileCarrier = "1";
        gender = Gender.M;
        progressBar = v.findViewById(R.id.progressBar);

        birthInput = v.findViewById(R.id.etEnrollmentBirth);
        verificationCodeInput = v.findViewById(R.id.etEnrollmentVerificationCode);
        // Only the DONE action is consumed, which hides the keyboard. Any other action returns
        // false so the system handles it as usual.
        verificationCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(verificationCodeInput.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

        nameText = v.findViewById(R.id.tvEnrollmentName);
        // Shown exactly as the caller set them; this screen offers no way to edit either value.
        nameText.setText(userName);
        phoneText = v.findViewById(R.id.tvEnrollmentPhoneNumber);
        phoneText.setText(phoneNumber);


        // The terms buttons are drawn underlined and all route to onClick, which maps each id to a
        // title string and terms URL.
        Button btnVerificationDoc = v.findViewById(R.id.btnEnrollmentVerificationDoc);
        btnVerificationDoc.setPaintFlags(btnVerificationDoc.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        btnVerificationDoc.setOnClickListener(this);

        Button btnRequestAuthCode = v.findViewById(R.id.btnEnrollmentRequestVerificationCode);
        btnRequestAuthCode.setPaintFlags(btnVerificationDoc.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        btnRequestAuthCode.setOnClickListener(this);

        Button btnIdentificationDoc = v.findViewById(R.id.btnEnrollmentIdentificationDoc);
        btnIdentificationDoc.setPaintFlags(btnIdentificationDoc.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        btnIdentificationDoc.setOnClickListener(this);

        Button btnPersonalInfoDoc = v.findViewById(R.id.btnEnrollmentPersonalInfoDoc);
        btnPersonalInfoDoc.setPaintFlags(btnPersonalInfoDoc.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        btnPersonalInfoDoc.setOnClickListener(this);

        Button btnCarrierDoc = v.findViewById(R.id.btnEnrollmentCarrierDoc);
        btnCarrierDoc.setPaintFlags(btnCarrierDoc.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        btnCarrierDoc.setOnClickListener(this);

        Button btnThirdPartyDoc = v.findViewById(R.id.btnEnrollmentThirdPartyDoc);
        btnThirdPartyDoc.setPaintFlags(btnCarrierDoc.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        btnThirdPartyDoc.setOnClickListener(this);

        agreeAllCheckBox = v.findViewById(R.id.cbEnrollmentAgreeAll);
        // All six boxes share agreeAllListener. Ticking the all-box sets the other five, and
        // ticking any of the five recomputes the all-box.
        agreeAllCheckBox.setOnClickListener(agreeAllListener);
        verificationCheckBox = v.findViewById(R.id.cbEnrollmentVerification);
        verificationCheckBox.setOnClickListener(agreeAllListener);
        identificationCheckBox = v.findViewById(R.id.cbEnrollmentIdentification);
        identificationCheckBox.setOnClickListener(agreeAllListener);
        personalInfoCheckBox = v.findViewById(R.id.cbEnrollmentPersonalInfo);
        personalInfoCheckBox.setOnClickListener(agreeAllListener);
        carrierCheckBox = v.findViewById(R.id.cbEnrollmentCarrier);
        carrierCheckBox.setOnClickListener(agreeAllListener);
        thirdPartyCheckBox = v.findViewById(R.id.cbEnrollmentThirdParty);
        thirdPartyCheckBox.setOnClickListener(agreeAllListener);

        maleButton = v.findViewById(R.id.btnEnrollmentMale);
        maleButton.setOnClickListener(this);
        femaleButton = v.findViewById(R.id.btnEnrollmentFemale);
        femaleButton.setOnClickListener(this);

        nativeButton = v.findViewById(R.id.btnEnrollmentNative);
        nativeButton.setOnClickListener(this);
        foreignerButton = v.findViewById(R.id.btnEnrollmentForeigner);
        foreignerButton.setOnClickListener(this);

        submitButton = v.findViewById(R.id.btnEnrollment);
        submitButton.setOnClickListener(this);
        // Stays disabled until the first request returns requestSeq and responseSeq.
        submitButton.setEnabled(false);

        carrierButton = v.findViewById(R.id.btnEnrollmentCarrer);
        carrierButton.setOnClickListener(this);

        ImageButton backButton = v.findViewById(R.id.iBtnEnrollmentBack);
        backButton.setOnClickListener(this);

        ScrollView scrollView = v.findViewById(R.id.svEnrollment);

        // VERIFYING_USER is sent to both tracker and AppsFlyer every time the view is created, not
        // only once per fragment.
        tracker.logEvent(getActivity(), "VERIFYING_USER");
        AppsFlyerLib.getInstance().trackEvent(getActivity(), "VERIFYING_USER", null);

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        // A request still out when the user leaves hides no progress once its answer comes, so
        // the touch block it put on the window is lifted here.
        dialogHelper.hideProgress(getActivity(), progressBar);
        super.onDetach();
        // Cleared after super.onDetach, so an onEnrollmentCompleted that comes later skips the
        // callback.
        listener = null;
    }

    /**
     * Final step of both success paths, reached from createPassenger or putAgreement. It hides the
     * progress bar, then notifies the listener if one is still attached.
     */
    public void onEnrollmentCompleted() {
        dialogHelper.hideFragmentProgress(this, progressBar);
        if (listener != null) {
            listener.onCompleted();
        }
    }

    public void showAlert(String title, String message) {
        // No dialog is built when getActivity() is null or finishing, because the callbacks that call this
        // can arrive after the screen has gone.
        if (getActivity() == null) {
            return;
        }
        if (getActivity().isFinishing()) {
            return;
        }
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setMessage(title);
        builder.setTitle(message);
        builder.setNeutralButton(R.string.common_alert_btn_ok, null);
        builder.create().show();
    }

    /**
     * Sends the entered identity data to the first verification endpoint. Progress is shown before
     * the body is built, so every exit, including a JSONException while building, has to hide it
     * again.
     */
    private void requestPhoneVerification() {
        try {
            dialogHelper.showFragmentProgress(this, progressBar);

            JSONObject json = new JSONObject();
            json.put("birthDay", birthInput.getText().toString());
            json.put("gender", gender.name());
            json.put("name", userName);
            json.put("mobileCorp", mobileCarrier);
            json.put("mobileNumber", phoneNumber);
            json.put("foreigner", foreigner);
            // On returnCode "0000" the sequence pair is kept for verifyAuthCode and submit is
            // enabled. Any other code shows an alert: "0001" gets the invalid-input text, and
            // other codes get the generic failure text with the code formatted in.
            ApiClient.getInstance().post(ApiUrls.PHONE_VERIFY_STEP01, 10001, json.toString(), new ApiListener() {
                @Override
                public void onSuccess(String responseString) {
                    // The answer can arrive after the user has left this step; nothing is shown
                    // or sent then.
                    if (getActivity() == null) {
                        return;
                    }
                    dialogHelper.hideFragmentProgress(EnrollmentVerificationFragment.this, progressBar);
                    try {
                        JSONObject responseJson = new JSONObject(responseString);
                        // A missing returnCode, requestSeq or responseSeq throws JSONException,
                        // which lands in the catch below and shows the unknown-error alert with
                        // the same 10001 passed to post.
                        String code = responseJson.getString("returnCode");
                        if (code.equals("0000")) {
                            requestSeq = responseJson.getString("requestSeq");
                            responseSeq = responseJson.getString("responseSeq");
                            submitButton.setEnabled(true);
                        } else {
                            String message = String.format(getString(R.string.enrollment_verification_alert_title_verification_fail), code);
                            if (code.equals("0001")) {
                                message = getString(R.string.enrollment_verification_alert_title_invalid_input);
                            }
                            dialogHelper.showNoActionErrorAlert(getActivity(), null, message);
                        }
                    } catch (JSONException e) {
                        Logger.logException(TAG, "postPhoneVerifyStep01", e);
                        dialogHelper.showUnknownErrorAlert(getActivity(), 10001);
                    }
                }

                @Override
                public void onError(int httpCode, int errorCode, String title, String message) {
                    // Logs the failure with its HTTP and error codes, then hides progress and
                    // shows the server's title and message unchanged.
                    Logger.logWithPosition(TAG, "postPhoneVerifyStep01", httpCode, errorCode, title, message);
                    dialogHelper.hideFragmentProgress(EnrollmentVerificationFragment.this, progressBar);
                    dialogHelper.showNoActionErrorAlert(getActivity(), title, message);
                }
            }, getActivity());
        } catch (JSONException e) {
            Logger.logException(TAG, "postPhoneVerifyStep01", e);
            dialogHelper.hideFragmentProgress(EnrollmentVerificationFragment.this, progressBar);
            dialogHelper.showUnknownErrorAlert(getActivity(), 10001);
        }

    }

    /**
     * Sends the typed code with the pair from the first request. Submit is disabled while the
     * request is out and is turned back on only by failure paths, so a second submit cannot
     * overlap. On success the pair is cleared.
     */
    private void verifyAuthCode() {
        try {
            dialogHelper.showFragmentProgress(this, progressBar);
            submitButton.setEnabled(false);

            JSONObject json = new JSONObject();
            json.put("responseSeq", responseSeq);
            json.put("requestSeq", requestSeq);
            json.put("authNo", verificationCodeInput.getText().toString());
            json.put("userType", "P");
            ApiClient.getInstance().post(ApiUrls.PHONE_VERIFY_STEP02, 10002, json.toString(), new ApiListener() {
                @Override
                public void onSuccess(String responseString) {
                    if (getActivity() == null) {
                        return;
                    }
                    // the submit button stays disabled once the verification went through
                    boolean enableSubmit = false;
                    try {
                        JSONObject responseJson = new JSONObject(responseString);
                        String code = responseJson.getString("returnCode");
                        if (code.equals("0000")) {
                            requestSeq = null;
                            responseSeq = null;
                            // When the answer holds a session, its key, userId and phoneNumber are
                            // stored with the entered name and birth date, and four preference
                            // flags are set false. Then putAgreement sends the consent flags. The
                            // progress shown above stays up through that request.
                            if (!responseJson.isNull("session")) {
                                JSONObject sessionObject = responseJson.getJSONObject("session");
                                AppPreferences.getInstance(getActivity()).setSessionSecret(sessionObject.getString("key"));
                                AppPreferences.getInstance(getActivity()).setUserId(sessionObject.getInt("userId"));
                                AppPreferences.getInstance(getActivity()).setPhoneNumber(sessionObject.getString("phoneNumber"));
                                AppPreferences.getInstance(getActivity()).setUserName(userName);
                                AppPreferences.getInstance(getActivity()).setUserBirth(birthInput.getText().toString());
                                AppPreferences.getInstance(getActivity()).setNewAccount(false);
                                AppPreferences.getInstance(getActivity()).setReinstallAccount(false);
                                AppPreferences.getInstance(getActivity()).setPreferenceSetting(false);
                                AppPreferences.getInstance(getActivity()).setShowPromotion(false);

                                // The user id is passed as a string to AppsFlyer, stored as a long
                                // in the Bundle and boxed as an Integer in the map, so every event
                                // carries the same number.
                                AppsFlyerLib.getInstance().setCustomerUserId("" + sessionObject.getInt("userId"));

                                Bundle bundle = new Bundle();
                                bundle.putLong("PARAM_CUSTOMER_USER_ID", sessionObject.getInt("userId"));
                                Map<String, Object> eventValue = new HashMap<String, Object>();
                                eventValue.put("PARAM_CUSTOMER_USER_ID", sessionObject.getInt("userId"));
                                tracker.logEventWithBundle(getActivity(), "VERIFYING_USER_NEXT", bundle);
                                AppsFlyerLib.getInstance().trackEvent(getActivity(), "VERIFYING_USER_NEXT", eventValue);

                                // Must come after setUserId above, because putAgreement builds its
                                // URL from the stored user id.
                                putAgreement();
                            } else if (!responseJson.isNull("personalInfoId")) {
                                long personalInfoId = responseJson.getLong("personalInfoId");
                                createPassenger(personalInfoId);
                            }
                        } else {
                            dialogHelper.hideFragmentProgress(EnrollmentVerificationFragment.this, progressBar);
                            enableSubmit = true;
                            String message = String.format(getString(R.string.enrollment_verification_alert_title_verification_fail), code);
                            // "9097" gets the threeout text. Every other non-"0000" code shows the
                            // generic failure text with the code formatted in, and submit is
                            // enabled again for another try.
                            if (code.equals("9097")) {
                                message = getString(R.string.enrollment_verification_alert_title_threeout);
                            }
                            dialogHelper.showNoActionErrorAlert(getActivity(), null, message);
                        }
                    } catch (JSONException e) {
                        Logger.logException(TAG, "postPhoneVerifyStep02", e);
                        dialogHelper.hideFragmentProgress(EnrollmentVerificationFragment.this, progressBar);
                        enableSubmit = true;
                        dialogHelper.showUnknownErrorAlert(getActivity(), 10002);
                    } finally {
                        // Enables submit only where enableSubmit was set true: a non-"0000" code
                        // or a parse failure. The getActivity() check returns before the try, so
                        // in that case this finally never runs.
                        submitButton.setEnabled(enableSubmit);
                    }
                }

                @Override
                public void onError(int httpCode, int errorCode, String title, String message) {
                    if (getActivity() == null) {
                        return;
                    }
                    dialogHelper.hideFragmentProgress(EnrollmentVerificationFragment.this, progressBar);
                    submitButton.setEnabled(true);
                    // Error code 301 replaces the server's text with the invalid-code string and
                    // is not logged. Any other error is logged and shown as the server sent it.
                    if (errorCode == 301) {
                        title = null;
                        message = getString(R.string.enrollment_verification_alert_title_invalid_code);
                    } else {
                        Logger.logWithPosition(TAG, "postPhoneVerifyStep02", httpCode, errorCode, title, message);
                    }
                    dialogHelper.showNoActionErrorAlert(getActivity(), title, message);
                }
            }, getActivity());
        } catch (JSONException e) {
            Logger.logException(TAG, "postPhoneVerifyStep02", e);
            dialogHelper.hideFragmentProgress(EnrollmentVerificationFragment.this, progressBar);
            submitButton.setEnabled(true);
            dialogHelper.showUnknownErrorAlert(getActivity(), 10002);
        }
    }

    /**
     * Reached only from verifyAuthCode's "0000" answer without a session. It shows no progress of
     * its own; the one verifyAuthCode showed stays up until onEnrollmentCompleted or a failure
     * path hides it. The answer's key, userId and phoneNumber are stored, and the new-account,
     * preference-setting and show-promotion flags are set true.
     */
    private void createPassenger(long personalInfoId) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("phoneNumber", phoneNumber);
            jsonObject.put("personalInfoId", personalInfoId);
            // The consent flags use the same short keys as putAgreement, but nested under
            // agreement beside phoneNumber and personalInfoId.
            JSONObject tos = new JSONObject();
            tos.put("ps", agreedService);
            tos.put("lbs", agreedLocation);
            tos.put("pi", agreedPersonalInfo);
            tos.put("th", agreedThirdParty);
            tos.put("adv", agreedAdvertising);
            jsonObject.put("agreement", tos);
            ApiClient.getInstance().post(ApiUrls.PASSENGER_CREATE, 10003, jsonObject.toString(), new ApiListener() {
                @Override
                public void onSuccess(String responseString) {
                    // the submit button stays disabled once the account is created
                    boolean enableSubmit = false;
                    try {
                        JSONObject responseJson = new JSONObject(responseString);
                        AppPreferences.getInstance(getActivity()).setSessionSecret(responseJson.getString("key"));
                        AppPreferences.getInstance(getActivity()).setUserId(responseJson.getInt("userId"));
                        AppPreferences.getInstance(getActivity()).setPhoneNumber(responseJson.getString("phoneNumber"));
                        AppPreferences.getInstance(getActivity()).setUserName(userName);
                        AppPreferences.getInstance(getActivity()).setUserBirth(birthInput.getText().toString());
                        AppPreferences.getInstance(getActivity()).setNewAccount(true);
                        AppPreferences.getInstance(getActivity()).setPreferenceSetting(true);
                        AppPreferences.getInstance(getActivity()).setShowPromotion(true);

                        AppsFlyerLib.getInstance().setCustomerUserId("" + responseJson.getInt("userId"));

                        Bundle bundle = new Bundle();
                        bundle.putLong("PARAM_CUSTOMER_USER_ID", responseJson.getInt("userId"));
                        Map<String, Object> eventValue = new HashMap<String, Object>();
                        eventValue.put("PARAM_CUSTOMER_USER_ID", responseJson.getInt("userId"));

                        tracker.logEventWithBundle(getActivity(), "VERIFYING_USER_NEXT", bundle);
                        AppsFlyerLib.getInstance().trackEvent(getActivity(), "VERIFYING_USER_NEXT", eventValue);

                        onEnrollmentCompleted();
                    } catch (JSONException e) {
                        Logger.logException(TAG, "postPassengerCreate", e);
                        dialogHelper.hideFragmentProgress(EnrollmentVerificationFragment.this, progressBar);
                        enableSubmit = true;
                        dialogHelper.showUnknownErrorAlert(getActivity(), 10003);
                    } finally {
                        // Submit is enabled again only after a parse failure. After success it
                        // stays disabled, because the account now exists.
                        submitButton.setEnabled(enableSubmit);
                    }
                }

                @Override
                public void onError(int httpCode, int errorCode, String title, String message) {
                    dialogHelper.hideFragmentProgress(EnrollmentVerificationFragment.this, progressBar);
                    submitButton.setEnabled(true);
                    // Error code 1005 goes to the no-action alert without logging. Other errors
                    // are logged and shown through showAlert, which returns silently when the
                    // activity is gone or finishing.
                    if (errorCode == 1005) {
                        dialogHelper.showNoActionErrorAlert(getActivity(), title, message);
                    } else {
                        Logger.logWithPosition(TAG, "postPassengerCreate", httpCode, errorCode, title, message);
                        showAlert(title, message);
                    }
                }
            }, getActivity());
        } catch (JSONException e) {
            Logger.logException(TAG, "postPassengerCreate", e);
            dialogHelper.hideFragmentProgress(EnrollmentVerificationFragment.this, progressBar);
            submitButton.setEnabled(true);
            dialogHelper.showUnknownErrorAlert(getActivity(), 10003);
        }
    }

    /**
     * PUTs the five consent flags for the user just stored by verifyAuthCode. On success the
     * reinstall flag, set false moments earlier in verifyAuthCode, is set true and enrollment
     * completes. On failure progress is hidden and the server's error is shown.
     */
    private void putAgreement() {
        Logger.logDebugMessage(TAG, "putAgreement");
        dialogHelper.showFragmentProgress(this, progressBar);

        try {
            JSONObject json = new JSONObject();
            json.put("ps", agreedService);
            json.put("lbs", agreedLocation);
            json.put("pi", agreedPersonalInfo);
            json.put("th", agreedThirdParty);
            json.put("adv", agreedAdvertising);
            // ApiUrls.PASSENGER_AGREEMENT is used as a format pattern filled with the stored user
            // id, so the id must already be saved when this runs.
            String url = String.format(ApiUrls.PASSENGER_AGREEMENT, AppPreferences.getInstance(getActivity()).getUserId());
            ApiClient.getInstance().put(url, 50004, json.toString(), new ApiListener() {
                @Override
                public void onSuccess(String responseString) {
                    AppPreferences.getInstance(getActivity()).setReinstallAccount(true);
                    onEnrollmentCompleted();
                }

                @Override
                public void onError(int httpCode, int errorCode, String title, String message) {
                    Logger.logWithPosition(TAG, "putAgreement", httpCode, errorCode, title, message);
                    if (getActivity() == null) {
                        return;
                    }
                    dialogHelper.hideProgress(getActivity(), progressBar);
                    dialogHelper.showNoActionErrorAlert(getActivity(), title, message);
                }
            }, getActivity());
        } catch (JSONException e) {
            Logger.logException(TAG, "putAgreement", e);
            dialogHelper.hideFragmentProgress(EnrollmentVerificationFragment.this, progressBar);
            dialogHelper.showUnknownErrorAlert(getActivity(), 50004);
        }
    }

    /**
     * The all-box ends up ticked only when all five boxes are ticked. For example, four ticked and
     * one blank leaves it unticked, and unticking any one clears it.
     */
    private void syncAgreeAllCheckBox() {
        agreeAllCheckBox.setChecked(verificationCheckBox.isChecked()
                && identificationCheckBox.isChecked()
                && personalInfoCheckBox.isChecked()
                && carrierCheckBox.isChecked()
                && thirdPartyCheckBox.isChecked());
    }

    /**
     * Does nothing without a live, non-finishing activity, because the AlertDialog needs that
     * activity's window. The label order in carriers decides the code each index maps to below.
     */
    private void showCarrierDialog() {
        if (getActivity() == null) {
            return;
        }
        if (getActivity().isFinishing()) {
            return;
        }
        final String[] carriers = {
                getString(R.string.enrollment_btn_label_skt),
                getString(R.string.enrollment_btn_label_kt),
                getString(R.string.enrollment_btn_label_lgu),
                getString(R.string.enrollment_btn_label_cheap_skt),
                getString(R.string.enrollment_btn_label_cheap_kt),
                getString(R.string.enrollment_btn_label_cheap_lgu)
        };
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setItems(carriers, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                carrierButton.setText(carriers[i]);
                // The first three entries map to "1" to "3", and the last three skip a value and
                // map to "5" to "7". For example, index 4 gives "6", and "4" is never produced.
                if (i < 3) {
                    mobileCarrier = "" + (i + 1);
                } else {
                    mobileCarrier = "" + (i + 2);
                }
            }
        });
        alertBuilder.show();
    }

    /**
     * Returns true only for text of at least eight characters whose first four digits form a year
     * from 1900 to the current year, next two a month from 1 to 12, and next two a day from 1 to
     * 31. Any parse failure is logged and returns false.
     */
    private boolean isValidBirthDate() {

        // Text shorter than eight characters fails at once. Longer text passes this check and is
        // judged on its first eight characters and the whole-value parse below.
        if (birthInput.getText() == null || birthInput.getText().toString().length() < 8) {
            return false;
        }

        String value = birthInput.getText().toString();

        try {
            // Example: "19900115" gives year 1990, month 1 and day 15 and passes. "20001301" fails
            // on month 13. "1990ab15" passes the year parse but throws on the whole-value parse
            // and returns false.
            int yearString = Integer.parseInt(value.substring(0, 4));

            int monthString = 0;
            int dayString = 0;

            // the whole value has to be numeric
            int intString = Integer.parseInt(value);

            Calendar calendar = Calendar.getInstance();
            // The upper bound is the current calendar year, so any later year fails.
            int currentYear = calendar.get(calendar.YEAR);

            if (yearString >= 1900 && yearString <= currentYear) {

                monthString = Integer.parseInt(value.substring(4, 6));

                if (monthString >= 1 && monthString <= 12) {

                    dayString = Integer.parseInt(value.substring(6, 8));

                    if (dayString >= 1 && dayString <= 31) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            Logger.logException(TAG, "isValidDateOfBirth", e);
            return false;
        }
    }

    /**
     * Reads the all-box's state after the click has already toggled it and copies it to the five
     * boxes. setChecked fires no OnClickListener, so copying never loops back into the sync
     * branch.
     */
    private final View.OnClickListener agreeAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cbEnrollmentAgreeAll: {
                    boolean checked = ((CheckBox)v).isChecked();
                    verificationCheckBox.setChecked(checked);
                    identificationCheckBox.setChecked(checked);
                    personalInfoCheckBox.setChecked(checked);
                    carrierCheckBox.setChecked(checked);
                    thirdPartyCheckBox.setChecked(checked);
                    break;
                }
                case R.id.cbEnrollmentVerification:
                case R.id.cbEnrollmentIdentification:
                case R.id.cbEnrollmentPersonalInfo:
                case R.id.cbEnrollmentCarrier:
                case R.id.cbEnrollmentThirdParty:
                    syncAgreeAllCheckBox();
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Taps less than 1000 ms after the last accepted one are dropped. For example, accepted at
        // 5000, a tap at 5600 is ignored and one at 6000 is accepted, since 1000 is not below
        // 1000.
        if (lastClickTime > 0 && SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        String title;
        String url;
        switch (v.getId()) {
            case R.id.btnEnrollmentVerificationDoc:
                title = getString(R.string.enrollment_label_tos_verification);
                url = ApiUrls.TOS_VERIFICATION;
                openWebView(title, url);
                break;
            case R.id.btnEnrollmentRequestVerificationCode: {
                // Requesting a code needs all five boxes and a valid birth date. The code field
                // then takes focus and the keyboard opens before the request is sent, so the user
                // can type as soon as the SMS arrives.
                if (verificationCheckBox.isChecked()
                        && identificationCheckBox.isChecked()
                        && personalInfoCheckBox.isChecked()
                        && carrierCheckBox.isChecked()
                        && thirdPartyCheckBox.isChecked()) {

                    if (!isValidBirthDate()) {
                        dialogHelper.showNoActionErrorAlert(getActivity(), null, getString(R.string.enrollment_verification_alert_title_date_of_birth));
                        return;
                    }

                    verificationCodeInput.requestFocus();
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(verificationCodeInput,0);
                    requestPhoneVerification();
                } else {
                    dialogHelper.showNoActionErrorAlert(getActivity(), null, getString(R.string.enrollment_verification_alert_title_term_of_service));
                }
                break;
            }
            case R.id.btnEnrollmentIdentificationDoc:
                title = getString(R.string.enrollment_label_tos_identification);
                url = ApiUrls.TOS_IDENTIFICATION;
                openWebView(title, url);
                break;
            case R.id.btnEnrollmentPersonalInfoDoc:
                title = getString(R.string.enrollment_label_tos_personal_info);
                url = ApiUrls.TOS_PERSONAL_INFO;
                openWebView(title, url);
                break;
            case R.id.btnEnrollmentCarrierDoc:
                title = getString(R.string.enrollment_label_tos_carrier);
                url = ApiUrls.TOS_CARRIER;
                openWebView(title, url);
                break;
            case R.id.btnEnrollmentThirdPartyDoc:
                title = getString(R.string.enrollment_label_tos_thirdparty);
                url = ApiUrls.TOS_THIRD_PARTY;
                openWebView(title, url);
                break;
            // The chosen button gets the bordered background and dark text, and the other gets a
            // transparent background and grey text. Only gender is read by the first request.
            case R.id.btnEnrollmentMale:
                gender = Gender.M;
                maleButton.setBackgroundResource(R.drawable.layer_gray_border);
                maleButton.setTextColor(getResources().getColor(R.color.black1E));
                femaleButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                femaleButton.setTextColor(getResources().getColor(R.color.gray9A));
                break;
            case R.id.btnEnrollmentFemale:
                gender = Gender.F;
                femaleButton.setBackgroundResource(R.drawable.layer_gray_border);
                femaleButton.setTextColor(getResources().getColor(R.color.black1E));
                maleButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                maleButton.setTextColor(getResources().getColor(R.color.gray9A));
                break;
            // Same pattern as the gender pair, but for the foreigner flag sent in the first
            // request.
            case R.id.btnEnrollmentNative:
                foreigner = false;
                nativeButton.setBackgroundResource(R.drawable.layer_gray_border);
                nativeButton.setTextColor(getResources().getColor(R.color.black1E));
                foreignerButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                foreignerButton.setTextColor(getResources().getColor(R.color.gray9A));
                break;
            case R.id.btnEnrollmentForeigner:
                foreigner = true;
                foreignerButton.setBackgroundResource(R.drawable.layer_gray_border);
                foreignerButton.setTextColor(getResources().getColor(R.color.black1E));
                nativeButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                nativeButton.setTextColor(getResources().getColor(R.color.gray9A));

                // Only the foreigner choice is tracked, once per accepted tap. Choosing native
                // sends no event.
                tracker.logEvent(getActivity(), "VERIFYING_USER_FOREIGNER");
                AppsFlyerLib.getInstance().trackEvent(getActivity(), "VERIFYING_USER_FOREIGNER", null);

                break;
            case R.id.btnEnrollmentCarrer:
                showCarrierDialog();
                break;
            // The keyboard is hidden first. A code shorter than six characters is rejected locally
            // before the consent check, so no request is sent.
            case R.id.btnEnrollment:
                dialogHelper.hideKeyboard(getActivity());
                if (verificationCodeInput.getText() == null || verificationCodeInput.getText().toString().length() < 6) {
                    dialogHelper.showNoActionErrorAlert(getActivity(), null, getString(R.string.enrollment_verification_alert_title_invalid_code));
                    return;
                }
                if (verificationCheckBox.isChecked()
                        && identificationCheckBox.isChecked()
                        && personalInfoCheckBox.isChecked()
                        && carrierCheckBox.isChecked()
                        && thirdPartyCheckBox.isChecked()) {

                    verifyAuthCode();
                } else {
                    dialogHelper.showNoActionErrorAlert(getActivity(), null, getString(R.string.enrollment_verification_alert_title_term_of_service));
                }
                break;
            case R.id.iBtnEnrollmentBack:
                // Leaves this step through the activity's own back handling.
                getActivity().onBackPressed();
                break;
            default:
                break;
        }
    }
}
