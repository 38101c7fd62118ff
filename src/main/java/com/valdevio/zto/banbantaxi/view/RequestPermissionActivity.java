package com.valdevio.zto.banbantaxi.view;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

import com.appsflyer.AppsFlyerLib;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.util.CustomDialog;
import com.valdevio.zto.banbantaxi.util.UiComponents;

/**
 * 스마트폰 위치 정보, 전화번호 접근 권한 요청을 처리하는 화면입니다.
 */
public class RequestPermissionActivity extends Activity implements View.OnClickListener {
    /**
     * Every request on this screen uses this one code, so onRequestPermissionsResult handles phone
     * and location answers the same way.
     */
    private static final int REQUEST_PERM_DIALOG = 100;

    private AppUtil appUtil = new AppUtil();

    private UiComponents statusBarHelper = new UiComponents();

    // Intent 의 requestPermission 값이 1000 으로 호출된 경우 true (결과를 돌려주고 종료)
    private boolean fromSettings = false;

    // 두 번 클릭 처리를 위한 마지막 클릭 시간 기록
    private long lastClickTime = 0;

    /**
     * 위치 정보 및 전화번호 접근 권한 요청입니다.
     */
    public void checkAndRequestPermissions() {

        // Below API 23, permissions are granted at install time, so the checks are skipped and the
        // flow goes straight on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            /*
             * API 29 이하에서는 READ_PHONE_STATE, API 30 이상에서는 READ_PHONE_NUMBERS 퍼미션을 요청합니다.
             */
            String phoneStatePermission;

            // Greater than Q means API 30 or higher.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                // API 30 이상
                phoneStatePermission = Manifest.permission.READ_PHONE_NUMBERS;
            } else {
                // API 29 이하
                phoneStatePermission = Manifest.permission.READ_PHONE_STATE;
            }

            int permissionCheck = ContextCompat.checkSelfPermission(this, phoneStatePermission);
            // The phone permission is settled first; location is checked only once it is granted.
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

                // Rationale Dialog 와 같이 커스텀한 다이얼로그를 노출한 후 퍼미션을 요청하도록 처리
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, phoneStatePermission)) {
                    showRationaleDialog(getString(R.string.req_perm_alert_title), getString(R.string.req_perm_alert_msg_phone_state), new String[]{ phoneStatePermission });
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{ phoneStatePermission }, REQUEST_PERM_DIALOG);
                }

                // Returning here leaves the rest of the chain to onRequestPermissionsResult, which
                // calls this method again after a grant.
                return;
            }

            // 스마트폰 전화 접근 권한을 체크한 후 위치 정보 접근 권한 체크 처리입니다.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // 위 스마트폰 전화 접근 권한 체크 처리와 마찬가지로 필요 시 사용자에게 설명 문구를 먼저 보여줍니다.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // Both location permissions are requested together, and this block runs if
                    // either one is missing.
                    showRationaleDialog(
                        getString(R.string.req_perm_alert_title), getString(R.string.req_perm_alert_msg_location)
                        , new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION });
                } else {
                    ActivityCompat.requestPermissions(this
                        , new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, REQUEST_PERM_DIALOG);
                }

                return;
            }
        }

        // Reached only when every needed permission is granted or the device is below API 23.
        proceedToNext();
    }

    /**
     * 권한 허용 후 다음 단계로 넘어가는 메소드입니다.
     */
    public void proceedToNext() {
        // Caller mode returns RESULT_OK to the caller; otherwise the home screen is opened. This
        // screen finishes in both cases.
        if (fromSettings) {
            /*
             * 호출한 화면으로 결과를 돌려주고 종료합니다.
             */
            appUtil.logEvent(this, "APP_PERMISSION_NEXT");
            AppsFlyerLib.getInstance().trackEvent(this, "APP_PERMISSION_NEXT", null);
            setResult(Activity.RESULT_OK);
        } else {
            /*
             * 홈 화면으로 이동합니다.
             */
            Intent intentHome = new Intent();
            intentHome.setClass(this, HomeActivity.class);
            // CLEAR_TOP removes activities above an existing HomeActivity in the task instead of
            // stacking another one on top.
            intentHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentHome);
        }

        finish();
    }

    /**
     * 권한 요청 Dialog 를 노출하기 전 커스텀 Dialog 를 Show 처리하는 메소드입니다.
     *
     * @param title      타이틀
     * @param message    메시지 내용
     * @param permission 권한을 요청하기 위한 permission 값
     */
    public void showRationaleDialog(String title, String message, final String[] permission) {

        // No dialog is shown once the activity is finishing, since its window is going away.
        if (!isFinishing()) {
            CustomDialog.Builder builder = new CustomDialog.Builder(this);
            builder.setMessage(message);
            builder.setTitle(title);

            // 확인 버튼에 대한 Listener
            builder.setNeutralButton(R.string.common_alert_btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The same request code is sent, so the answer comes back through the same
                    // result handler.
                    ActivityCompat.requestPermissions(RequestPermissionActivity.this, permission, REQUEST_PERM_DIALOG);
                }
            });

            builder.create().show();
        }
    }

    /**
     * 권한 허용을 거부했을 때 에러 처리를 위해 커스텀 Dialog 를 노출하는 메소드입니다.
     */
    public void showDeniedDialog() {

        if (!isFinishing()) {
            CustomDialog.Builder builder = new CustomDialog.Builder(this);
            builder.setMessage(R.string.req_perm_alert_msg_denied);
            builder.setTitle(R.string.req_perm_alert_title);
            builder.setNeutralButton(R.string.common_alert_btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 결과를 취소로 설정하고 종료 처리
                    setResult(Activity.RESULT_CANCELED);
                    // A denial ends this screen with RESULT_CANCELED; no retry is offered here.
                    finish();
                }
            });

            builder.create().show();
        }
    }

    /**
     * Android Back 키 처리입니다.
     * BACK 키 입력시, 결과를 취소로 설정하고 화면을 종료시킵니다.
     */
    @Override
    public void onBackPressed() {
        appUtil.logEvent(this, "APP_PERMISSION_AOSBACK");
        AppsFlyerLib.getInstance().trackEvent(this, "APP_PERMISSION_AOSBACK", null);

        // Back counts as a cancel for the caller, after the event is logged.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * 이벤트 핸들러입니다.
     *
     * @param v View
     */
    @Override
    public void onClick(View v) {

        // 두 번 클릭 방지 (마지막 클릭 후 1초 동안은 클릭하지 않은 것처럼 처리)
        if (lastClickTime > 0 && SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            // Clicks within 1000 ms of the last accepted click are dropped, and the first click
            // always passes because lastClickTime starts at 0. With a click accepted at 5000 ms,
            // one at 5600 ms is ignored and one at 6100 ms passes.
            return;
        }
        // This is updated only for accepted clicks, so ignored clicks do not extend the window.
        lastClickTime = SystemClock.elapsedRealtime();

        switch (v.getId()) {
            case R.id.btnReqPermOk:
                checkAndRequestPermissions();
                break;
        }
    }

    /**
     * 화면 생성 시 초기화를 수행합니다.
     *
     * @param savedInstanceState Saved Instance State
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_permission);

        // Status Bar 영역 색상 지정 처리
        int statusBarColor = R.color.white;
        UiComponents.setStatusBarColor(this, statusBarColor);

        Button btnReqPermOk = findViewById(R.id.btnReqPermOk);
        btnReqPermOk.setOnClickListener(this);

        TextView tvReqPermLocationContents = findViewById(R.id.tvReqPermLocationContents);
        TextView tvReqPermPhoneStateContents = findViewById(R.id.tvReqPermPhoneStateContents);

        /*
         * 호출 시 requestPermission 값으로 1000 이 전달되면 결과를 돌려주는 모드로 동작합니다.
         */
        int requestCode = getIntent().getIntExtra("requestPermission", 0);
        // A missing extra reads as 0, which selects home mode.
        fromSettings = (requestCode == 1000);

        appUtil.logEvent(this, "APP_PERMISSION");
        AppsFlyerLib.getInstance().trackEvent(this, "APP_PERMISSION", null);
    }

    /**
     * 권한 요청에 대한 처리를 합니다.
     *
     * @param requestCode  요청 시 보낸 Request Code
     * @param permissions  요청한 권한들
     * @param grantResults 요청 시 선택한 Result
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // A cancelled request gives empty arrays and falls to the denied dialog. Only the
            // first result is checked, so for the location pair the fine location answer decides.
            case REQUEST_PERM_DIALOG: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 허용된 경우 남은 권한을 다시 확인합니다.
                    checkAndRequestPermissions();
                } else {
                    showDeniedDialog();
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
