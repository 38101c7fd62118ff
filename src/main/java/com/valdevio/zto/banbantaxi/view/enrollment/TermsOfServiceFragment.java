/*
 * Presents the terms-of-service consent step: four required checkboxes, one optional event
 * checkbox, an agree-all checkbox, and buttons that open each document in WebViewActivity. The
 * host activity must implement OnTOSFragmentListener, which receives onAgreeChanged with the
 * optional checkbox's state once the user may proceed. The public updated flag, set before
 * onActivityCreated, picks the flow. When it is true, the revised-terms notice is shown and the
 * agree button sends the choices to the server through putAgreement; otherwise showAlert checks
 * the required boxes locally. updateAgreeState and the agree-all handler keep the agree button
 * enabled only while every required box is checked.
 */
package com.valdevio.zto.banbantaxi.view.enrollment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.appsflyer.AppsFlyerLib;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.api.ApiClient;
import com.valdevio.zto.banbantaxi.api.ApiListener;
import com.valdevio.zto.banbantaxi.util.ApiUrls;
import com.valdevio.zto.banbantaxi.util.AppPreferences;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.util.CustomDialog;
import com.valdevio.zto.banbantaxi.util.Logger;
import com.valdevio.zto.banbantaxi.util.UiComponents;
import com.valdevio.zto.banbantaxi.view.WebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class TermsOfServiceFragment extends Fragment implements View.OnClickListener {

    public static TermsOfServiceFragment newInstance() {
        return new TermsOfServiceFragment();
    }

    /**
     * Set in onAttach from the host context.
     */
    private OnTOSFragmentListener listener;

    public interface OnTOSFragmentListener {
        void onAgreeChanged(boolean agree);
    }

    private AppUtil analytics = new AppUtil();

    /**
     * Must be set before onActivityCreated runs, where it chooses the notice's visibility and the
     * analytics event; onClick also reads it to choose the agree-button branch.
     */
    public boolean updated;
    private LinearLayout updatedLayout;

    /**
     * The four required boxes are banbantaxi, location, personal info and third party. The event
     * box is optional, and the agree-all box is derived from all five.
     */
    private CheckBox agreeAllCheckBox, banbantaxiCheckBox, locationCheckBox, personalInfoCheckBox, thirdPartyCheckBox, eventCheckBox;
    private Button agreeButton;

    /**
     * Shows and hides the progress bar and the error alerts around the agreement request.
     */
    private UiComponents agreementHelper = new UiComponents();
    private ProgressBar progressBar;

    /**
     * Passes only the optional event consent. By the time this runs, the required consents are
     * already checked, either through the enabled agree button or through showAlert's check.
     */
    private void notifyListener() {

        if (listener != null) {
            listener.onAgreeChanged(eventCheckBox.isChecked());
        }
    }

    /**
     * The title extra is left out when the title is null or empty, so in that case the activity
     * receives only the URL.
     */
    private void openWebView(String webviewTitle, String webviewUrl) {

        Intent intent = new Intent();
        intent.setClass(getActivity(), WebViewActivity.class);

        if (webviewTitle != null && webviewTitle.length() > 0) {
            intent.putExtra("webviewTitle", webviewTitle);
        }

        intent.putExtra("webviewUrl", webviewUrl);

        startActivity(intent);
    }

    /**
     * Sends all five checkbox states as booleans in one PUT to the agreement URL for the stored
     * user id, tagged with transaction code 50004, which also marks the unknown-error alert. The
     * listener is told only after the server accepts. An error keeps the user on this screen and
     * shows an alert.
     */
    private void putAgreement() {

        // show progress
        agreementHelper.showFragmentProgress(this, progressBar);

        try {
            JSONObject json = new JSONObject();
            json.put("ps", banbantaxiCheckBox.isChecked());
            json.put("lbs", locationCheckBox.isChecked());
            json.put("pi", personalInfoCheckBox.isChecked());
            json.put("th", thirdPartyCheckBox.isChecked());
            json.put("adv", eventCheckBox.isChecked());

            // ApiUrls.agreementUrl is a format string that takes the user id.
            String url = String.format(ApiUrls.agreementUrl, AppPreferences.getInstance(getActivity()).getUserId());

            ApiClient.getInstance().put(url, 50004, json.toString(), new ApiListener() {
                @Override
                public void onError(int transactionCode, int httpCode, String errCode, String errMsg) {

                    Logger.logWithPosition("TermsOfServiceFragment", "putAgreement", transactionCode, httpCode, errCode, errMsg);

                    // The error can come after the user has left the app with back; there is no
                    // window to unblock or alert to show then.
                    if (getActivity() == null) {
                        return;
                    }

                    agreementHelper.hideProgress(getActivity(), progressBar);

                    agreementHelper.showNoActionErrorAlert(getActivity(), errCode, errMsg);
                }

                @Override
                public void onSuccess(String body) {

                    agreementHelper.hideFragmentProgress(TermsOfServiceFragment.this, progressBar);

                    notifyListener();
                }
            }, getActivity());
        } catch (JSONException e) {
            // If building the body fails, no request is sent; the progress is hidden and the
            // generic alert is shown under the same transaction code.
            Logger.logException("TermsOfServiceFragment", "putAgreement", e);
            agreementHelper.hideFragmentProgress(this, progressBar);
            agreementHelper.showUnknownErrorAlert(getActivity(), 50004);
        }
    }

    /**
     * Local check for the flow where updated is false: it goes on only when all four required
     * boxes are checked. Otherwise it shows the terms alert, which is skipped when the activity is
     * gone or finishing so no dialog is attached to a closing window.
     */
    public void showAlert() {

        // 필수 약관에 모두 동의한 경우에만 다음 단계로 진행
        if (banbantaxiCheckBox.isChecked() && locationCheckBox.isChecked() &&
            personalInfoCheckBox.isChecked() && thirdPartyCheckBox.isChecked()) {
            notifyListener();
        } else {
            if (getActivity() != null) {
                 if (!getActivity().isFinishing()) {
                     CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
                     builder.setMessage(getResources().getString(R.string.alert_msg_tos));
                     builder.setTitle(getResources().getString(R.string.alert_title_tos));
                     builder.setNeutralButton(R.string.common_alert_btn_ok, null);

                     CustomDialog alertDialog = builder.create();
                     alertDialog.show();
                }
            }
        }
    }


    /**
     * Agree-all reflects whether all five boxes are checked, while the button depends only on the
     * four required ones. For example, with the four required boxes checked and the event box
     * unchecked, the button is enabled and agree-all is cleared.
     */
    public void updateAgreeState() {

        // 개별 약관 동의 상태에 따라 전체 동의 체크박스와 동의 버튼 상태를 갱신한다.
        if (banbantaxiCheckBox.isChecked() && locationCheckBox.isChecked() && personalInfoCheckBox.isChecked() &&
            thirdPartyCheckBox.isChecked()) {

            agreeButton.setEnabled(true);

            if (eventCheckBox.isChecked()) {
                agreeAllCheckBox.setChecked(true);
            }else {
                agreeAllCheckBox.setChecked(false);
            }
        } else {
            agreeAllCheckBox.setChecked(false);
            agreeButton.setEnabled(false);
        }
    }

    /**
     * Runs after onCreateView, so updatedLayout is already bound here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        Logger.logDebugMessage("TermsOfServiceFragment", "onActivityCreated");

        super.onActivityCreated(savedInstanceState);

        if (updated) {
            updatedLayout.setVisibility(View.VISIBLE);

            analytics.logEvent(getActivity(), "TERM_OF_SERVICE_UPDATED");
            AppsFlyerLib.getInstance().trackEvent(getActivity(), "TERM_OF_SERVICE_UPDATED", null);
        } else {
            updatedLayout.setVisibility(View.GONE);

            analytics.logEvent(getActivity(), "TERM_OF_SERVICE");
            AppsFlyerLib.getInstance().trackEvent(getActivity(), "TERM_OF_SERVICE", null);
        }
    }

     @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        Logger.logDebugMessage("TermsOfServiceFragment", "onAttach");

        // Fails at attach time, so later uses of listener need no cast check.
        if (!(context instanceof OnTOSFragmentListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnTOSFragmentListener");
        }

        listener = (OnTOSFragmentListener)context;

        // Runs after super.onAttach, so getActivity returns the host.
        UiComponents.setStatusBarColor(getActivity(), R.color.white);
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        // The button is enabled only while the four required boxes are checked, so putAgreement is
        // never reached without them. The NEXT event is logged whichever branch runs.
        if (id == R.id.btnTosAgreeTerms) {
            if (updated) {
                putAgreement();
            } else {
                showAlert();
            }

            analytics.logEvent(getActivity(), "TERM_OF_SERVICE_NEXT");
            AppsFlyerLib.getInstance().trackEvent(getActivity(), "TERM_OF_SERVICE_NEXT", null);
        } else if (id == R.id.cbTosAgreeAll) {
            // A CheckBox has already toggled before its click listener runs, so isChecked gives
            // the new state. Checking it checks all five boxes, which also fills the required set
            // that the button needs.
            boolean checkedState = ((CheckBox)v).isChecked();
            banbantaxiCheckBox.setChecked(checkedState);
            locationCheckBox.setChecked(checkedState);
            personalInfoCheckBox.setChecked(checkedState);
            thirdPartyCheckBox.setChecked(checkedState);
            eventCheckBox.setChecked(checkedState);

            agreeButton.setEnabled(checkedState);
        } else if (id == R.id.btnTosSandboxNoti) {
            openWebView(getResources().getString(R.string.tos_label_sandbox), ApiUrls.sandboxNotiUrl);
        } else if (id == R.id.ibtnTosBanbantaxiMore) {
            openWebView(getResources().getString(R.string.tos_label_banbantaxi), ApiUrls.banbantaxiTermsUrl);
        } else if (id == R.id.ibtnTosLocationMore) {
            openWebView(getResources().getString(R.string.tos_label_location), ApiUrls.locationTermsUrl);
        } else if (id == R.id.ibtnTosPersonalInfoMore) {
            openWebView(getResources().getString(R.string.tos_label_personal_info), ApiUrls.personalInfoTermsUrl);
        } else if (id == R.id.ibtnTosThirdPartyProvidingInfoMore) {
            openWebView(getResources().getString(R.string.tos_label_third_party_providing_info), ApiUrls.thirdPartyTermsUrl);
        } else if (id == R.id.ibtnTosEventMore) {
            openWebView(getResources().getString(R.string.tos_label_event), ApiUrls.eventTermsUrl);
        } else if (id == R.id.cbTosBanbantaxi || id == R.id.cbTosLocation || id == R.id.cbTosPersonalInfo ||
                id == R.id.cbTosThirdPartyProvidingInfo || id == R.id.cbTosEvent) {

            // Any change to a single box recomputes the button and the agree-all state.
            updateAgreeState();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.logDebugMessage("TermsOfServiceFragment", "onCreate");

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Logger.logDebugMessage("TermsOfServiceFragment", "onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_terms_of_service, container, false);

        // 약관 개정 안내 부분 링크 및 이벤트 처리 코딩 --- s
        updatedLayout = rootView.findViewById(R.id.llTosUpdated);
        TextView tvUpdatedDesc = rootView.findViewById(R.id.tvTosUpdateDesc);
        // Html.fromHtml turns the markup in the string resource into styled text.
        tvUpdatedDesc.setText(Html.fromHtml(getResources().getString(R.string.tos_label_updated_desc)));
        // 약관 개정 안내 부분 링크 및 이벤트 처리 코딩 --- e


        agreeAllCheckBox = rootView.findViewById(R.id.cbTosAgreeAll);
        agreeAllCheckBox.setOnClickListener(this);
        banbantaxiCheckBox = rootView.findViewById(R.id.cbTosBanbantaxi);
        banbantaxiCheckBox.setOnClickListener(this);
        locationCheckBox = rootView.findViewById(R.id.cbTosLocation);
        locationCheckBox.setOnClickListener(this);
        personalInfoCheckBox = rootView.findViewById(R.id.cbTosPersonalInfo);
        personalInfoCheckBox.setOnClickListener(this);
        thirdPartyCheckBox = rootView.findViewById(R.id.cbTosThirdPartyProvidingInfo);
        thirdPartyCheckBox.setOnClickListener(this);
        eventCheckBox = rootView.findViewById(R.id.cbTosEvent);
        eventCheckBox.setOnClickListener(this);
        agreeButton = rootView.findViewById(R.id.btnTosAgreeTerms);
        // Stays disabled until updateAgreeState or the agree-all handler enables it.
        agreeButton.setEnabled(false);
        agreeButton.setOnClickListener(this);


        Button sandboxBtn = rootView.findViewById(R.id.btnTosSandboxNoti);
        // ORs in the underline flag so the paint's other flags are kept.
        sandboxBtn.setPaintFlags(sandboxBtn.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
        sandboxBtn.setOnClickListener(this);

        ImageButton banbantaxiMoreBtn = rootView.findViewById(R.id.ibtnTosBanbantaxiMore);
        banbantaxiMoreBtn.setOnClickListener(this);
        ImageButton locationMoreBtn = rootView.findViewById(R.id.ibtnTosLocationMore);
        locationMoreBtn.setOnClickListener(this);
        ImageButton personalInfoMoreBtn = rootView.findViewById(R.id.ibtnTosPersonalInfoMore);
        personalInfoMoreBtn.setOnClickListener(this);
        ImageButton thirdPartyProvidingInfoMoreBtn = rootView.findViewById(R.id.ibtnTosThirdPartyProvidingInfoMore);
        thirdPartyProvidingInfoMoreBtn.setOnClickListener(this);
        ImageButton eventMoreBtn = rootView.findViewById(R.id.ibtnTosEventMore);
        eventMoreBtn.setOnClickListener(this);

        // agreementHelper shows and hides this bar during putAgreement.
        progressBar = rootView.findViewById(R.id.progressBar);

        return rootView;
    }

}
