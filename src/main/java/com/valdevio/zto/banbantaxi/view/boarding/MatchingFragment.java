/*
 * Drives the screen shown while a ride request waits for a match, in one of two looks chosen from
 * the saved call option. The passenger look (mode 0) is green with rotating banners; the driver
 * look (mode 1) is white with alternating guide titles. onCreate loads the route and payment
 * choices, and onCreateView builds the views and picks the look. onResume posts a single matching
 * request when matchState is still NONE, or switches to the driver look once the state is
 * MATE_MATCHED. Results, errors and cancel prompts go to the hosting activity through
 * OnMatchingFragmentListener, which the activity must implement or attachment fails.
 */
package com.valdevio.zto.banbantaxi.view.boarding;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.appsflyer.AppsFlyerLib;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.model.Place;
import com.valdevio.zto.banbantaxi.model.RoutePrefs;
import com.valdevio.zto.banbantaxi.model2.PaymentMethod;
import com.valdevio.zto.banbantaxi.model2.RideStatus;
import com.valdevio.zto.banbantaxi.model2.ServiceType;
import com.valdevio.zto.banbantaxi.api.ApiClient;
import com.valdevio.zto.banbantaxi.api.ApiListener;
import com.valdevio.zto.banbantaxi.util.ApiUrls;
import com.valdevio.zto.banbantaxi.util.AppPreferences;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.util.Logger;
import com.valdevio.zto.banbantaxi.util.UiComponents;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchingFragment extends Fragment implements View.OnClickListener {
	/**
	 * Callbacks the host activity supplies; this fragment only calls them and leaves navigation
	 * and dialogs to the host.
	 */
	public interface OnMatchingFragmentListener {
		void onMatchingTimeout();
		void onMatchingResume();
		void showAlert(String title, String message, String positiveBtn, String negativeBtn);
		void showCancelAlert(String title, String message, ServiceType callOption);
		void showNotification(String title, String message);
		void onMatchingError(int requestCode, int errorCode, String message, String title);
		void onMatchingFailed();
	}

	/**
	 * Public so the host can move it on; onResume reads it, and requestMatching sets it to
	 * REGISTERED so later resumes do not post again.
	 */
	public RideStatus matchState = RideStatus.NONE;

	/**
	 * Set in onAttach and cleared in onDetach, so the null checks below silently drop callbacks
	 * that arrive after detachment.
	 */
	private OnMatchingFragmentListener listener;

	private static final String TAG = "MatchingFragment";
	private Button cancelButton;
	private AppUtil analytics = new AppUtil();
	private UiComponents loadingHelper = new UiComponents();
	/**
	 * Zero means no accepted click yet; otherwise the elapsedRealtime of the last accepted click,
	 * used for the one-second debounce in onClick.
	 */
	private long lastClickTime = 0;
	/**
	 * Built in onCreate and read by every state method, so it must exist before onCreateView runs.
	 */
	private RoutePrefs rideInfo;
	private long userId;
	/**
	 * 0 for the passenger look, 1 for the driver look; handleBackPress and showCancelDialog branch
	 * on it.
	 */
	private int mode = 0;
	private ConstraintLayout rootLayout;
	private TextView title01Text;
	private TextView title02Text;
	private TextView descText;
	private LinearLayout bannerLayout;
	private LinearLayout taxiBannerLayout;
	private ImageView banner;
	private ImageView taxiBanner;
	private ImageView eventImage;
	private Animation fadeInAnim;
	private Animation fadeOutAnim;
	private Animation guideFadeInAnim;
	private Animation guideFadeOutAnim;
	private ImageView animImage;
	private AnimationDrawable animDrawable;
	private TextView titleText;
	private ImageView centerTaxiIcon;
	private Place startPlace;
	private Place endPlace;
	private TextView startPointText;
	private TextView destinationText;
	private ProgressBar progressBar;

	/**
	 * Position in bannerImages shown by the passenger banner loop; it wraps from the last index
	 * back to 0.
	 */
	private int bannerIndex = 0;
	private int[] bannerImages = {
			R.drawable.img_matching_mate_banner01,
			R.drawable.img_matching_mate_banner02,
			R.drawable.img_matching_mate_banner03,
			R.drawable.img_matching_mate_banner04
	};
	/**
	 * Alternates between 0 and 1 in startTextAnimation; both title arrays hold two string ids,
	 * filled only by showDriverState.
	 */
	private int textIndex = 0;
	private int[] titles01 = new int[2];
	private int[] titles02 = new int[2];

	public MatchingFragment() {
		// Required empty public constructor
	}

	public static MatchingFragment newInstance() {
		MatchingFragment fragment = new MatchingFragment();
		return fragment;
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.logDebugMessage(TAG, "onPause");
	}

	@Override
	public void onResume() {
		// The host is told of the resume first and notification id 1 is cancelled before any state
		// check.
		super.onResume();
		Logger.logDebugMessage(TAG, "onResume");
		listener.onMatchingResume();
		analytics.cancelNotification(getActivity(), 1);
		// Without both saved places no request can be built, so the host is told matching failed
		// and nothing else runs.
		if (startPlace == null || endPlace == null) {
			if (listener != null) {
				listener.onMatchingFailed();
			}
			return;
		}

		// Any other state, such as REGISTERED after a request has gone out, leaves the screen as
		// it is, so returning to the screen does not resend the request.
		if (matchState == RideStatus.MATE_MATCHED) {
			showDriverState();
		} else if (matchState == RideStatus.NONE){
			requestMatching();
		}
	}

	/**
	 * Public entry for the back action: logs a mode-specific event to both analytics sinks, then
	 * opens the same cancel prompt as the cancel button.
	 */
	public void handleBackPress() {
		if (mode == 0) {
			analytics.logEvent(getActivity(), "MATCHING_MATE_AOSBACK");
			AppsFlyerLib.getInstance().trackEvent(getActivity(), "MATCHING_MATE_AOSBACK", null);
		} else {
			analytics.logEvent(getActivity(), "MATCHING_DRIVER_AOSBACK");
			AppsFlyerLib.getInstance().trackEvent(getActivity(), "MATCHING_DRIVER_AOSBACK", null);
		}

		showCancelDialog();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.logDebugMessage(TAG, "onActivityCreated");
	}

	/**
	 * Switches to the driver look and needs the views from onCreateView. It is called from there
	 * for basic or franchisee calls and from onResume once matchState is MATE_MATCHED. It hides
	 * the passenger banner, recolours text, picks titles and labels by call option, then starts
	 * the title and frame animations.
	 */
	public void showDriverState() {
		UiComponents.setStatusBarColor(getActivity(), R.color.white);
		mode = 1;
		rootLayout.setBackgroundColor(getResources().getColor(R.color.white));
		bannerLayout.setVisibility(View.INVISIBLE);
		banner.clearAnimation();
		taxiBannerLayout.setVisibility(View.INVISIBLE);
		taxiBanner.clearAnimation();
		titleText.setTextColor(getResources().getColor(R.color.black1E));
		cancelButton.setTextColor(getResources().getColor(R.color.black1E));

		title01Text.setTextColor(getResources().getColor(R.color.black1E));
		title02Text.setTextColor(getResources().getColor(R.color.black1E));
		descText.setTextColor(getResources().getColor(R.color.black1E));

		// 출발지, 도착지 아이콘 변경
		startPointText.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.ic_green_line_dot, 0, 0, 0);
		destinationText.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.ic_green_dot, 0, 0, 0);

		String gaLabel;
		// Defaults are the franchisee titles, so the franchisee branch below needs no
		// reassignment.
		int guidTitle01 = R.string.matching_taxi_franchisee_title01;
		int guidTitle02 = R.string.matching_taxi_franchisee_title02;

		if (rideInfo.getCallOption() == ServiceType.BASIC_NORMAL) {
			descText.setVisibility(View.VISIBLE);
			centerTaxiIcon.setVisibility(View.VISIBLE);
			title01Text.setText(R.string.matching_taxi_basic_title01);
			title02Text.setText(R.string.matching_taxi_basic_title02);
			descText.setText(R.string.matching_taxi_normal_desc);
			gaLabel = "MATCHING_DRIVER_BASIC";
			guidTitle01 = R.string.matching_taxi_basic_title01;
			guidTitle02 = R.string.matching_taxi_basic_title02;
		} else if (rideInfo.getCallOption() == ServiceType.FRANCHISEE) {
			descText.setVisibility(View.VISIBLE);
			centerTaxiIcon.setVisibility(View.VISIBLE);
			title01Text.setText(R.string.matching_taxi_franchisee_title01);
			title02Text.setText(R.string.matching_taxi_franchisee_title02);
			descText.setText(R.string.matching_taxi_franchisee_desc);
			gaLabel = "MATCHING_DRIVER_FRANCHISEE";
		} else {
			// For every other option, a valid mate id selects the event texts, cancel label and
			// image; otherwise the plain titles show and the icon and description are hidden.
			if (rideInfo.isMateIdValid()) {
				title01Text.setText(R.string.matching_taxi_event_title01);
				title02Text.setText(R.string.matching_taxi_event_title02);
				descText.setVisibility(View.VISIBLE);
				descText.setText(R.string.matching_taxi_event_desc);
				cancelButton.setText(R.string.matching_taxi_event_label_btn_cancel);
				eventImage.setVisibility(View.VISIBLE);
				gaLabel = "MATCHING_DRIVER_EVENT";
				guidTitle01 = R.string.matching_taxi_event_title01;
				guidTitle02 = R.string.matching_taxi_event_title02;
			} else {
				centerTaxiIcon.setVisibility(View.INVISIBLE);
				title01Text.setText(R.string.matching_taxi_title01);
				title02Text.setText(R.string.matching_taxi_title02);
				descText.setVisibility(View.INVISIBLE);
				eventImage.setVisibility(View.INVISIBLE);
				gaLabel = "MATCHING_DRIVER";
				guidTitle01 = R.string.matching_taxi_title01;
				guidTitle02 = R.string.matching_taxi_title02;
			}

			// 위 화면 배너 변경
			if (rideInfo.isMateIdValid() || rideInfo.getCallOption() != ServiceType.ECONOMY_CAMPUS_SHARE) {
				taxiBannerLayout.setVisibility(View.VISIBLE);
				startBannerAnimation(false);
			}
		}

		analytics.logEvent(getActivity(), gaLabel);
		AppsFlyerLib.getInstance().trackEvent(getActivity(), gaLabel, null);

		// Animation Title
		titles01[0] = guidTitle01;
		titles01[1] = R.string.matching_taxi_evaluation_title01;
		titles02[0] = guidTitle02;
		titles02[1] = R.string.matching_taxi_evaluation_title02;
		startTextAnimation();

		// 애니메이션 이미지 설정
		if(animDrawable != null) animDrawable.stop();
		animImage.setBackgroundResource(R.drawable.ani_matching_taxi);
		animDrawable = (AnimationDrawable) animImage.getBackground();
		animDrawable.start();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Logger.logDebugMessage(TAG, "onAttach");
		// A host that does not implement the callbacks fails fast here rather than later on the
		// first callback.
		if (context instanceof OnMatchingFragmentListener) {
			listener = (OnMatchingFragmentListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnMatchingFragmentListener");
		}
	}

	@Override
	public void onClick(View view) {
		// Debounce: with an accepted click at 5000 ms, a click at 5600 ms is ignored (600 < 1000).
		// Ignored clicks do not update lastClickTime, so a click at 6100 ms is accepted.
		if (lastClickTime > 0 &&
				SystemClock.elapsedRealtime() - lastClickTime < 1000) {
			return;
		}
		lastClickTime = SystemClock.elapsedRealtime();

		switch (view.getId()) {
			case R.id.btnMatchingCancel:
				showCancelDialog();
				break;
		}
	}

	/**
	 * Passenger mode always uses the cancel alert. Driver mode uses it only for franchisee calls;
	 * other calls get a two-button alert labelled continue and cancel. Nothing shows when the
	 * listener is gone.
	 */
	private void showCancelDialog() {
		if (mode == 0) {
			if (listener == null) return;

			listener.showCancelAlert(
					getString(R.string.matching_alert_title_cancel_passenger),
					getString(R.string.matching_alert_msg_cancel_passenger),
					rideInfo.getCallOption());

		} else {
			if (listener == null) return;

			if (rideInfo.getCallOption() == ServiceType.FRANCHISEE) {
				listener.showCancelAlert(getString(R.string.matching_alert_title_cancel_taxi),
						getString(R.string.matching_alert_msg_cancel_taxi),
						rideInfo.getCallOption());
			} else {
				listener.showAlert(getString(R.string.matching_alert_title_cancel_taxi),
						getString(R.string.matching_alert_msg_cancel_taxi),
						getString(R.string.matching_alert_btn_label_continue_call),
						getString(R.string.matching_alert_btn_label_cancel_call));
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logDebugMessage(TAG, "onCreate");
		// Places may come back null here; onResume checks this before any request is built.
		rideInfo = new RoutePrefs(getActivity());
		startPlace = rideInfo.getStartingPoint();
		endPlace = rideInfo.getDestination();
		userId = AppPreferences.getInstance(getActivity()).getUserId();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		Logger.logDebugMessage(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.fragment_matching, container, false);
		rootLayout = view.findViewById(R.id.clMatchingRoot);
		titleText = view.findViewById(R.id.tvMatchingTitle);
		// Title prefix by call option: campus and EE share use the share postfix, franchisee and
		// any other option use the basic postfix.
		if (rideInfo.getCallOption() == ServiceType.ECONOMY_CAMPUS_SHARE) {
			titleText.setText(getString(R.string.common_label_service_type_campus) + " " +
					getString(R.string.matching_share_label_title_postfix));
		} else if (rideInfo.getCallOption() == ServiceType.EE_SHARE) {
			titleText.setText(getString(R.string.common_label_service_type_ee_share) + " " +
					getString(R.string.matching_share_label_title_postfix));
		} else if (rideInfo.getCallOption() == ServiceType.FRANCHISEE) {
			titleText.setText(getString(R.string.common_label_service_type_franchisee) + " " +
					getString(R.string.matching_basic_label_title_postfix));
		} else {
			titleText.setText(getString(R.string.common_label_service_type_basic) + " " +
					getString(R.string.matching_basic_label_title_postfix));
		}

		cancelButton = view.findViewById(R.id.btnMatchingCancel);
		cancelButton.setOnClickListener(this);

		startPointText = view.findViewById(R.id.tvMatchingStartPoint);
		// A missing place leaves the layout's own text in place instead of formatting a null
		// address.
		if (startPlace != null) {
			startPointText.setText(String.format(getString(R.string.matching_label_starting_point),
					startPlace.getAddress()));
		}
		destinationText = view.findViewById(R.id.tvMatchingDestination);
		if (endPlace != null) {
			destinationText.setText(String.format(getString(R.string.matching_label_destination),
					endPlace.getAddress()));
		}
		title01Text = view.findViewById(R.id.tvMatchingTitle01);
		title02Text = view.findViewById(R.id.tvMatchingTitle02);
		descText = view.findViewById(R.id.tvMatchingDesc);

		bannerLayout = view.findViewById(R.id.llMatchingBanner);
		taxiBannerLayout = view.findViewById(R.id.llMatchingBannerTaxi);
		banner = view.findViewById(R.id.ivMatchingBanner);
		taxiBanner = view.findViewById(R.id.ivMatchingBannerTaxi);
		eventImage = view.findViewById(R.id.ivMatchingEvent);
		fadeInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		guideFadeInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_guide_text);
		guideFadeOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_guide_text);

		animImage = view.findViewById(R.id.ivMatchingAnim);
		centerTaxiIcon = view.findViewById(R.id.ivMatchingCenterTaxiIcon);
		progressBar = view.findViewById(R.id.progressBar);
		// The initial look comes only from the call option; onResume may later switch a passenger
		// screen to the driver look.
		if (rideInfo.isBasicOrFranchisee()) {
			showDriverState();
		} else {
			showPassengerState();
		}
		return view;
	}

	/**
	 * Posts the saved route and payment choice to the awaiters endpoint with request code 30001,
	 * showing the progress bar until a callback hides it. matchState becomes REGISTERED before
	 * sending, so onResume will not post twice.
	 */
	private void requestMatching() {
		loadingHelper.showFragmentProgress(this, progressBar);

		matchState = RideStatus.REGISTERED;
		try {
			JSONObject requestBody = new JSONObject();
			requestBody.put("userId", userId);
			requestBody.put("startLat", startPlace.getLatitude());
			requestBody.put("startLon", startPlace.getLongitude());
			// The name is address and memo joined by an underscore, for example "Station" and
			// "Exit 3" give "Station_Exit 3".
			requestBody.put("startLocationName", startPlace.getAddress() +
					"_" + startPlace.getMemo()); // 출발지 요청 - 장소이름(getAddress) + 기타정보(getMemo)
			requestBody.put("startLocationBizName", startPlace.getExtra());
			requestBody.put("endLat", endPlace.getLatitude());
			requestBody.put("endLon", endPlace.getLongitude());
			requestBody.put("endLocationName", endPlace.getAddress() +
					"_" + endPlace.getMemo()); // 도착지 요청 - 장소이름(getAddress) + 기타정보(getMemo)
			requestBody.put("endLocationBizName", endPlace.getExtra());
			requestBody.put("callOption", rideInfo.getCallOption().name());
			requestBody.put("payMethod", rideInfo.getPaymentMethod().name());
			// The card id is sent only for card payment; other methods omit the key.
			if (rideInfo.getPaymentMethod() == PaymentMethod.CREDIT_CARD) {
				requestBody.put("creditCardId", rideInfo.getCreditCardNumber());
			}
			requestBody.put("pointUsingFlag", rideInfo.isPointSelect());

			ApiClient apiClient = ApiClient.getInstance();
			apiClient.post(ApiUrls.AWAITERS, 30001, requestBody.toString(),
					new ApiListener() {
						@Override
						public void onSuccess(String response) {
							Logger.logDebugMessage(TAG, "" + response);

							loadingHelper.hideFragmentProgress(MatchingFragment.this, progressBar);
							try {
								JSONObject responseJsonObj = new JSONObject(response);
								// A present, non-null notification object in the reply is
								// forwarded as a title and body; any other reply content is only
								// logged.
								if (responseJsonObj.has("notification") && !responseJsonObj.isNull("notification")) {
									responseJsonObj = responseJsonObj.getJSONObject("notification");
									String title = responseJsonObj.getString("title");
									String body = responseJsonObj.getString("body");
									if (listener != null) listener.showNotification(title, body);
								}
							} catch (JSONException e) {
								// A malformed reply is only logged; the progress bar is already
								// hidden and the state stays REGISTERED.
								Logger.logException(TAG, "postAwaiters", e);
							}
						}

						@Override
						public void onError(int requestCode, int errorCode, String message, String title) {
							loadingHelper.hideFragmentProgress(MatchingFragment.this, progressBar);
							if (listener != null) {
								// Error routing: 307 goes to onMatchingTimeout, 207 to
								// onMatchingFailed, 117, 118 and 211 to onMatchingError with local
								// strings (211 also with a local title). Any other code is logged
								// and passed on with the server's message and title.
								if (errorCode == 307) {
									listener.onMatchingTimeout();
								} else if (errorCode == 207) {
									listener.onMatchingFailed();
								} else if (errorCode == 117) {
									listener.onMatchingError(requestCode, errorCode, getString(R.string.matching_alert_msg_not_available_area), null);
								} else if (errorCode == 118) {
									listener.onMatchingError(requestCode, errorCode, getString(R.string.matching_alert_msg_not_operable_time), null);
								} else if (errorCode == 211) {
									listener.onMatchingError(requestCode, errorCode, getString(R.string.matching_alert_msg_alreay_exist_in_queue),
											getString(R.string.matching_alert_title_alreay_exist_in_queue));
								} else {
									Logger.logWithPosition(TAG, "postAwaiters", requestCode, errorCode, message, title);
									listener.onMatchingError(requestCode, errorCode, message, title);
								}
							}
						}
					}, getActivity());
		} catch (Exception e) {
			// Any exception while building or sending lands here: a generic alert with code 30001
			// appears and progress is hidden. matchState stays REGISTERED, so a resume does not
			// retry.
			Logger.logException(TAG, "postAwaiters", e);
			loadingHelper.showUnknownErrorAlert(getActivity(), 30001);
			loadingHelper.hideFragmentProgress(this, progressBar);
		}
	}

	/**
	 * Loops a banner by ping-pong: each fade's end starts the opposite fade on the same view. The
	 * passenger loop changes images at each fade-out end; the taxi loop fades one fixed image in
	 * and out. The listeners are replaced on shared animation objects, so the last call decides
	 * which view loops.
	 */
	private void startBannerAnimation(final boolean isPassenger) {
		bannerIndex = 0;

		if (isPassenger) {
			banner.setImageResource(bannerImages[bannerIndex]);
		} else {
			if (rideInfo.isMateIdValid()) {
				taxiBanner.setImageResource(R.drawable.img_matching_event_banner);
			} else {
				taxiBanner.setImageResource(R.drawable.img_matching_taxi_banner);
			}
		}
		fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (isPassenger) {
					// Wrap example with four images: index 3 goes to 0, any lower index goes up by
					// one.
					if (bannerIndex + 1 == bannerImages.length) {
						bannerIndex = 0;
					} else {
						bannerIndex = bannerIndex + 1;
					}
					banner.startAnimation(fadeOutAnim);
				} else {
					taxiBanner.startAnimation(fadeOutAnim);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (isPassenger) {
					// The image is swapped while the banner is faded out, so the change is not
					// seen mid-frame.
					banner.setImageResource(bannerImages[bannerIndex]);
					banner.startAnimation(fadeInAnim);
				} else {
					taxiBanner.startAnimation(fadeInAnim);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		if (isPassenger) {
			banner.startAnimation(fadeInAnim);
		} else {
			taxiBanner.startAnimation(fadeInAnim);
		}
	}

	private void startTextAnimation() {
		// Both title views run the same animation objects, and each fade's end starts the opposite
		// fade on both views.
		textIndex = 0;

		guideFadeInAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// With two titles the index goes 0, 1, 0, 1 on each fade-in end.
				if (textIndex + 1 == titles01.length) {
					textIndex = 0;
				} else {
					textIndex = textIndex + 1;
				}
				title01Text.startAnimation(guideFadeOutAnim);
				title02Text.startAnimation(guideFadeOutAnim);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		guideFadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// New text is applied while both views are faded out, then both fade back in.
				title01Text.setText(titles01[textIndex]);
				title02Text.setText(titles02[textIndex]);
				title01Text.startAnimation(guideFadeInAnim);
				title02Text.startAnimation(guideFadeInAnim);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		title01Text.startAnimation(guideFadeInAnim);
		title02Text.startAnimation(guideFadeInAnim);
	}

	/**
	 * Switches to the passenger look: green background, white route icons and the rotating mate
	 * banners. It also logs the MATCHING_MATE event to both analytics sinks and sets mode 0.
	 */
	private void showPassengerState() {
		UiComponents.setStatusBarColor(getActivity(), R.color.green4A);
		analytics.logEvent(getActivity(), "MATCHING_MATE");
		AppsFlyerLib.getInstance().trackEvent(getActivity(), "MATCHING_MATE", null);
		mode = 0;
		rootLayout.setBackgroundColor(getResources().getColor(R.color.green4A));
		taxiBannerLayout.setVisibility(View.INVISIBLE);
		taxiBanner.clearAnimation();
		centerTaxiIcon.setVisibility(View.INVISIBLE);
		titleText.setTextColor(getResources().getColor(R.color.black1E));
		cancelButton.setTextColor(getResources().getColor(R.color.green37));

		title01Text.setTextColor(getResources().getColor(R.color.black1E));
		title02Text.setTextColor(getResources().getColor(R.color.black1E));
		descText.setTextColor(getResources().getColor(R.color.black1E));

		// 출발지, 도착지 아이콘 변경
		startPointText.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.ic_white_line_dot, 0, 0, 0);
		destinationText.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.ic_white_dot, 0, 0, 0);

		// Animation Title
		if (rideInfo.getCallOption() == ServiceType.ECONOMY_CAMPUS_SHARE) {
			title01Text.setText(getString(R.string.matching_passenger_title01_campus));
		} else if (rideInfo.getCallOption() == ServiceType.EE_SHARE) {
			title01Text.setText(getString(R.string.matching_passenger_title01_ee_share));
		}
		title02Text.setText(R.string.matching_passenger_title02);
		descText.setText(R.string.matching_passenger_desc);

		// 애니메이션 이미지 설정
		if(animDrawable != null) animDrawable.stop();
		animImage.setBackgroundResource(R.drawable.ani_matching_passenger);
		animDrawable = (AnimationDrawable) animImage.getBackground();
		animDrawable.start();

		bannerLayout.setVisibility(View.VISIBLE);
		startBannerAnimation(true);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Logger.logDebugMessage(TAG, "onDetach");
		// Cleared so the request and animation callbacks that run after detachment reach no host.
		listener = null;
	}
}
