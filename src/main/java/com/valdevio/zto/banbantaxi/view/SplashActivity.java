/*
 * Drives the app's startup screen: after the opening animation it swaps a set of fragments in one
 * container, then runs a chain of asynchronous checks before handing off to the home screen. Each
 * step calls the next from its callback. A stored user id leads to a member-state request, then a
 * terms-state request, a card fetch, a device registration when the app version changed, and a
 * push-token fetch or upload, ending in routeNextScreen. Fragment callbacks and activity results
 * re-enter that chain at routeAfterOpening or routeNextScreen. The termsUpdated flag is the main
 * shared state, and fatal states end in a dialog whose OK button finishes the activity.
 */
package com.valdevio.zto.banbantaxi.view;

import android.animation.Animator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.OnCompleteListener;

import com.airbnb.lottie.LottieAnimationView;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.FirebaseMessaging;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.api.ApiClient;
import com.valdevio.zto.banbantaxi.api.ApiListener;
import com.valdevio.zto.banbantaxi.model2.MemberStatus;
import com.valdevio.zto.banbantaxi.model2.RegistrationStep;
import com.valdevio.zto.banbantaxi.model2.RideStatus;
import com.valdevio.zto.banbantaxi.util.ApiUrls;
import com.valdevio.zto.banbantaxi.util.AppPreferences;
import com.valdevio.zto.banbantaxi.util.AppStatus;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.util.CustomDialog;
import com.valdevio.zto.banbantaxi.util.Logger;
import com.valdevio.zto.banbantaxi.view.enrollment.EnrollmentFragment;
import com.valdevio.zto.banbantaxi.view.enrollment.PromotionFragment;
import com.valdevio.zto.banbantaxi.view.enrollment.RegisterPayMethodFragment;
import com.valdevio.zto.banbantaxi.view.enrollment.SplashFragment;
import com.valdevio.zto.banbantaxi.view.enrollment.TermsOfServiceFragment;
import com.valdevio.zto.banbantaxi.viewmodel.CreditCardViewModel;
import com.valdevio.zto.banbantaxi.viewmodel.ResultCallback;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity implements SplashFragment.OnSplashFragmentListener, TermsOfServiceFragment.OnTOSFragmentListener, EnrollmentFragment.EnrollmentFragmentListener, RegisterPayMethodFragment.OnRegisterPayMethodListener, PromotionFragment.OnPromotionFragmentListener {

	/**
	 * Used only to log the back-press analytics event from the terms screen.
	 */
	private AppUtil trackingHelper = new AppUtil();
	private LottieAnimationView splashAnimation;
	/**
	 * Each fragment is created once with the activity and reused. The show methods add it on first
	 * use and rebuild its view afterwards, so the same instance carries values such as
	 * advertisingAgreed and updated.
	 */
	private SplashFragment splashFragment = SplashFragment.newInstance();
	private PromotionFragment promotionFragment = PromotionFragment.newInstance();
	private TermsOfServiceFragment termsFragment = TermsOfServiceFragment.newInstance();
	private EnrollmentFragment enrollmentFragment = EnrollmentFragment.newInstance();
	private RegisterPayMethodFragment registrationFragment = RegisterPayMethodFragment.newInstance();

	/**
	 * Set to true only when the terms-state response reports updated terms, and never cleared
	 * here. showTermsFragment copies it into the terms fragment, and onAgreeChanged uses it to
	 * choose between loadAgreements and enrollment.
	 */
	private boolean termsUpdated;

	/**
	 * Removes every other added fragment and sets the advertising flag before showing. It then
	 * adds the fragment to flSplashContainer, or, if it is already added, detaches and reattaches
	 * it so its view is rebuilt and picks up the new flag value.
	 */
	private void showEnrollmentFragment(boolean advertisingAgreed) {
		hideOtherFragments(enrollmentFragment);
		enrollmentFragment.advertisingAgreed = advertisingAgreed;
		if (enrollmentFragment.isAdded()) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.detach(enrollmentFragment);
			transaction.attach(enrollmentFragment);
			// commitAllowingStateLoss lets the swap go through even when called from a network or
			// dialog callback after the activity state has been saved; the change may then be lost
			// if the activity is later restored.
			transaction.commitAllowingStateLoss();
		} else {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.flSplashContainer, enrollmentFragment);
			transaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Same add-or-rebuild pattern as showEnrollmentFragment, with no value to pass in.
	 */
	private void showPromotionFragment() {
		hideOtherFragments(promotionFragment);
		if (promotionFragment.isAdded()) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.detach(promotionFragment);
			transaction.attach(promotionFragment);
			transaction.commitAllowingStateLoss();
		} else {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.flSplashContainer, promotionFragment);
			transaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Same pattern; reached from routeNextScreen when no cards are loaded and the payment-method
	 * preference is set.
	 */
	private void showRegistrationFragment() {
		hideOtherFragments(registrationFragment);
		if (registrationFragment.isAdded()) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.detach(registrationFragment);
			transaction.attach(registrationFragment);
			transaction.commitAllowingStateLoss();
		} else {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.flSplashContainer, registrationFragment);
			transaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Same pattern; called when the opening animation ends, and again when the permission screen
	 * returns with a result other than RESULT_CANCELED.
	 */
	private void showSplashFragment() {
		hideOtherFragments(splashFragment);
		if (splashFragment.isAdded()) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.detach(splashFragment);
			transaction.attach(splashFragment);
			transaction.commitAllowingStateLoss();
		} else {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.flSplashContainer, splashFragment);
			transaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Copies termsUpdated into the fragment before its view is built or rebuilt, so the terms
	 * screen is in update mode only after the terms-state request reported updated terms.
	 */
	private void showTermsFragment() {
		hideOtherFragments(termsFragment);
		termsFragment.updated = this.termsUpdated;
		if (termsFragment.isAdded()) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.detach(termsFragment);
			transaction.attach(termsFragment);
			// show() also undoes any earlier hide() on this fragment; the other show methods do
			// not call it.
			transaction.show(termsFragment);
			transaction.commitAllowingStateLoss();
		} else {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.flSplashContainer, termsFragment);
			transaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Picks the last screen before home from stored preferences, in priority order: promotion
	 * first, then payment-method registration, then the preference screen, else home. Callbacks
	 * from those screens (onPromotionFinished, onPayMethodSelected, result 400) call this method
	 * again, so the same checks run after each of them.
	 */
	private void routeNextScreen() {
		if (AppPreferences.getInstance(this).getShowPromotion()) {
			showPromotionFragment();
		} else if (CreditCardViewModel.getInstance(this).getCards().isEmpty() && AppPreferences.getInstance(this).getRegistrationPaymentMethod()) {
			showRegistrationFragment();
		} else if (AppPreferences.getInstance(this).getPreferenceSetting()) {
			Intent intent = new Intent();
			intent.setClass(this, PreferenceActivity.class);
			// Request code 700 makes onActivityResult go straight to launchHomeFromIntent,
			// skipping the promotion and payment checks.
			startActivityForResult(intent, 700);
		} else {
			launchHomeFromIntent();
		}
	}

	/**
	 * Forwards a push-notification launch to HomeActivity. When the launching intent carries
	 * fcmPayloadType, the type and the optional matching-history and driver ids are copied over;
	 * otherwise launchHome starts home without a payload.
	 */
	private void launchHomeFromIntent() {
		Intent intent = getIntent();
		Logger.logDebugMessage("SplashActivity", "checkFCMMassage extra: " + intent.getExtras());
		if (intent == null || intent.getExtras() == null || !intent.hasExtra("fcmPayloadType")) {
			launchHome();
			return;
		}
		// The type is read as a Serializable and turned to text so it can be sent as a String and
		// matched by name against RideStatus below.
		String type = intent.getSerializableExtra("fcmPayloadType").toString();
		Logger.logDebugMessage("SplashActivity", "type: " + type);
		Intent next = new Intent();
		next.setClass(this, HomeActivity.class);
		next.putExtra("fcmPayloadType", type);
		next.putExtra("launchedFromSplash", true);
		if (intent.hasExtra("fcmPayloadMatchingHistoryId")) {
			// The cast requires the extra to have been stored as an Integer; any other boxed type
			// throws ClassCastException here.
			next.putExtra("fcmPayloadMatchingHistoryId", ((Integer) intent.getSerializableExtra("fcmPayloadMatchingHistoryId")).intValue());
		}
		if (intent.hasExtra("fcmPayloadDriverId")) {
			next.putExtra("fcmPayloadDriverId", ((Integer) intent.getSerializableExtra("fcmPayloadDriverId")).intValue());
		}
		// RideStatus.valueOf throws IllegalArgumentException for a type name with no matching
		// constant.
		if (RideStatus.valueOf(type) == RideStatus.ETC) {
			// Only the ETC type forwards the free-form data map and adds NEW_TASK and CLEAR_TOP,
			// so an existing HomeActivity in the task comes forward with the activities above it
			// cleared.
			HashMap fcmNotificationData = (HashMap) intent.getSerializableExtra("fcmPayloadData");
			Logger.logDebugMessage("SplashActivity", "FCM NOTIFICATION DATA: " + fcmNotificationData);
			next.putExtra("fcmPayloadData", fcmNotificationData);
			next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		startActivity(next);
		overridePendingTransition(R.anim.fade_in_activity, R.anim.fade_out_activity);
		// finish takes the splash off the back stack, so back from home does not return here.
		finish();
	}

	/**
	 * Chooses how to reach routeNextScreen. With no stored token, one is fetched from Firebase; a
	 * stored token not marked changed needs no upload; a changed token is uploaded first.
	 */
	private void checkFcmToken() {
		String fcmToken = AppPreferences.getInstance(this).getFcmToken();
		// Only whether the token exists is logged, never its value.
		Logger.logDebugMessage("SplashActivity", "checkFCMTokenChanged Token:" + (fcmToken == null ? "null" : "***"));
		if (fcmToken == null) {
			fetchFcmToken();
		} else if (!AppPreferences.getInstance(this).getFcmTokenChanged()) {
			routeNextScreen();
		} else {
			registerFcmToken();
		}
	}

	/**
	 * A positive stored user id means an existing account, which goes through the server checks;
	 * zero or a negative id starts at the terms screen.
	 */
	private void routeAfterOpening() {
		if (AppPreferences.getInstance(this).getUserId() > 0) {
			fetchPassengerInfo();
		} else {
			showTermsFragment();
		}
	}

	/**
	 * Starts the card fetch and moves on to registerDevice from both callbacks, so a failed card
	 * request never blocks startup.
	 */
	private void loadAgreements() {
		CreditCardViewModel.getInstance(this).fetchCreditCards(new ResultCallback() {
			@Override
			public void onError(int statusCode, int errorCode, String errorMessage, String originalResponse) {
				registerDevice();
			}

			@Override
			public void onSuccess() {
				registerDevice();
			}
		});
	}

	/**
	 * Asks Firebase for the current push token. On success it stores the token, marks it changed
	 * so registerFcmToken uploads it, and continues. A failed task shows a dialog whose OK
	 * continues routing; a successful but null result calls nothing further.
	 */
	private void fetchFcmToken() {
		Logger.logDebugMessage("SplashActivity", "getFCMToken");
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
			@Override
			public void onComplete(com.google.android.gms.tasks.Task<String> task) {
				if (!task.isSuccessful()) {
					Logger.logException("SplashActivity", "getFCMToken", task.getException());
					showFcmTokenErrorAlert();
					return;
				}
				String token = task.getResult();
				Logger.logDebugMessage("SplashActivity", "getFCMToken Token:" + (token == null ? "null" : "***"));
				if (token != null) {
					AppPreferences.getInstance(getApplicationContext()).setFcmToken(token);
					// Setting the changed flag before the upload means a failed upload leaves it
					// true, so checkFcmToken uploads again on a later start.
					AppPreferences.getInstance(getApplicationContext()).setFcmTokenChanged(true);
					registerFcmToken();
				}
			}
		});
	}

	/**
	 * Loads the account by the stored user id and branches on its state field. WITHDRAWAL and
	 * SUSPENDED end in an exit dialog, and any other state continues to fetchTermsState. A request
	 * error or unparsable JSON shows the unknown-error dialog and exits.
	 */
	private void fetchPassengerInfo() {
		Logger.logDebugMessage("SplashActivity", "getPassengerInfo");
		String pathUrl = String.format(ApiUrls.PASSENGER_INFO, Long.valueOf(AppPreferences.getInstance(this).getUserId()));
		ApiClient.getInstance().get(pathUrl, 10006, new ApiListener() {
			@Override
			public void onError(int statusCode, int errorCode, String errorMessage, String originalResponse) {
				Logger.logWithPosition("SplashActivity", "getPassengerInfo", statusCode, errorCode, errorMessage, originalResponse);
				showUnknownError();
			}

			@Override
			public void onSuccess(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					// The state text is matched by exact constant name against MemberStatus.
					MemberStatus memberStatus = MemberStatus.valueOf(jsonObject.getString("state"));
					Logger.logDebugMessage("SplashActivity", "getPassengerInfo: state = " + jsonObject.getString("state"));
					if (memberStatus == MemberStatus.WITHDRAWAL) {
						showWithdrawalAlert();
					} else if (memberStatus == MemberStatus.SUSPENDED) {
						showSuspendedAlert();
					} else {
						fetchTermsState();
					}
				} catch (JSONException error) {
					Logger.logException("SplashActivity", "getPassengerInfo", error);
					showUnknownError();
				}
			}
		}, this);
	}

	/**
	 * On error this clears stored user info and exits with code 50003 in the message. An
	 * updated-terms response flags the terms screen as an update. It also makes onAgreeChanged
	 * skip enrollment and go straight to loadAgreements.
	 */
	private void fetchTermsState() {
		String pathUrl = String.format(ApiUrls.TERMS_STATE, Long.valueOf(AppPreferences.getInstance(this).getUserId()));
		ApiClient.getInstance().get(pathUrl, 50003, new ApiListener() {
			@Override
			public void onError(int statusCode, int errorCode, String errorMessage, String originalResponse) {
				Logger.logWithPosition("SplashActivity", "getTermsStates", statusCode, errorCode, errorMessage, originalResponse);
				showAuthFailure(50003);
			}

			@Override
			public void onSuccess(String response) {
				try {
					// Only the updatedTerms boolean of the response is read.
					if (new JSONObject(response).getBoolean("updatedTerms")) {
						// Set before showing, so showTermsFragment copies true into the fragment.
						termsUpdated = true;
						showTermsFragment();
					} else {
						loadAgreements();
					}
				} catch (JSONException error) {
					Logger.logException("SplashActivity", "getTermsStates", error);
					showAuthFailure(50003);
				}
			}
		}, this);
	}

	/**
	 * Reports the device to the server only when the installed version stored in AppStatus is
	 * missing or differs from the current one. For example, a stored "v1.2" against a current
	 * "v1.3" triggers the PUT, while "v1.3" against "v1.3" skips it. Every branch, including
	 * failures, ends in checkFcmToken.
	 */
	private void registerDevice() {
		String appVersion = null;
		try {
			// The "v" prefix makes this value match the form that is saved after a successful PUT,
			// so the comparison below works across starts.
			appVersion = "v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException error) {
			Logger.logException("SplashActivity", "putDevices", error);
			// On a failed package lookup, "1.0" is both sent and, after success, saved.
			appVersion = "1.0";
		}
		AppStatus.Companion appStatusCompanion = AppStatus.Companion;
		if (appStatusCompanion.getInstance(this).getInstalledVersion() == null || !appStatusCompanion.getInstance(this).getInstalledVersion().equals(appVersion)) {
			try {
				JSONObject jsonObject = new JSONObject();
				// userType "P" and osType "ANDROID" are fixed values; osVersion is the SDK level
				// as text, e.g. "33".
				jsonObject.put("userId", AppPreferences.getInstance(this).getUserId());
				jsonObject.put("userType", "P");
				jsonObject.put("osType", "ANDROID");
				jsonObject.put("osVersion", Integer.toString(Build.VERSION.SDK_INT));
				jsonObject.put("model", Build.MODEL);
				jsonObject.put("appVersion", appVersion);
				// A final copy is needed to use the version inside the anonymous listener.
				final String versionToSave = appVersion;
				ApiClient.getInstance().put(ApiUrls.DEVICE, 10005, jsonObject.toString(), new ApiListener() {
					@Override
					public void onError(int statusCode, int errorCode, String errorMessage, String originalResponse) {
						Logger.logWithPosition("SplashActivity", "putDevices", statusCode, errorCode, errorMessage, originalResponse);
						checkFcmToken();
					}

					@Override
					public void onSuccess(String response) {
						Logger.logDebug("putDevices success:" + response.toString());
						// The version is saved only after a successful PUT, so a failed call
						// repeats the registration on the next start.
						AppStatus.Companion.getInstance(SplashActivity.this).setInstalledVersion(versionToSave);
						checkFcmToken();
					}
				}, this);
				// These returns keep the checkFcmToken call at the end of the method from running
				// a second time, since each path here already calls it.
				return;
			} catch (JSONException error2) {
				Logger.logException("SplashActivity", "putDevices", error2);
				checkFcmToken();
				return;
			}
		}
		checkFcmToken();
	}

	/**
	 * Uploads the stored token together with the user id. Only success clears the changed flag;
	 * every outcome, including a JSON build failure, continues to routeNextScreen.
	 */
	private void registerFcmToken() {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("userId", AppPreferences.getInstance(this).getUserId());
			jsonObject.put("userType", "P");
			jsonObject.put("token", AppPreferences.getInstance(this).getFcmToken());
			ApiClient.getInstance().post(ApiUrls.FCM_TOKEN, 40001, jsonObject.toString(), new ApiListener() {
				@Override
				public void onError(int statusCode, int errorCode, String errorMessage, String originalResponse) {
					Logger.logWithPosition("SplashActivity", "putFCMToken", statusCode, errorCode, errorMessage, originalResponse);
					routeNextScreen();
				}

				@Override
				public void onSuccess(String response) {
					Logger.logDebug("putFCMToken success:" + response);
					AppPreferences.getInstance(getApplicationContext()).setFcmTokenChanged(false);
					routeNextScreen();
				}
			}, this);
		} catch (JSONException error) {
			Logger.logException("SplashActivity", "putFCMToken", error);
			routeNextScreen();
		}
	}

	/**
	 * Removes, each in its own transaction, every one of the five fragments that is added and not
	 * of the type being shown, so the container holds one screen at a time.
	 */
	private void hideOtherFragments(Fragment currentDisplayedFragment) {
		if (!(currentDisplayedFragment instanceof SplashFragment) && this.splashFragment.isAdded()) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.remove(this.splashFragment);
			transaction.commitAllowingStateLoss();
		}
		if (!(currentDisplayedFragment instanceof TermsOfServiceFragment) && this.termsFragment.isAdded()) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.remove(this.termsFragment);
			transaction.commitAllowingStateLoss();
		}
		if (!(currentDisplayedFragment instanceof PromotionFragment) && this.promotionFragment.isAdded()) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.remove(this.promotionFragment);
			transaction.commitAllowingStateLoss();
		}
		if (!(currentDisplayedFragment instanceof EnrollmentFragment) && this.enrollmentFragment.isAdded()) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.remove(this.enrollmentFragment);
			transaction.commitAllowingStateLoss();
		}
		if (!(currentDisplayedFragment instanceof RegisterPayMethodFragment) && this.registrationFragment.isAdded()) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.remove(this.registrationFragment);
			transaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Shows a non-cancellable dialog whose OK button finishes the activity. It is skipped when the
	 * activity is already finishing. The message may be null, as showUnknownError passes.
	 */
	private void showAlertAndExit(String title, String message) {
		if (!isFinishing()) {
			CustomDialog.Builder builder = new CustomDialog.Builder(this, R.style.KNTDialogStyle);
			builder.setCancelable(false);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setPositiveButton(R.string.common_alert_btn_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.create().show();
		}
	}

	/**
	 * Clears the stored preferences before the dialog. The code is appended in parentheses, so
	 * 50003 gives the auth-failure text followed by "(50003)".
	 */
	private void showAuthFailure(int errorCode) {
		AppPreferences.getInstance(this).clear();
		String title = getString(R.string.common_error_alert_title_authfailure);
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(getString(R.string.common_error_alert_msg_authfailure));
		stringBuilder.append("(");
		stringBuilder.append(errorCode);
		stringBuilder.append(")");
		showAlertAndExit(title, stringBuilder.toString());
	}

	private void showSuspendedAlert() {
		Logger.logDebugMessage("SplashActivity", "showExitWithPassengerSuspended");
		showAlertAndExit(getString(R.string.common_error_alert_title_passenger_suspended), getString(R.string.common_error_alert_msg_passenger_suspended));
	}

	private void showWithdrawalAlert() {
		Logger.logDebugMessage("SplashActivity", "showExitWithPassengerWithdrawal");
		showAlertAndExit(getString(R.string.common_error_alert_title_passenger_withdrawal), getString(R.string.common_error_alert_msg_passenger_withdrawal));
	}

	/**
	 * Unlike the exit dialogs, this one uses the default dialog style, and its OK continues to
	 * routeNextScreen, so a token failure does not stop startup.
	 */
	private void showFcmTokenErrorAlert() {
		if (!isFinishing()) {
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setCancelable(false);
			builder.setTitle(R.string.splash_alert_fcm_token_error_title);
			builder.setMessage(R.string.splash_alert_fcm_token_error_msg);
			builder.setPositiveButton(R.string.common_alert_btn_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					routeNextScreen();
				}
			});
			builder.create().show();
		}
	}

	/**
	 * The unknown-error text is passed as the title, with no message.
	 */
	private void showUnknownError() {
		showAlertAndExit(getString(R.string.common_error_alert_msg_unknown_error), null);
	}

	/**
	 * Starts home without notification extras, marking the launch as coming from the splash.
	 */
	private void launchHome() {
		Intent intent = new Intent();
		intent.setClass(this, HomeActivity.class);
		intent.putExtra("launchedFromSplash", true);
		startActivity(intent);
		overridePendingTransition(R.anim.fade_in_activity, R.anim.fade_out_activity);
		finish();
	}

	/**
	 * Both callbacks re-enter the startup chain through routeAfterOpening, which checks the stored
	 * user id again.
	 */
	@Override
	public void onEnrollmentComplete() {
		routeAfterOpening();
	}

	@Override
	public void onProceedToMain() {
		routeAfterOpening();
	}

	/**
	 * Ends in the unknown-error dialog, which closes the activity.
	 */
	@Override
	public void onStartupFailed() {
		showUnknownError();
	}

	@Override
	public void onExit() {
		finish();
	}

	@Override
	public void onUpdateAccepted() {
		Intent intent = new Intent("android.intent.action.VIEW");
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("market://details?id=");
		stringBuilder.append(getApplicationContext().getPackageName());
		intent.setData(Uri.parse(stringBuilder.toString()));
		startActivity(intent);
		overridePendingTransition(R.anim.fade_in_activity, R.anim.fade_out_activity);
		finish();
	}

	@Override
	public void onEnrollmentBack() {
		finish();
	}

	@Override
	public void onPayMethodSelected(RegistrationStep registrationStep) {
		Intent intent = new Intent();
		if (registrationStep == RegistrationStep.CARD) {
			intent.setClass(this, RegisterCardActivity.class);
			startActivityForResult(intent, 400);
			return;
		}
		routeNextScreen();
	}

	/**
	 * The agreed value is passed on to the enrollment fragment as advertisingAgreed.
	 */
	@Override
	public void onAgreeChanged(boolean agreed) {
		if (termsUpdated) {
			loadAgreements();
		} else {
			showEnrollmentFragment(agreed);
		}
	}

	/**
	 * 400 returns from card registration and 700 from the preference screen. 100 returns from the
	 * permission screen; RESULT_CANCELED closes the app. Code 600 is not started
	 * in this class but routes the same way as 400.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is ignored for 400, 600 and 700; only 100 reads it, and any other
		// request code does nothing.
		if (requestCode == 400 || requestCode == 600) {
			routeNextScreen();
		} else if (requestCode == 700) {
			launchHomeFromIntent();
		} else if (requestCode == 100) {
			if (resultCode == RESULT_CANCELED) {
				finish();
			} else {
				showSplashFragment();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The fragment currently in the container decides how back is handled.
		Fragment currentDisplayedFragment = getSupportFragmentManager().findFragmentById(R.id.flSplashContainer);
		if (currentDisplayedFragment instanceof EnrollmentFragment) {
			// The enrollment, payment and promotion screens handle back themselves, and the
			// default back action is not run for them.
			this.enrollmentFragment.handleBack();
		} else if (currentDisplayedFragment instanceof RegisterPayMethodFragment) {
			this.registrationFragment.handleBackPress();
		} else if (currentDisplayedFragment instanceof PromotionFragment) {
			this.promotionFragment.handleBackPress();
		} else {
			if (currentDisplayedFragment instanceof TermsOfServiceFragment) {
				// Leaving the terms screen is logged under the same event name through both
				// AppUtil and AppsFlyer before the default back action runs.
				this.trackingHelper.logEvent(this, "TERMS_OF_SERVICE_AOSBACK");
				AppsFlyerLib.getInstance().trackEvent(this, "TERMS_OF_SERVICE_AOSBACK", null);
			}
			super.onBackPressed();
		}
	}

	/**
	 * The launch flags are reset on every start. The splash fragment appears only when the splash
	 * animation ends; a cancelled animation shows nothing.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.activity_splash);
		// The previous-version record is written on every creation, before any network step runs.
		AppPreferences.getInstance(this).savePreviousAppVersion();
		AppPreferences.getInstance(this).setNewAccount(false);
		AppPreferences.getInstance(this).setReinstallAccount(false);
		// Only the end of the Lottie animation triggers anything; start, cancel and repeat are
		// ignored.
		this.splashAnimation = findViewById(R.id.lavSplashOpening);
		this.splashAnimation.addAnimatorListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				showSplashFragment();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Request code 100 brings the result back to onActivityResult, which either closes the app or
	 * shows the splash fragment.
	 */
	@Override
	public void onAlreadyLoggedIn() {
		Intent permissionRequest = new Intent();
		permissionRequest.setClass(this, RequestPermissionActivity.class);
		permissionRequest.putExtra("requestPermission", 1000);
		startActivityForResult(permissionRequest, 100);
		overridePendingTransition(R.anim.fade_in_activity, R.anim.fade_out_activity);
	}

	@Override
	public void onPromotionFinished() {
		routeNextScreen();
	}
}
