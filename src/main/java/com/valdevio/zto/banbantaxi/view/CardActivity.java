/*
 * Shows the user's registered credit cards in a RecyclerView, or an empty-state layout with two
 * banner images when there are none, and lets the user delete a card or open RegisterCardActivity
 * to add one. onCreate builds the views, decodes the two bundled banner bitmaps, hands the adapter
 * the card list from CreditCardViewModel and starts the banner download. Because adapter is set by
 * then, every onResume fetches the cards again. A delete goes from the adapter listener to the
 * confirm dialog, then to deleteCard and the view model, and a successful delete runs
 * refreshCardList, whose callbacks always end in updateEmptyState. Button clicks pass through a
 * one-second debounce kept in lastClickTime, and each screen action also sends an analytics event
 * to both utils.logEvent and AppsFlyer.
 */
package com.valdevio.zto.banbantaxi.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appsflyer.AppsFlyerLib;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.model.Card;
import com.valdevio.zto.banbantaxi.model.KntResourceConfig;
import com.valdevio.zto.banbantaxi.util.AppPreferences;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.util.CustomDialog;
import com.valdevio.zto.banbantaxi.util.Logger;
import com.valdevio.zto.banbantaxi.util.UiComponents;
import com.valdevio.zto.banbantaxi.view.adapter.CreditCardAdapter;
import com.valdevio.zto.banbantaxi.viewmodel.CreditCardViewModel;
import com.valdevio.zto.banbantaxi.viewmodel.ListCallback;
import com.valdevio.zto.banbantaxi.viewmodel.ResultCallback;

import java.util.ArrayList;

/**
 * 신용카드 관리 화면 Activity
 *
 */
public class CardActivity extends AppCompatActivity implements View.OnClickListener {

	private AppUtil utils = new AppUtil();										// 공통 Utility
	private UiComponents activityHelper = new UiComponents();						// Actvicity 기본 UI 관련 처리를 위한 Utility

	// Widgets
	private LinearLayout emptyLayout;											// 신용카드 없을 경우의 화면 레이아웃
	private RecyclerView recyclerView;
	private RecyclerView.LayoutManager layoutManager;

	/**
	 * Read from preferences in setupEmptyCard; it supplies the empty-state title and the two
	 * banner URLs, and any of these may be null.
	 */
	private KntResourceConfig emptyCardInfo;								// 신용카드 등록 없을 경우 안내문구 정보
	/**
	 * Index 0 and 1 pair with bannerBitmaps and with the URL order built in setupEmptyCard, so all
	 * three must keep the same length and order.
	 */
	private ImageView[] bannerViews = new ImageView[2];						// 신용카드 없을 경우 보여지는 이미지 저장용 변수
	/**
	 * Default images decoded from drawables in onCreate; a slot uses its default whenever the
	 * download fails or returns null for it.
	 */
	private Bitmap[] bannerBitmaps = new Bitmap[2];							// 신용카드 없을 경우 보여지는 이미지 Bitmap 정보

	private CreditCardAdapter adapter;

	/**
	 * Time of the last accepted click from SystemClock.elapsedRealtime; 0 means no click has been
	 * accepted yet, which skips the debounce check.
	 */
	private long lastClickTime = 0;

	/**
	 * 신용카드 리스트 삭제 버튼 클릭시 선택한 신용카드 삭제 요청 처리
	 */
	private void deleteCard(Card target) {
		utils.logEvent(this, "MANAGE_CARD_INFO_DELETE_PAYMENT");
		AppsFlyerLib.getInstance().trackEvent(this, "MANAGE_CARD_INFO_DELETE_PAYMENT", null);

		// Error code 114 gets its own not-deletable dialog, and every other error shows the
		// generic alert with the server's title and message. The list is refreshed only on
		// success.
		CreditCardViewModel.getInstance(this).deleteCreditCard(target, new ResultCallback() {
			@Override
			public void onError(int statusCode, int newErrorCode, String title, String message) {
				if (newErrorCode == 114) {
					// 삭제할 수 없는 경우
					showDeleteNotYetDialog();
				} else {
					// 그외의 경우의 에러
					activityHelper.showNoActionErrorAlert(CardActivity.this, title, message);
				}
			}

			@Override
			public void onSuccess() {
				// 신용카드가 삭제되었을 경우, 다시 리스트 처리
				// 정보 갱신
				refreshCardList();
			}
		});
	}

	/**
	 * 신용카드 리스트 정보 갱신
	 */
	private void refreshCardList() {
		// The empty state is updated on both paths, so a failed fetch still shows or hides the
		// empty layout based on what the adapter already holds. Error code 106 updates the layout
		// without an alert; every other error also shows one.
		CreditCardViewModel.getInstance(this).fetchCreditCards(new ResultCallback() {
			@Override
			public void onError(int statusCode, int newErrorCode, String title, String message) {

				updateEmptyState();

				if (newErrorCode != 106) {
					activityHelper.showNoActionErrorAlert(CardActivity.this, title, message);
				}
			}

			@Override
			public void onSuccess() {
				updateEmptyState();
			}
		});
	}

	/**
	 * 카드 리스트 설정 상태 Update
	 */
	private void updateEmptyState() {
		// Zero items shows emptyLayout and hides the list, and one or more does the reverse. The
		// adapter gets the view model's list once in setupRecyclerView and the refresh path never
		// gives it another, so notifyDataSetChanged here is what redraws the rows.
		if (adapter.getItemCount() < 1) {
			emptyLayout.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
		} else {
			emptyLayout.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * 신용카드 없을 경우의 배너 이미지 설정
	 * 화면 width 에서 좌우 여백(32dp)을 뺀 width 를 구하고 그에 맞는 이미지의 높이 값을 구해 view 에 반영
	 */
	private void applyBannerImage(ImageView targetImv, Bitmap targetBitmap) {
		Logger.logDebugMessage("CardActivity", "setEmptyCardBannerImage");

		int bitmap_x = targetBitmap.getWidth();
		int bitmap_y = targetBitmap.getHeight();
		int calculated_width = getApplicationContext().getResources().getDisplayMetrics().widthPixels - new AppUtil().dpToPixels(this, 32.0f);
		// The multiply and divide run in int before the float assignment, so the fraction is
		// dropped. If dpToPixels gives 96 for 32 dp on a 1080 px wide screen, the width is 984,
		// and a 656 x 200 bitmap gives a height of 984 * 200 / 656 = 300 px.
		float calculated_height = calculated_width * bitmap_y / bitmap_x;

		Logger.logDebugMessage("CardActivity", "setEmptyCardBannerImage bitmap X: " + bitmap_x + " / bitmap Y: " + bitmap_y);
		Logger.logDebugMessage("CardActivity", "setEmptyCardBannerImage bannerWidth: " + calculated_width + " / bannerHeight: " + calculated_height);

		// Only the height is set; the width stays as the layout gives it, and the computed height
		// keeps the bitmap's aspect ratio for the calculated width.
		targetImv.getLayoutParams().height = (int) calculated_height;
		targetImv.setImageBitmap(targetBitmap);
	}

	/**
	 * 신용카드 등록이 없을 경우의 각 TextView에 들어갈 Text 정보 및 배너 이미지 설정
	 */
	private void setupEmptyCard() {
		Logger.logDebugMessage("CardActivity", "setEmptyCardContent");
		// Parsed again from the resource string in AppPreferences each time this runs; the title
		// and both banner fields are checked for null before use.
		emptyCardInfo = new KntResourceConfig(AppPreferences.getInstance(this).getResourcesKnt());

		// null 체크 후 Content 들을 처리
		TextView tvCardEmptyTitle = findViewById(R.id.tvCardEmptyTitle);
		// A null title leaves the layout's own text in place.
		if (!(emptyCardInfo.getManageCardTitle() == null)) {
			tvCardEmptyTitle.setText(emptyCardInfo.getManageCardTitle());
		}

		ArrayList<String> urlList = new ArrayList<String>();

		// A missing URL still adds an entry, so the list always holds exactly two items and
		// download result i maps to bannerViews[i].
		if (!(emptyCardInfo.getManageCardEmptyBanner01() == null)) {
			urlList.add(emptyCardInfo.getManageCardEmptyBanner01());
		} else {
			urlList.add("");
		}

		if (!(emptyCardInfo.getManageCardEmptyBanner02() == null)) {
			urlList.add(emptyCardInfo.getManageCardEmptyBanner02());
		} else {
			urlList.add("");
		}

		utils.downloadImages(this, urlList, new ListCallback() {
			@Override
			public void onError(int statusCode, int errorCode, String title, String message) {
				// 로딩 실패시 default 이미지로 설정하고 추가 처리는 하지 않음
				Logger.logWithPosition("CardActivity", "getWaitingInfo", statusCode, errorCode, title, message);
				// On failure both slots get the bundled defaults decoded in onCreate.
				for (int i = 0; i < bannerViews.length; i++) {
					applyBannerImage(bannerViews[i], bannerBitmaps[i]);
				}
			}

			@Override
			public void onSuccess(ArrayList<?> results) {
				// A null entry in results means that slot got no image and falls back to its
				// default; a non-null entry is cast to Bitmap.
				for (int i = 0; i < results.size(); i++) {

					Bitmap targetBitmap;

					if (results.get(i) != null) {
						targetBitmap = ((Bitmap) results.get(i));
					} else {
						// 다운로드 한 이미지가 없을 경우 default 이미지로 설정
						targetBitmap = bannerBitmaps[i];
					}

					applyBannerImage(bannerViews[i], targetBitmap);
				}
			}
		});
	}

	/**
	 * 신용카드 리스트를 기본적으로 세팅하기 위한 처리
	 */
	private void setupRecyclerView() {
		// setHasFixedSize tells RecyclerView that changes to its items do not change its own size,
		// so it can skip measuring itself again.
		recyclerView = findViewById(R.id.rvCard);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		DividerItemDecoration item = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
		item.setDrawable(ContextCompat.getDrawable(this, R.drawable.divider_card_recyclerview));
		recyclerView.addItemDecoration(item);

		// A tap on delete never removes a card directly; it only opens the confirmation dialog for
		// that card.
		adapter = new CreditCardAdapter(CreditCardViewModel.getInstance(this).getCards());
		adapter.setOnDeleteListener(new CreditCardAdapter.OnCreditCardDeleteListener() {
			@Override
			public void onDelete(final Card target) {

				showDeleteConfirmDialog(target);


			}
		});

		recyclerView.setAdapter(adapter);
	}

	/**
	 * 신용카드 삭제 불가 시 안내 Dialog
	 */
	private void showDeleteNotYetDialog(){
		// The isFinishing guard skips the dialog while the activity is closing, since a dialog
		// shown for a finishing activity can fail to attach its window.
		if (!isFinishing()) {
			CustomDialog.Builder dlgBD;
			dlgBD = new CustomDialog.Builder(CardActivity.this, R.style.KNTDialogStyle);
			dlgBD.setTitle(R.string.reg_card_alert_title_delete_card_not_yet);
			dlgBD.setMessage(R.string.reg_card_alert_msg_delete_card_not_yet);
			dlgBD.setNeutralButton(R.string.common_alert_btn_ok, null);
			dlgBD.create().show();
		}
	}

	/**
	 * 신용카드 삭제 기능시 Dialog
	 */
	private void showDeleteConfirmDialog(final Card target){
		if (!isFinishing()) {
			CustomDialog.Builder dlgBD;
			dlgBD = new CustomDialog.Builder(CardActivity.this, R.style.KNTDialogStyle);
			dlgBD.setMessage(R.string.reg_card_alert_msg_delete_card);
			// The positive slot holds the No label with no listener, and the neutral slot holds
			// Yes, which is the only path here that calls deleteCard.
			dlgBD.setPositiveButton(R.string.reg_card_alert_btn_no, null);
			dlgBD.setNeutralButton(R.string.reg_card_alert_btn_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteCard(target);
				}
			});

			dlgBD.create().show();
		}
	}

	@Override
	public void onBackPressed() {
		// super runs first and finishes the activity; the event and the reverse slide animation
		// still apply to that exit.
		super.onBackPressed();

		utils.logEvent(this, "MANAGE_CARD_INFO_BACK");
		AppsFlyerLib.getInstance().trackEvent(this, "MANAGE_CARD_INFO_BACK", null);

		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	public void onClick(View v) {

		// Example: a click accepted at 5000 ms blocks clicks until 6000 ms. One at 5600 returns
		// early and does not move lastClickTime, and one at 6100 is accepted.
		if (lastClickTime > 0) {
			// 혹시 모를 중복 호출 & 무한 호출 방지
			long curTime = SystemClock.elapsedRealtime();
			if (curTime - lastClickTime < 1000) {
				return;
			}
		}

		lastClickTime = SystemClock.elapsedRealtime();

		switch (v.getId()) {
			case R.id.ibtnActionBarBack:        // 액션바 Back 버튼 클릭시
				onBackPressed();
				break;
			case R.id.btnCardAdd:            // 신용카드 추가 버튼 클릭시
				utils.logEvent(this, "MANAGE_CARD_INFO_ADD_PAYMENT");
				AppsFlyerLib.getInstance().trackEvent(this, "MANAGE_CARD_INFO_ADD_PAYMENT", null);

				Intent intent = new Intent();
				// Flags to RegisterCardActivity that it was opened from this screen; coming back
				// here runs onResume and a fresh fetch.
				intent.putExtra("openFromCardActivity", true);
				intent.setClass(this, RegisterCardActivity.class);
				startActivity(intent);

				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_card);

		activityHelper.setCustomActionBarRes(this, getLayoutInflater(), getSupportActionBar(), R.string.card_title, true);
		AppPreferences.getInstance(this).getUserId();

		TextView tvCardFirstGuide = findViewById(R.id.tvCardFirstGuide);
		tvCardFirstGuide.setText(Html.fromHtml(getString(R.string.card_label_first_desc)));

		TextView tvCardSecondGuide = findViewById(R.id.tvCardSecondGuide);
		tvCardSecondGuide.setText(Html.fromHtml(getString(R.string.card_label_second_desc)));

		emptyLayout = findViewById(R.id.llCardEmpty);
		// Stays hidden until the first fetch result reaches updateEmptyState, so the empty layout
		// does not show before the list is known.
		emptyLayout.setVisibility(View.GONE);

		bannerViews[0] = findViewById(R.id.ivCardEmptyBannerFirst);
		bannerViews[1] = findViewById(R.id.ivCardEmptyBannerSecond);

		// Decoded before setupEmptyCard runs, because its download callbacks fall back to these
		// bitmaps.
		bannerBitmaps[0] = BitmapFactory.decodeResource(getResources(), R.drawable.img_empty_card_banner_01);
		bannerBitmaps[1] = BitmapFactory.decodeResource(getResources(), R.drawable.img_empty_card_banner_02);

		findViewById(R.id.btnCardAdd).setOnClickListener(this);

		// setupRecyclerView must run before any refreshCardList, since updateEmptyState reads
		// adapter.
		setupRecyclerView();
		setupEmptyCard();

		utils.logEvent(this, "MANAGE_CARD_INFO");
		AppsFlyerLib.getInstance().trackEvent(this, "MANAGE_CARD_INFO", null);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 데이터 변경 처리
		if (!(adapter == null)) {
			// adapter is set in onCreate, so this fetch runs on the first resume and again on each
			// return to this screen.
			refreshCardList();
		}
	}
}
