/*
 * Builds the settings screen as a list of menu rows and routes each row tap to a web page, another
 * screen or a server update. The event-agreement state lives in the eventAgreed field, which
 * starts from the value saved in AppPreferences, is then replaced by the server value from a GET
 * request, and is flipped only after a PUT request succeeds. Every change to that field is pushed
 * to the list through refreshMenuItem, which updates the row's item and asks the adapter to redraw
 * that single row. The rows are matched to actions by index, so the order of items in onCreate,
 * the click switch and the position passed to loadUserSetting must stay in step.
 */
package com.valdevio.zto.banbantaxi.view;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appsflyer.AppsFlyerLib;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.api.ApiClient;
import com.valdevio.zto.banbantaxi.api.ApiListener;
import com.valdevio.zto.banbantaxi.model.PopupMessage;
import com.valdevio.zto.banbantaxi.util.ApiUrls;
import com.valdevio.zto.banbantaxi.util.AppPreferences;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.util.Logger;
import com.valdevio.zto.banbantaxi.util.UiComponents;
import com.valdevio.zto.banbantaxi.view.adapter.SingleLineAdapter;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 환경 설정 화면입니다.
 */
public class SettingActivity extends AppCompatActivity {
    /**
     * Current event-agreement state shown in row 1, and the value that the next toggle request
     * negates.
     */
    private boolean eventAgreed;

    private RecyclerView.LayoutManager layoutManager;
    private SingleLineAdapter settingAdapter;
    private RecyclerView recyclerView;
    /**
     * Backing list for settingAdapter; positions in it are the same indexes the click switch uses.
     */
    private ArrayList<PopupMessage> menuItems = new ArrayList<>();

    private UiComponents uiHelper = new UiComponents();

    /**
     * 사용자 세팅 값을 조회합니다.
     * @param position menuItem 에서의 이벤트 동의 항목 위치 값
     */
    private void loadUserSetting(final int position) {
        // The user id from preferences is formatted into the settings URL template; the PUT in
        // toggleEventAgreement builds the same URL.
        String requestUrl = String.format(ApiUrls.USER_SETTING_URL, AppPreferences.getInstance(this).getUserId());
        ApiClient.getInstance().get(requestUrl, 80001, new ApiListener() {
            @Override
            public void onError(int apiCode, int errorCode, final String errorTitle, final String errorMessage) {
                Logger.logWithPosition("SettingActivity", "getUserSetting", apiCode, errorCode, errorTitle, errorMessage);
            }

            @Override
            public void onSuccess(String responseMessage) {
                try {
                    // getBoolean throws if a key is missing; if "homo" is missing, eventAgreed and
                    // the adv preference are already updated, but the matching preference and the
                    // row are not.
                    JSONObject responseJson = new JSONObject(responseMessage);
                    eventAgreed = responseJson.getBoolean("adv");

                    AppPreferences.getInstance(SettingActivity.this).setSettingAdv(eventAgreed);
                    // Stores the "homo" value so a later toggle can send it back unchanged.
                    AppPreferences.getInstance(SettingActivity.this).setSettingMatching(responseJson.getBoolean("homo"));

                    refreshMenuItem(position);

                } catch (Exception e) {
                    Logger.logException("SettingActivity", "getUserSetting", e);
                }
            }
        }, this);
    }

    /**
     * Opens WebViewActivity with the row title and URL as extras.
     */
    private void openWebPage(String pageTitle, String pageUrl) {
        Intent intentWebpage = new Intent();
        intentWebpage.setClass(this, WebViewActivity.class);

        intentWebpage.putExtra("webviewTitle", pageTitle);
        intentWebpage.putExtra("webviewUrl", pageUrl);

        startActivity(intentWebpage);

        // Activity 호출 애니메이션 처리
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * 이벤트 동의 및 마케팅 정보 수신 동의 여부를 Update 합니다.
     *
     * @param position menuItem 에서의 이벤트 동의 항목 위치 값
     */
    private void toggleEventAgreement(final int position) {
        try {
            // 사용자 개인화 정보 설정 요청 Request String 을 생성합니다.
            JSONObject requestParam = new JSONObject();
            // The body sends the stored matching value unchanged with the negated adv value, so
            // only the event agreement changes on the server.
            requestParam.put("passengerId", AppPreferences.getInstance(this).getUserId());
            requestParam.put("homo", AppPreferences.getInstance(SettingActivity.this).getSettingMatching());
            // Sends the opposite of the current state without changing eventAgreed yet; for
            // example, true sends false here, and the field becomes false only in onSuccess.
            requestParam.put("adv", !eventAgreed);

            String requestUrl = String.format(ApiUrls.USER_SETTING_URL, AppPreferences.getInstance(this).getUserId());
            ApiClient.getInstance().put(requestUrl, 80001, requestParam.toString(), new ApiListener() {
                @Override
                public void onError(int apiCode, int errorCode, final String errorTitle, final String errorMessage) {
                    Logger.logWithPosition("SettingActivity", "vsetEventAgreementSetting", apiCode, errorCode, errorTitle, errorMessage);
                    // On failure eventAgreed is left as it was, so the row keeps showing the
                    // previous state.
                    uiHelper.showNoActionErrorAlert(SettingActivity.this, errorTitle, errorMessage);
                }

                @Override
                public void onSuccess(String responseMessage) {
                    // Flips the field only after the server accepts the change, matching the value
                    // that was sent.
                    eventAgreed = !eventAgreed;
                    // 이벤트 동의 및 마케팅 정보 수신 동의 여부 AppPreference 값 업데이트
                    AppPreferences.getInstance(SettingActivity.this).setSettingAdv(eventAgreed);

                    refreshMenuItem(position);
                }
            }, this);

        } catch (Exception e) {
            Logger.logException("SettingActivity", "setEventAgreementSetting", e);
            // Reached when building the JSON body throws, so no request is sent and eventAgreed
            // stays the same.
            uiHelper.showUnknownErrorAlert(this, 80001);
        }
    }

    /**
     * Writes eventAgreed into the row's cancelable flag, which is the field this row uses for its
     * on/off state, then redraws only that row.
     */
    private void refreshMenuItem(final int position) {
        // 이벤트 동의 및 마케팅 정보 수신 동의 여부 State Update
        menuItems.get(position).setCancelable(eventAgreed);
        settingAdapter.notifyItemChanged(position);
    }

    /**
     * Android Back 버튼 클릭 이벤트를 처리하기 위해 상속 받은 메소드입니다.
     */
    @Override
    public void onBackPressed() {
        // super finishes the activity first, so the exit animation set next is applied to that
        // finish.
        super.onBackPressed();

        // Activity 종료 애니메이션 처리
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * 화면 생성 시 초기화를 수행합니다.
     *
     * @param savedInstanceState Saved Instance State
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // 커스텀 Action Bar 를 설정합니다.
        uiHelper.setCustomActionBarRes(this, getLayoutInflater(), getSupportActionBar() , R.string.app_info_title, true);

        new AppUtil().logEvent(this, "SETTING");
        // 이벤트 동의 및 마케팅 정보 수신 동의 여부 초기 값 설정
        eventAgreed = AppPreferences.getInstance(this).getSettingAdv();
        AppsFlyerLib.getInstance().trackEvent(this, "SETTING", null);

        menuItems.add(new PopupMessage(getString(R.string.app_info_label_faq)));
        // Index 1 is the row that toggleEventAgreement and loadUserSetting(1) refer to; the third
        // argument sets its initial state.
        menuItems.add(new PopupMessage(getString(R.string.app_info_label_event_agreement), null, eventAgreed));
        menuItems.add(new PopupMessage(getString(R.string.app_info_label_personal_info)));
        menuItems.add(new PopupMessage(getString(R.string.app_info_label_location)));
        menuItems.add(new PopupMessage(getString(R.string.app_info_label_tos)));
        menuItems.add(new PopupMessage(getString(R.string.app_info_label_open_source_license)));

        // Fallback label kept if the package lookup below throws.
        String appVersionName = "v1.0";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Builds the label from versionName; with versionName "2.3" and versionCode 15, a
            // debug build shows "v2.3.15" and other builds show "v2.3".
            appVersionName = "v" + packageInfo.versionName;

            if (ApiUrls.isDebug) {
                appVersionName += ("." + packageInfo.versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException("SettingActivity", "onCreate", e);
        }
        // Index 6 has no case in the click switch, so tapping the version row does nothing.
        menuItems.add(new PopupMessage(getString(R.string.app_info_label_app_version), appVersionName));
        menuItems.add(new PopupMessage(getString(R.string.mate_setting_title)));

        recyclerView = findViewById(R.id.rvSetting);
        // The list's own size does not change when item contents change, so updates to one row do
        // not trigger a full relayout.
        recyclerView.setHasFixedSize(true);

        // add a divider after each item for more clarity
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // specify an adapter
        settingAdapter = new SingleLineAdapter(menuItems);
        settingAdapter.setItemClickListener(new SingleLineAdapter.SingleLineClickListener() {
            @Override
            public void onItemClick(int position, View v) {

                // Case numbers must match the order of menuItems.add calls above; inserting a row
                // shifts every later index.
                switch (position) {
                    case 0: // FAQ
                        openWebPage(menuItems.get(position).getTitle(), ApiUrls.FAQ_URL);
                        break;
                    case 1: // 이벤트 동의 및 마케팅 정보 수신 동의
                        toggleEventAgreement(position);
                        break;
                    case 2: // 개인 정보 사용 동의서
                        openWebPage(menuItems.get(position).getTitle(), ApiUrls.PERSONAL_INFO_URL);
                        break;
                    case 3: // 위치정보 처리 방침
                        openWebPage(menuItems.get(position).getTitle(), ApiUrls.LOCATION_URL);
                        break;
                    case 4: // 사용 약관
                        openWebPage(menuItems.get(position).getTitle(), ApiUrls.TOS_URL);
                        break;
                    case 5: // 오픈 소스 라이센스
                        openWebPage(menuItems.get(position).getTitle(), ApiUrls.OPEN_SOURCE_LICENSE_URL);
                        break;
                    case 7: // mate setting
                        // Opens the mate settings screen without the slide animation that
                        // openWebPage applies.
                        startActivity(new Intent(SettingActivity.this, MateSettingActivity.class));
                        break;
                }
            }
        });
        // The adapter is attached before loadUserSetting so that refreshMenuItem can redraw the
        // row when the response arrives.
        recyclerView.setAdapter(settingAdapter);

        // 화면 최초 호출 시, 서버에 저장되어 있는 이벤트 동의 및 마케팅 정보 수신 동의 값을 조회합니다.
        loadUserSetting(1);
    }
}
