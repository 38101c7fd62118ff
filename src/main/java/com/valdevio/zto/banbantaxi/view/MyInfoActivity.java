/*
 * Displays the signed-in user's id and formatted phone number, both read from AppPreferences, in a
 * layout inflated through MyInfoBinding. onCreate inflates the binding, sets its root as the
 * content view, installs the custom action bar, fills the two text views and logs the MY_INFO
 * event. Pressing back adds a reverse slide animation to the exit.
 */
package com.valdevio.zto.banbantaxi.view;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appsflyer.AppsFlyerLib;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.binding.MyInfoBinding;
import com.valdevio.zto.banbantaxi.util.AppPreferences;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.util.UiComponents;

/**
 * 내정보(마이정보) 화면 Activity
 */
public final class MyInfoActivity extends AppCompatActivity {

	private final UiComponents activityHelper = new UiComponents();					// Actvicity 기본 UI 관련 처리를 위한 Utility
	private final AppUtil utils = new AppUtil();										// 공통 Utility

	private MyInfoBinding binding;

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Slide effect 설정
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * 내정보 화면 Activity가 생성될 때 수행하는 처리.
	 *
	 * 1. 레이아웃 Binding 및 화면 설정
	 * 2. 커스텀 ActionBar(Title Bar) 처리
	 * 3. 회원 ID 및 전화번호 표시
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MyInfoBinding myInfoBinding = MyInfoBinding.inflate(getLayoutInflater());
		// Kept in a field so the text views are reached through it; its root is a LinearLayout set
		// directly as the content view.
		binding = myInfoBinding;

		LinearLayout root = myInfoBinding.getRoot();
		setContentView(root);

		activityHelper.setCustomActionBarRes(this, getLayoutInflater(), getSupportActionBar(), R.string.my_info_title, true);

		TextView userIdValueText = binding.userIdValueText;
		AppPreferences appPreferences = AppPreferences.getInstance(this);
		// Concatenation turns the id into text, so setText uses its CharSequence overload and
		// never treats a numeric value as a resource id.
		userIdValueText.setText("" + appPreferences.getUserId());

		TextView phoneNumberValueText = binding.phoneNumberValueText;

		AppUtil appUtil = utils;
		AppPreferences phonePreferences = AppPreferences.getInstance(this);
		// The stored number passes through AppUtil.formatPhoneNumber before display, and the
		// activity keeps no other copy of it.
		phoneNumberValueText.setText(appUtil.formatPhoneNumber(phonePreferences.getPhoneNumber()));

		utils.logEvent(this, "MY_INFO");
		AppsFlyerLib.getInstance().trackEvent(this, "MY_INFO", null);
	}
}
