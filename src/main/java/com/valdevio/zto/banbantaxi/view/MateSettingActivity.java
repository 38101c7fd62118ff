/*
 * Shows one toggle for a matching setting held in homoSetting, which is stored in AppPreferences
 * and saved to the server. A tap, after a one-second debounce, opens a non-cancelable warning
 * dialog whose OK button calls saveMatchingSetting. That request sends the opposite of the current
 * value together with the user id and the stored adv setting. Only a successful response flips
 * homoSetting, and updateToggleImage then writes it back to preferences and swaps the switch icon;
 * on error the old value and icon remain.
 */
package com.valdevio.zto.banbantaxi.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.api.ApiClient;
import com.valdevio.zto.banbantaxi.api.ApiListener;
import com.valdevio.zto.banbantaxi.util.ApiUrls;
import com.valdevio.zto.banbantaxi.util.AppPreferences;
import com.valdevio.zto.banbantaxi.util.CustomDialog;
import com.valdevio.zto.banbantaxi.util.Logger;
import com.valdevio.zto.banbantaxi.util.UiComponents;

import org.json.JSONObject;

public class MateSettingActivity extends AppCompatActivity implements View.OnClickListener {

	private UiComponents activityHelper = new UiComponents();			// Actvicity 기본 UI 관련 처리를 위한 Utility

	private ImageButton toggleButton;
	/**
	 * The last confirmed value: loaded from preferences in onCreate and changed only in the
	 * success callback.
	 */
	private boolean homoSetting;

	private long lastClickTime = 0;

	private void saveMatchingSetting() {
		try {
			JSONObject params = new JSONObject();
			params.put("passengerId", AppPreferences.getInstance(this).getUserId());
			// The inverted value is sent while homoSetting itself stays unchanged until the server
			// accepts it, so a failed request needs no rollback.
			params.put("homo", !homoSetting);
			params.put("adv", AppPreferences.getInstance(this).getSettingAdv());

			String url = String.format(ApiUrls.MATCHING_SETTING_URL, AppPreferences.getInstance(this).getUserId());
			ApiClient.getInstance().put(url, 80001, params.toString(), new ApiListener() {
				@Override
				public void onError(int statusCode, int errorCode, String title, String message) {
					Logger.logWithPosition("MateSettingActivity", "setMatchingSetting", statusCode, errorCode, title, message);
					activityHelper.showNoActionErrorAlert(MateSettingActivity.this, title, message);
				}

				@Override
				public void onSuccess(String json) {
					homoSetting = !homoSetting;
					updateToggleImage();
				}
			}, this);
		} catch (Exception e) {
			// Any exception while building the JSON or starting the request is logged and reported
			// with the same 80001 identifier that is passed to put.
			Logger.logException("MateSettingActivity", "setMatchingSetting", e);
			activityHelper.showUnknownErrorAlert(this, 80001);
		}
	}

	private void showWarningDialog() {
		CustomDialog.Builder dlgBD = new CustomDialog.Builder(this, R.style.KNTDialogStyle);
		dlgBD.setTitle(R.string.mate_setting_dlg_title_warning);
		dlgBD.setMessage(R.string.mate_setting_dlg_msg_warning);
		// Not cancelable, so OK is the only way to close it, and closing it always sends the
		// change.
		dlgBD.setCancelable(false);
		dlgBD.setNeutralButton(R.string.common_alert_btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveMatchingSetting();
			}
		});
		dlgBD.create().show();
	}
	
	private void updateToggleImage() {
		// Also called from onCreate with the value just read, which writes that same value back
		// before the icon is set.
		AppPreferences.getInstance(this).setSettingMatching(homoSetting);

		if(homoSetting) {
			toggleButton.setImageResource(R.drawable.ic_switch_on);
		} else {
			toggleButton.setImageResource(R.drawable.ic_switch_off);
		}
	}

	@Override
	public void onClick(View v) {

		if (lastClickTime > 0) {
			// 혹시 모를 중복 호출 & 무한 호출 방지
			long curTime = SystemClock.elapsedRealtime();
			// The first click always passes because lastClickTime starts at 0; after that, clicks
			// within 1000 ms of the last accepted one are dropped.
			if (curTime - lastClickTime < 1000) {
				return;
			}
		}

		lastClickTime = SystemClock.elapsedRealtime();

		switch (v.getId()) {
			case R.id.ibtnMateSettingToggleGender:
				showWarningDialog();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_mate_setting);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(R.string.mate_setting_title);

		toggleButton = findViewById(R.id.ibtnMateSettingToggleGender);
		toggleButton.setOnClickListener(this);

		homoSetting = AppPreferences.getInstance(this).getSettingMatching();
		updateToggleImage();
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}
}
