/*
 * Shows the user's point balance above two tabs, one for receiving free points and one for point
 * history, and opens help or point-code dialogs. onCreate wires the header buttons, builds a
 * ViewPager with the two fragments and binds it to a TabLayout with custom tab views. The
 * fragments call back through onMenuLoaded/onListLoaded once points are fetched, and the header
 * then rereads the shared PointInfoRepository singleton. Tab switches, back presses and point-code
 * dialogs each log an analytics event through both AppUtil and AppsFlyer.
 */
package com.valdevio.zto.banbantaxi.view;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.appsflyer.AppsFlyerLib;
import com.google.android.material.tabs.TabLayout;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.model.KntResourceConfig;
import com.valdevio.zto.banbantaxi.util.AppPreferences;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.util.CustomDialog;
import com.valdevio.zto.banbantaxi.util.UiComponents;
import com.valdevio.zto.banbantaxi.view.adapter.PagerAdapter;
import com.valdevio.zto.banbantaxi.view.enrollment.PointHistoryFragment;
import com.valdevio.zto.banbantaxi.view.enrollment.PointMenuFragment;
import com.valdevio.zto.banbantaxi.viewmodel.PointInfoRepository;

/**
 * 無料ポイント受取のアクティビティ
 */
public class PointActivity extends AppCompatActivity implements View.OnClickListener, PointMenuFragment.OnPointMenuFragmentListener, PointHistoryFragment.OnPointHistoryFragmentListener {

    /**
     * Helper for analytics logging, number formatting and dp conversion used throughout this
     * activity.
     */
    private AppUtil appHelper = new AppUtil();
    private UiComponents uiHelper = new UiComponents();

    private Button btnHelp;
    private Button btnAnnPointHelp;
    private TextView tvAvailablePoint;
    private TextView tvTotalPoint;
    private TextView tvAnnPoint;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private KntResourceConfig pointConfig;
    /**
     * Elapsed-realtime timestamp of the last accepted click; 0 until the first click, which the
     * debounce in onClick uses to let that click through.
     */
    private long lastClickTime;

    /**
     * TabLayoutカスタムビュー生成
     * @param tabTitle TabのTitle
     * @return viewTab View obj
     */
    private View createTabView(int tabTitle) {

        // Inflated with a null parent, so the layout's root layout params are not applied;
        // TabLayout sizes the view itself once it is set as the tab's custom view.
        View viewTab = LayoutInflater.from(this).inflate(R.layout.custom_point_tab, null);
        TextView tvCumstomTabTitle = viewTab.findViewById(R.id.tvCumstomPointTab);
        tvCumstomTabTitle.setText(tabTitle);
        return viewTab;
    }

    /**
     * ViewPagerにタブのフラグメントを持つアダプターを設定
     * @param viewPager ViewPager obj
     */
    private void setupViewPager(ViewPager viewPager) {

        // Page order matters: index 0 is the menu fragment and index 1 the history fragment, which
        // the tab listener and onBackPressed rely on when choosing event names.
        PagerAdapter pagerAdapter = new PagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(new PointMenuFragment(), "ReceiveFreePoint");
        pagerAdapter.addFragment(new PointHistoryFragment(), "PointHistoryFragment");
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * 無料ポイント受け取り（ポイントコード）ダイアログ
     */
    private void showPointCodeDialog(String pointCode) {

        // Showing a dialog on a finishing activity can fail because its window is going away, so
        // the request is dropped.
        if (isFinishing()) return;

        appHelper.logEvent(this, "FREE_POINT_POINT_CODE");
        AppsFlyerLib.getInstance().trackEvent(this, "FREE_POINT_POINT_CODE", null);
        CustomDialog.Builder builder = new CustomDialog.Builder(this, R.style.KNTDialogBottomStyle);
        builder.setBottomSheet(true);
        builder.setCloseButtonVisible(true);
        // 幅 244dp→px
        int dialogWidth = appHelper.dpToPixels(this, 244.0F);
        // The point code is passed to the dialog's web view along with the pixel width computed
        // just above.
        builder.setWebView(pointCode, dialogWidth,true);

        builder.create().show();
    }

    /**
     * アラートダイアログ共通処理
     */
    private void showAlertDialog(String dialogMsg, String dialogTitle) {

        // Same guard as the point-code dialog: no dialog once the activity is finishing.
        if (isFinishing()) return;

        CustomDialog.Builder builder = new CustomDialog.Builder(this, R.style.KNTDialogBottomStyle);
        builder.setBottomSheet(true);
        builder.setCloseButtonVisible(true);
        builder.setTitle(dialogMsg);
        builder.setMessage(dialogTitle);
        builder.setNeutralButton(R.string.common_alert_btn_ok, null);
        builder.create().show();
    }

    /******************************* implements fragment listener **********************************/

    /**
     * フラグメントのポイント取得完了時に呼び出される
     */
    @Override
    public void onMenuLoaded() {

        // Both fragment callbacks refresh the same three header fields from the repository
        // singleton, so whichever fragment finishes loading last leaves the header current. Each
        // value is formatted and given a "P" suffix.
        tvAvailablePoint.setText(appHelper.formatWithCommas(PointInfoRepository.getInstance().getPointInfo().getPointAvailable()) + "P");
        tvTotalPoint.setText(appHelper.formatWithCommas(PointInfoRepository.getInstance().getPointInfo().getPointTotal()) + "P");
        tvAnnPoint.setText(appHelper.formatWithCommas(PointInfoRepository.getInstance().getPointInfo().getPointBeingExpired()) + "P");
    }

    /**
     * フラグメントのポイント取得完了時に呼び出される
     */
    @Override
    public void onListLoaded() {

        tvAvailablePoint.setText(appHelper.formatWithCommas(PointInfoRepository.getInstance().getPointInfo().getPointAvailable()) + "P");
        tvTotalPoint.setText(appHelper.formatWithCommas(PointInfoRepository.getInstance().getPointInfo().getPointTotal()) + "P");
        tvAnnPoint.setText(appHelper.formatWithCommas(PointInfoRepository.getInstance().getPointInfo().getPointBeingExpired()) + "P");
    }

    /**
     * フラグメントからポイントコードを受け取った時に呼び出される
     */
    @Override
    public void onPointCodeSelected(String pointCode) {

        // Forwards the code from the menu fragment so the dialog is owned by the activity rather
        // than the fragment.
        showPointCodeDialog(pointCode);
    }

    // ----------------- Activity lifecycle ----------------- //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point);

        // AppCompat 仕様のツールバーを非表示
        getSupportActionBar().hide();
        UiComponents.setStatusBarColor(this, R.color.black1E);

        //マイページのお知らせバッヂ更新
        AppPreferences.getInstance(this).setMenuBadgePoint(false);

        //「無料ポイントを受け取る」ヘッダー
        //戻る Button
        Button btnBack = findViewById(R.id.btnReceivePointBack);
        // All three header buttons share this activity as listener and are told apart by view id
        // in onClick.
        btnBack.setOnClickListener(this);
        //ヘルプ Button
        btnHelp = findViewById(R.id.btnReceivePointHelp);
        btnHelp.setOnClickListener(this);
        //消滅ポイントテキストのヘルプ Button
        btnAnnPointHelp = findViewById(R.id.btnReceivePointAnnPointHelp);
        btnAnnPointHelp.setOnClickListener(this);
        tvAvailablePoint = findViewById(R.id.tvReceivePointAvailablePoint);    // 利用可能なポイント
        tvTotalPoint = findViewById(R.id.tvReceivePointTotalCumPoint);         // 累計ポイント
        tvAnnPoint = findViewById(R.id.tvReceivePointAnnPoint);                // 消滅予定累計ポイント

        //TabLayout と ViewPager のTABバー
        tabLayout = findViewById(R.id.tlReceivePointTab);
        viewPager = findViewById(R.id.vpReceivePointTab);
        // Keeps the tab indicator in step when the user swipes pages; the tab listener below
        // covers the opposite direction.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // TabLayout TAB切り替わり時 ViewPager連動
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab eTab) {
                // アプリ内のアクション
                String eventName;
                // Position 0 is the receive-points tab; any other position is treated as the
                // history tab.
                if (eTab.getPosition() == 0) {
                    eventName = "FREE_POINT_MENU_TAB";
                    appHelper.logEvent(PointActivity.this, eventName);
                }
                else {
                    eventName = "FREE_POINT_USED_TAB";
                    appHelper.logEvent(PointActivity.this, eventName);
                }
                //セグメントとして使います
                AppsFlyerLib.getInstance().trackEvent(PointActivity.this, eventName, null);

                // Moves the pager to match a tapped tab, completing the two-way link with the
                // page-change listener.
                viewPager.setCurrentItem(eTab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab eTab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab eTab) {
            }
        });
        // TAB＆ViewPagerの初期化・設定
        setupViewPager(viewPager);
        // setupWithViewPager builds the tabs from the adapter's two pages, so the getTabAt(0) and
        // getTabAt(1) calls below depend on this running first and on the adapter holding exactly
        // two fragments.
        tabLayout.setupWithViewPager(viewPager);
        // TabLayout カスタムTAB生成
        int[] tabTitle = {R.string.point_tab_title_receive_point, R.string.point_tab_title_use_point_detail};
        tabLayout.getTabAt(0).setCustomView(createTabView(tabTitle[0]));
        tabLayout.getTabAt(1).setCustomView(createTabView(tabTitle[1]));

        // Read last in onCreate but only used by onClick, which cannot fire before onCreate
        // returns.
        pointConfig = new KntResourceConfig(AppPreferences.getInstance(this).getResourcesKnt());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // アプリ内のアクション
        String eventName;
        // The event name records which tab was showing when the user left: 0 gives the menu
        // variant, anything else the history variant.
        if (tabLayout.getSelectedTabPosition() == 0) {
            eventName = "FREE_POINT_MENU_BACK";
            appHelper.logEvent(this, eventName);
        }
        else {
            eventName = "FREE_POINT_USED_BACK";
            appHelper.logEvent(this, eventName);
        }
        //セグメントとして使います
        AppsFlyerLib.getInstance().trackEvent(this, eventName, null);
        //開閉アニメーションを指定する
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * クリックリスナー
     * onClick:各ボタンのクリック時の処理
     * @see android.view.View.OnClickListener
     * @param viewObj 呼び元ビュー obj
     */
    @Override
    public void onClick(View viewObj) {

        //連続クリック防止（1秒）
        if (lastClickTime > 0) {
            // Debounce example: a click at 5000 ms is accepted; one at 5600 ms gives 600 < 1000
            // and is ignored without updating lastClickTime, so a click at 6100 ms (1100 ms later)
            // is accepted.
            long elapsedTime = (SystemClock.elapsedRealtime() - lastClickTime);
            if (elapsedTime < 1000) {
                return;
            }
        }
        lastClickTime = SystemClock.elapsedRealtime();

        String dialogMsg;
        int dialogTitle;

        switch (viewObj.getId()) {

            // 「戻る」 Button
            case R.id.btnReceivePointBack:
                onBackPressed();
                break;
            // 「利用可能ポイント」ヘルプボタン クリック時
            case R.id.btnReceivePointHelp:

                // 設定ファイルの文言が無い場合はデフォルト文言を表示
                dialogMsg = (pointConfig.getMenuAvailablePointGuidePopupBody() != null)
                        ? pointConfig.getMenuAvailablePointGuidePopupBody() : getString(R.string.point_alert_help_available_point_desc_default);
                dialogTitle = R.string.point_alert_help_available_point_title;
                showAlertDialog(dialogMsg, getString(dialogTitle));
                break;
            // 「消滅予定累計ポイントの「？」」ヘルプボタン クリック時
            case R.id.btnReceivePointAnnPointHelp:

                dialogMsg = getString(R.string.point_alert_help_annihilation_point_desc);
                dialogTitle = R.string.point_alert_help_annihilation_point_title;
                showAlertDialog(dialogMsg, getString(dialogTitle));
                break;
            default:
                break;
        }
    }

}
