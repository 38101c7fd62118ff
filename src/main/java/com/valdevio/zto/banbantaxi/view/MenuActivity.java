/*
 * Main menu screen in which each button logs an analytics event to utils.logEvent and AppsFlyer.
 * Most buttons then start another activity with a slide animation, and the service center button
 * opens the dialer instead. onCreate sets up fade content transitions, the action bar, the
 * discount text taken from the launching intent and the button listeners through bindMenuButtons.
 * onResume refreshes the two values that can change while other screens are open: the card label,
 * from the count in CreditCardViewModel, and the point badge, from AppPreferences. onClick here
 * applies no click debounce.
 */
package com.valdevio.zto.banbantaxi.view;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appsflyer.AppsFlyerLib;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.model2.MenuType;
import com.valdevio.zto.banbantaxi.util.ApiUrls;
import com.valdevio.zto.banbantaxi.util.AppPreferences;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.util.UiComponents;
import com.valdevio.zto.banbantaxi.viewmodel.CreditCardViewModel;

/**
 * 배버튼(메인메뉴)의 메뉴(Menu) 화면 Activity
 */
public class MenuActivity extends AppCompatActivity implements View.OnClickListener {

	private UiComponents activityHelper = new UiComponents();			// Actvicity 기본 UI 관련 처리를 위한 Utility
	private AppUtil utils = new AppUtil();								// 공통 Utility

	/**
	 * Filled in onResume rather than onCreate, so it reflects cards added or deleted in
	 * CardActivity.
	 */
	private TextView cardStatusText;

	/**
	 * 신용카드관리 메뉴(메뉴 > 신용카드관리, CardActivity) 화면 open
	 */
	private void openCardManagement() {
		utils.logEvent(this, "MAIN_MENU_MANAGE_PAYMENT");
		AppsFlyerLib.getInstance().trackEvent(this, "MAIN_MENU_MANAGE_PAYMENT", null);

		Intent intent = new Intent();
		intent.setClass(MenuActivity.this, CardActivity.class);
		startActivity(intent);

		// Slide Animation 처리
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * 추천 관련 메뉴 화면
	 */
	private void openReferral() {
		utils.logEvent(this, "EVENT_MAIN_MENU_REFERRAL");
		AppsFlyerLib.getInstance().trackEvent(this, "EVENT_MAIN_MENU_REFERRAL", null);

		Intent intent = new Intent();
		intent.setClass(MenuActivity.this, WebViewActivity.class);
		// Unlike openNotice, this also passes a menu type and the dark action bar flag, so
		// WebViewActivity gets four extras here and two for notices.
		intent.putExtra("webviewTitle", getString(R.string.menu_label_invite));
		intent.putExtra("webviewUrl", ApiUrls.REFERRAL_URL);
		intent.putExtra("menuType", MenuType.MENU_INVITE.name());
		intent.putExtra("webviewDarkActionBar", true);
		startActivity(intent);

		// Slide Animation 처리
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * 내정보 관련 메뉴 화면
	 */
	private void openMyInfo() {
		utils.logEvent(this, "MAIN_MENU_MY_INFO");
		AppsFlyerLib.getInstance().trackEvent(this, "MAIN_MENU_MY_INFO", null);

		Intent intent = new Intent();
		intent.setClass(MenuActivity.this, MyInfoActivity.class);
		startActivity(intent);

		// Slide Animation 처리
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * 공지사항 관련 메뉴 화면
	 */
	private void openNotice() {
		utils.logEvent(this, "EVENT_MAIN_MENU_NOTICE");
		AppsFlyerLib.getInstance().trackEvent(this, "EVENT_MAIN_MENU_NOTICE", null);

		Intent intent = new Intent();
		intent.setClass(MenuActivity.this, WebViewActivity.class);
		intent.putExtra("webviewTitle", getString(R.string.menu_label_notice));
		intent.putExtra("webviewUrl", ApiUrls.NOTICE_URL);
		startActivity(intent);

		// Slide Animation 처리
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * 포인트 관련 메뉴 화면
	 */
	private void openPoint() {
		utils.logEvent(this, "EVENT_MAIN_MENU_POINT");
		AppsFlyerLib.getInstance().trackEvent(this, "EVENT_MAIN_MENU_POINT", null);

		Intent intent = new Intent();
		intent.setClass(MenuActivity.this, PointActivity.class);
		startActivity(intent);

		// Slide Animation 처리
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * 환경설정 관련 메뉴 화면
	 */
	private void openPreference() {
		utils.logEvent(this, "MAIN_MENU_PREFERENCE");
		AppsFlyerLib.getInstance().trackEvent(this, "MAIN_MENU_PREFERENCE", null);

		Intent intent = new Intent();
		intent.setClass(MenuActivity.this, PreferenceActivity.class);
		startActivity(intent);

		// Slide Animation 처리
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	private void openSetting() {
		utils.logEvent(this, "MAIN_MENU_SETTING");
		AppsFlyerLib.getInstance().trackEvent(this, "MAIN_MENU_SETTING", null);

		Intent intent = new Intent();
		intent.setClass(MenuActivity.this, SettingActivity.class);
		startActivity(intent);

		// Slide Animation 처리
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * 이용내역 메뉴 화면 open
	 */
	private void openRideHistory() {
		utils.logEvent(this, "MAIN_MENU_RIDE_HISTORY");
		AppsFlyerLib.getInstance().trackEvent(this, "MAIN_MENU_RIDE_HISTORY", null);

		Intent intent = new Intent();
		intent.setClass(MenuActivity.this, UsageHistoryActivity.class);
		startActivity(intent);

		// Slide Animation 처리
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * 메인메뉴 > 포인트 뱃지 표시
	 */
	private void updatePointBadge() {
		// Read from preferences on every resume; true shows the badge view, and false hides it
		// with GONE so it takes no space.
		boolean value = AppPreferences.getInstance(getApplicationContext()).getMenuBadgePoint();
		findViewById(R.id.vMenuPointBadge).setVisibility(value ? View.VISIBLE : View.GONE);
	}

	private void bindMenuButtons() {
		Button btnMenuMyInfo = findViewById(R.id.btnMenuMyinfo);
		btnMenuMyInfo.setOnClickListener(this);
		// The stored user name fills the menu_label_passenger_name format string to label the
		// my-info button.
		btnMenuMyInfo.setText(String.format(getString(R.string.menu_label_passenger_name), AppPreferences.getInstance(this).getUserName()));

		// Every button registered here needs a matching case in onClick; a button without one
		// still reaches the listener, but the tap does nothing.
		findViewById(R.id.btnMenuPreference).setOnClickListener(this);
		findViewById(R.id.btnMenuPoint).setOnClickListener(this);
		findViewById(R.id.btnMenuInvite).setOnClickListener(this);
		findViewById(R.id.btnMenuHistory).setOnClickListener(this);

		findViewById(R.id.btnMenuCard).setOnClickListener(this);
		findViewById(R.id.btnMenuNotice).setOnClickListener(this);
		findViewById(R.id.btnMenuSetting).setOnClickListener(this);
		findViewById(R.id.btnMenuServiceCenter).setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// super runs first and finishes the activity; the slide runs in the reverse direction of
		// the one used to open sub-screens.
		utils.logEvent(this, "MAIN_MENU_BACK");
		AppsFlyerLib.getInstance().trackEvent(this, "MAIN_MENU_BACK", null);

		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	public void onClick(View v) {
		// Each case routes to one open helper, except the service center, which is handled inline.
		switch (v.getId()) {
			case R.id.ibtnActionBarBack:    // 뒤로가기 버튼 클릭시
				onBackPressed();
				break;
			case R.id.btnMenuMyinfo:        // 내정보 버튼(메인메뉴 > 이름) 클릭시
				openMyInfo();
				break;
			case R.id.btnMenuPreference:    // 환경설정 버튼(메인메뉴 > 환경설정) 클릭시
				openPreference();
				break;
			case R.id.btnMenuPoint:
				openPoint();
				break;
			case R.id.btnMenuInvite:
				openReferral();
				break;
			case R.id.btnMenuHistory:
				openRideHistory();
				break;
			case R.id.btnMenuCard:
				openCardManagement();
				break;
			case R.id.btnMenuNotice:
				openNotice();
				break;
			case R.id.btnMenuSetting:
				openSetting();
				break;
			case R.id.btnMenuServiceCenter:
				utils.logEvent(this, "MAIN_MENU_SERVICE_CENTER");
				AppsFlyerLib.getInstance().trackEvent(this, "MAIN_MENU_SERVICE_CENTER", null);

				// Hands the fixed number to AppUtil.callDialer instead of starting one of this
				// app's activities, so no slide animation follows.
				utils.callDialer(this, "00000000");
				break;
		}
	}

	/**
	 * 메뉴(메인메뉴) 화면 Activity가 생성될 때 수행하는 처리.
	 *
	 * 1. 화면 전환 효과(Fade) 설정
	 * 2. 커스텀 ActionBar(Title Bar) 처리
	 * 3. 포인트 할인 정보 및 각 위젯 초기화
	 * 4. 각 메뉴 버튼 클릭 이벤트 설정
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature must be called before setContentView adds content, which is why the
		// transition setup comes first; below Lollipop the window transition calls are skipped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

			getWindow().setExitTransition(new Fade());
			getWindow().setEnterTransition(new Fade());
		}
		setContentView(R.layout.activity_menu);

		activityHelper.setCustomActionBar(this, getLayoutInflater(), getSupportActionBar(), "", true);

		TextView tvMenuMyInfoDiscountValue = findViewById(R.id.tvMenuMyinfoDiscountValue);
		String pointDiscountValue = getIntent().getStringExtra("pointDiscountValue");
		// With no pointDiscountValue extra, the label shows a dash instead of a value.
		tvMenuMyInfoDiscountValue.setText((pointDiscountValue == null) ? "-" : pointDiscountValue);

		cardStatusText = findViewById(R.id.tvMenuCardRegistered);

		bindMenuButtons();

		utils.logEvent(this, "MAIN_MENU");
		AppsFlyerLib.getInstance().trackEvent(this, "MAIN_MENU", null);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Uses the card list cached in CreditCardViewModel without fetching. An empty list shows
		// the plain label; otherwise the list size fills the exist format, so two cards put 2 into
		// that string.
		if (CreditCardViewModel.getInstance(this).getCards().isEmpty()) {
			cardStatusText.setText(R.string.menu_label_manage_card_actionview);
		} else {
			cardStatusText.setText(String.format(getString(R.string.menu_label_manage_card_actionview_exist), CreditCardViewModel.getInstance(this).getCards().size()));
		}

		updatePointBadge();
	}
}
