/*
 * Drives a taxi-booking home screen on a Naver map. It turns the device location or the map center
 * into an address by reverse geocoding and stores it as the starting point in a PaymentViewModel.
 * Once both a start and a destination exist, it fetches ride options, opens a bottom sheet listing
 * them, draws pins and a route, and keeps the fare and payment controls current. Geocoding and
 * route results are posted to Handlers created on the fragment's thread. Flags such as
 * isCallRequested, isStartPointFixed, isCallOptionExpanded, isCallOptionInfoShown and
 * isSheetAnimating decide what each touch, back press and lifecycle callback does, and the host
 * activity must implement HomeListener.
 */
package com.valdevio.zto.banbantaxi.view.boarding;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.api.ApiClient;
import com.valdevio.zto.banbantaxi.model.KntResourceConfig;
import com.valdevio.zto.banbantaxi.model.Place;
import com.valdevio.zto.banbantaxi.model.RideOption;
import com.valdevio.zto.banbantaxi.model.RoutePrefs;
import com.valdevio.zto.banbantaxi.model2.PaymentMethod;
import com.valdevio.zto.banbantaxi.model2.ServiceType;
import com.valdevio.zto.banbantaxi.util.ApiUrls;
import com.valdevio.zto.banbantaxi.util.AppPreferences;
import com.valdevio.zto.banbantaxi.util.AppStatus;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.util.AtlanRouteSearch;
import com.valdevio.zto.banbantaxi.util.CustomDialog;
import com.valdevio.zto.banbantaxi.util.Logger;
import com.valdevio.zto.banbantaxi.util.NaverMapUtil;
import com.valdevio.zto.banbantaxi.util.UiComponents;
import com.valdevio.zto.banbantaxi.view.HomeActivity;
import com.valdevio.zto.banbantaxi.view.PointActivity;
import com.valdevio.zto.banbantaxi.view.RegisterCardActivity;
import com.valdevio.zto.banbantaxi.view.adapter.HomeCallOptionAdapter;
import com.valdevio.zto.banbantaxi.viewmodel.CreditCardViewModel;
import com.valdevio.zto.banbantaxi.viewmodel.HomeCallOptionViewModel;
import com.valdevio.zto.banbantaxi.viewmodel.LatLngCallback;
import com.valdevio.zto.banbantaxi.viewmodel.ListCallback;
import com.valdevio.zto.banbantaxi.viewmodel.PaymentViewModel;
import com.valdevio.zto.banbantaxi.viewmodel.PointInfoRepository;
import com.valdevio.zto.banbantaxi.viewmodel.ResultCallback;
import com.naver.maps.geometry.LatLng;
import com.naver.maps.geometry.LatLngBounds;
import com.naver.maps.map.CameraAnimation;
import com.naver.maps.map.CameraPosition;
import com.naver.maps.map.CameraUpdate;
import com.naver.maps.map.MapFragment;
import com.naver.maps.map.NaverMap;
import com.naver.maps.map.NaverMapOptions;
import com.naver.maps.map.OnMapReadyCallback;
import com.naver.maps.map.UiSettings;
import com.naver.maps.map.overlay.LocationOverlay;
import com.naver.maps.map.overlay.Marker;
import com.naver.maps.map.overlay.OverlayImage;
import com.naver.maps.map.overlay.PathOverlay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 홈 프래그먼트
 */
public class HomeFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
	/**
	 * Shows the chosen start address inside the action container; setLocationContent fills it
	 * through setLocationButtonTexts.
	 */
	private Button departureButton;
	/**
	 * Shows the chosen destination address inside the action container, filled together with
	 * departureButton.
	 */
	private Button destinationButton;

	/**
	 * Child map fragment; setMapContents finds it or creates it, and requestCall removes it, so
	 * the next onResume builds a new one.
	 */
	private MapFragment naverMapFragment;

	/**
	 * Set only in onMapReady and null until then; updateCurrentLocation checks it before moving
	 * the camera.
	 */
	private NaverMap naverMap;
	/**
	 * The map's own location overlay; it is shown at the GPS position and hidden once both places
	 * are set.
	 */
	private LocationOverlay currentLocationOverlay;

	/**
	 * Replaced by a fresh Marker each time setDeparturePointContent runs; clearRouteMarkers only
	 * detaches it from the map.
	 */
	private Marker departureMarker;
	/**
	 * Created by setDestinationPointContent; routeHandler later swaps its icon for a pin that
	 * shows the duration.
	 */
	private Marker destinationMarker;

	/**
	 * The single route polyline; routeHandler removes the previous one before drawing the next.
	 */
	private PathOverlay routePath;
	/**
	 * Vertical anchor fraction shared by both pins, so the point 85% of the way down the icon sits
	 * on the coordinate.
	 */
	private final static float MARKER_ANCHOR_Y = 0.85f;

	/**
	 * Its text is the formatted departure label written by updateDepartureText;
	 * setCurrentLocationToMap also reads it to decide whether to skip geocoding.
	 */
	private Button searchStartButton;
	private Button searchDestinationButton;

	private ImageButton resetLocationButton;
	private Button changePaymentButton;

	private CheckBox discountPointCheckBox;
	private Button discountPointHelpButton;

	private ConstraintLayout callTaxiContainer;
	private Button callTaxiButton;
	private ImageView callTaxiCardImage;

	private ConstraintLayout actionContainer;
	private ConstraintLayout departureDestinationContainer;
	private ImageView dragPointImage;
	/**
	 * Built in setCallOptionGesture and fed by callOptionItemTouchListener to choose between list
	 * scrolling and resizing the sheet.
	 */
	private GestureDetector gestureDetector = null;

	private Group departureDestinationGroup;

	private ConstraintLayout callOptionInfoContainer;
	private RecyclerView callOptionRecyclerView;
	private RecyclerView.LayoutManager callOptionLayoutManager;
	private HomeCallOptionAdapter callOptionAdapter;

	private ImageView centerBalloonImage;
	private View shadowView;

	/**
	 * Raw screen Y where the current drag began; set on ACTION_DOWN by onTouch or by the
	 * recycler's intercept hook.
	 */
	private float touchStartRawY = 0;
	/**
	 * Raw Y of the previous move event, used to turn each move into an incremental height change.
	 */
	private float lastTouchRawY;
	/**
	 * Total displacement since the drag began; negative means the finger moved up. It is read on
	 * ACTION_UP to pick the snap state.
	 */
	private float touchDeltaY = 0;

	/**
	 * Public so the host can set it; onResume resets the route while it is true, and resetRoute
	 * clears it.
	 */
	public boolean isCallOptionOpen;
	/**
	 * Open sheet height in dp when there are three or more options, computed from the screen
	 * height in onCreateView.
	 */
	private int sheetHeightSmall;
	/**
	 * Height in dp of the option info panel when open, capped at 594 in onCreateView.
	 */
	private int sheetHeightLarge;

	/**
	 * Index of the selected option, kept across refetches; requestRide resets it to 0 when it
	 * falls out of range or the list changed.
	 */
	private int selectedCallOptionIndex = 0;
	/**
	 * Whether the option sheet was last snapped open; a drag that ends near its start snaps back
	 * to this state.
	 */
	private boolean isCallOptionExpanded = false;
	/**
	 * True while the option info panel is open; handleBack and onPause check it first.
	 */
	private boolean isCallOptionInfoShown = false;
	/**
	 * True while the ride-option sheet is shown. It is set only after a successful option fetch
	 * and cleared by requestRide(false).
	 */
	private boolean isCallRequested;
	/**
	 * True once the start comes from the user: a map gesture, a pinch, a search result or fragment
	 * arguments. While true, camera idle re-geocodes the map center and GPS updates refresh only
	 * the current place.
	 */
	private boolean isStartPointFixed;
	/**
	 * Elapsed-realtime stamp of the last accepted click, used by onClick's one-second guard.
	 */
	private long lastClickTime = 0;

	/**
	 * Location last sent for geocoding. It lets setCurrentLocationToMap skip moves under 10 m, and
	 * resetRoute nulls it so the next fix is always geocoded.
	 */
	private Location lastLocation;
	/**
	 * Parsed in onActivityCreated from stored resource settings; it supplies the zoom level, the
	 * point limits and the help popup text.
	 */
	private KntResourceConfig homeConfig;

	protected PaymentViewModel viewModel;
	private AppUtil appUtils = new AppUtil();
	private UiComponents dialogHelper = new UiComponents();
	private NaverMapUtil routeHelper = new NaverMapUtil();

	private HomeListener homeListener;

	/**
	 * Map center last sent for geocoding. The -1 values make the first camera idle always count as
	 * a change, and resetRoute restores them.
	 */
	private double centerLatitude = -1;
	private double centerLongitude = -1;
	/**
	 * Finger spacing at the last applied pinch step. A value of 0 means the next two-finger event
	 * records a new baseline; camera idle resets it.
	 */
	private double previousPinchDistance = 0;
	private double currentPinchDistance = 0;
	/**
	 * Screen height in dp, from which both sheet heights are derived.
	 */
	private float screenHeightDp;
	/**
	 * True from the start to the end of a sheet height animation; option clicks and back presses
	 * are ignored meanwhile.
	 */
	private boolean isSheetAnimating = false;
	/**
	 * Cleared in onCreateView when the screen is tall enough that the small sheet height clamps to
	 * 560dp. It decides whether the recycler gets a fixed height and whether drags scroll the
	 * list.
	 */
	private boolean isCallOptionScrollable = true;
	/**
	 * Only read by a log line; nothing in this file sets it.
	 */
	private boolean isCallOptionScrolled = false;
	private LottieAnimationView balloonAnimationView;

	/**
	 * Reverse-geocodes a point off the caller's path: the data bundle carries "lat" and "long" and
	 * arg1 carries the geocoding mode.
	 */
	@SuppressLint("HandlerLeak") final Handler locationUpdateHandler = new Handler() {
		@Override public void handleMessage(Message msg) {
			int geoMode = msg.arg1;
			// The message can arrive after the fragment is detached, so such late messages are
			// dropped.
			if( getActivity() == null || !isAdded() ) {
				return;
			}
			// A Location with an empty provider serves only as a latitude and longitude holder for
			// reverseGeocodeLocation.
			Location location = new Location("");
			location.setLatitude(msg.getData().getDouble("lat"));
			location.setLongitude(msg.getData().getDouble("long"));

			reverseGeocodeLocation(location, geoMode);
		}
	};

	/**
	 * Any message refreshes the departure button text; the geocoding callback uses it after
	 * storing a new starting point and label.
	 */
	@SuppressLint("HandlerLeak") final Handler cameraIdleHandler = new Handler() {
		@Override public void handleMessage(Message msg) {

			updateDepartureText();
		}
	};

	/**
	 * Tells the host that no address could be parsed; the geocoding callback sends it from its
	 * catch block.
	 */
	@SuppressLint("HandlerLeak") final Handler addressErrorHandler = new Handler() {
		@Override public void handleMessage(Message msg) {
			if( getActivity() == null || !isAdded() ) {
				return;
			}
			if( homeListener != null ) {
				homeListener.onAddressNotFound();
			}
		}
	};

	/**
	 * Draws route results. what 0 carries a point list in obj and draws the polyline; what 1
	 * carries a duration in arg1 and restyles the destination pin.
	 */
	@SuppressLint("HandlerLeak") final Handler routeHandler = new Handler() {
		@Override public void handleMessage(Message msg) {
			// If either place was cleared, for example by resetRoute, before the result arrived,
			// the result is dropped.
			if( getActivity() == null || !isAdded() || viewModel.getStartingPoint() == null || viewModel.getDestination() == null ) {
				return;
			}
			int routeType = msg.what;

			switch( routeType ) {
				case 0:
					if( routePath != null ) {
						routePath.setMap(null);
					}
					// The list must be mutable because both endpoints are inserted into it in
					// place.
					List<LatLng> routePoints = (List<LatLng>) msg.obj;

					// The start is prepended and the destination appended so the line reaches both
					// pins; a 3-point route becomes 5 points.
					routePoints.add(0, new LatLng(viewModel.getStartingPoint().getLatitude(), viewModel.getStartingPoint().getLongitude()));
					routePoints.add(new LatLng(viewModel.getDestination().getLatitude(), viewModel.getDestination().getLongitude()));
					routePath = routeHelper.createPathOverlay(routePoints);
					routePath.setMap(naverMap);
					break;

				case 1:
					int duration = msg.arg1;
					// The pin view is built from the duration that the direction requests scale by
					// 1000 before sending.
					OverlayImage markerImage = OverlayImage.fromView(
						routeHelper.createDestinationPin(getActivity(), duration));

					float width = markerImage.getIntrinsicWidth(getActivity());
					// Places the horizontal anchor 20dp from the icon's left edge instead of
					// centering it. For example, 20dp at density 3 is 60px, and 60 / 200px width =
					// 0.3.
					float anchorX = appUtils.dpToPixels(getActivity(), 20) / width;
					// Relies on setDestinationPointContent having already created
					// destinationMarker.
					destinationMarker.setIcon(markerImage);
					destinationMarker.setAnchor(new PointF(anchorX, MARKER_ANCHOR_Y));
					destinationMarker.setMap(naverMap);
					break;
			}
		}
	};

	/**
	 * {@link HomeFragment} 객체를 생성합니다.
	 *
	 * @return {@link HomeFragment}
	 */
	public static HomeFragment newInstance() {
		// No arguments are set here; onCreate presets places only when a caller adds
		// "startingLocation" and "destinationLocation" arguments.
		HomeFragment fragment = new HomeFragment();
		return fragment;
	}

	/**
	 * 호지정 요청을 합니다
	 */
	private void requestRide(final boolean isRequest) {
		// Both branches touch views and the listener, so the call is ignored once the fragment is
		// detached.
		if( !isAdded() || getActivity() == null ) {
			return;
		}
		setShadowVisible(false);

		// Closing needs no server call: the flag clears at once and animateSheet then collapses
		// the sheet to height 0, because animateSheetHeight ignores the height difference while
		// isCallRequested is false.
		if( !isRequest ) {
			isCallRequested = isRequest;
			homeListener.onRideStateChanged(isRequest);
			animateSheet(false, 200);

		} else {
			// Starts the host's progress indicator; onRideRequestFinished ends it on both the
			// error and the success path.
			homeListener.onRideRequestStarted();

			appUtils.logEvent(getActivity(), "CALL_RIDE");
			AppsFlyerLib.getInstance().trackEvent(getActivity(), "CALL_RIDE", null);
			// Fetches the ride options into the shared HomeCallOptionViewModel, passing this
			// fragment's viewModel along with the request.
			HomeCallOptionViewModel.getInstance().fetchHomeCallOptions(getActivity(), new ResultCallback() {
				@Override public void onError(int statusCode, int rcode, String message, String title) {
					homeListener.onRideRequestFinished();

					// On failure the whole home state is rolled back before the error is shown.
					resetRoute();
					showErrorDialog(title, message);
				}

				@Override public void onSuccess() {
					// The flag becomes true only here, so a failed fetch leaves the sheet closed.
					isCallRequested = isRequest;
					homeListener.onRideStateChanged(isRequest);

					int selectedIndex = selectedCallOptionIndex;
					// Keeps the saved index in range when the list shrank: index 3 with only 2
					// options falls back to 0.
					if( HomeCallOptionViewModel.getInstance().getOptions().size() <= selectedIndex ) {
						selectedIndex = 0;
						selectedCallOptionIndex = selectedIndex;
					}

					// A changed option list always restarts the selection at the first option.
					if( HomeCallOptionViewModel.getInstance().isChanged() ) {
						selectedIndex = 0;
						selectedCallOptionIndex = selectedIndex;
					}

					RideOption selectedOption = HomeCallOptionViewModel.getInstance().getOptions().get(selectedIndex);
					viewModel.setSelectedProduct(selectedOption);

					// Uses the same index on viewModel's product list, which relies on it being
					// ordered like the fetched options.
					viewModel.getProductList().get(selectedIndex).setSelected(true);

					homeListener.onRideRequestFinished();
					loadCallOptionImages();

					// Lists start at the top each time options are shown.
					callOptionRecyclerView.scrollToPosition(0);

					// With isCallRequested now true, this grows the sheet from its current height
					// to the 362dp collapsed height, capped at the screen height.
					animateSheet(false, 200);
					// Loads cards first if none are cached; either way the fare and payment views
					// are refreshed.
					checkCreditCards();
					bindCallOptionInfo(viewModel.getSelectedProduct());

					// The camera is framed on both places before the route request, whose duration
					// argument is the selected product's value.
					fitMapToRoute();
					requestDirection(viewModel.getStartingPoint(), viewModel.getDestination(), viewModel.getSelectedProductValue());

				}
			}, viewModel);
		}
	}

	/**
	 * Writes the stored purchase label into the start button. The text is skipped while the label
	 * is null or empty, so the button keeps its old text until geocoding succeeds.
	 */
	private void updateDepartureText() {
		if( getActivity() != null && isAdded()
			&& viewModel.getPurchaseLabel() != null &&
			!viewModel.getPurchaseLabel().isEmpty() ) {

			// A user-fixed start uses the departure wording; otherwise the current-location
			// wording is used.
			int resId = isStartPointFixed ? R.string.home_label_departure_location : R.string.home_label_current_location;
			searchStartButton.setText(String.format(getString(resId), viewModel.getPurchaseLabel()));
		}
	}

	/**
	 * Animates actionContainer to its current measured height plus heightDiff pixels, or to 0
	 * while no ride is requested. onTouch calls it with duration 0 for live dragging, and
	 * animateSheet calls it for snaps.
	 */
	private void animateSheetHeight(float heightDiff, int duration) {
		if( getActivity() == null || !isAdded() ) {
			return;
		}

		int startHeight = actionContainer.getMeasuredHeight();
		int endHeight;
		if( isCallRequested ) {
			endHeight = startHeight + (int) heightDiff;

			// The target never exceeds the screen height: 1000px plus 300px on a 1200px screen
			// ends at 1200px.
			if( endHeight >= getResources().getDisplayMetrics().heightPixels ) {
				endHeight = getResources().getDisplayMetrics().heightPixels;
			}
		} else {
			endHeight = 0;
		}

		ValueAnimator valueAnimator = ValueAnimator.ofInt(actionContainer.getMeasuredHeight(), endHeight);
		// Deceleration is applied only while options are shown; collapsing to 0 uses the default
		// interpolator.
		if( isCallRequested ) {
			valueAnimator.setInterpolator(AnimationUtils.loadInterpolator(getContext(), android.R.anim.decelerate_interpolator));
		}
		valueAnimator.setDuration(duration);

		// Copied into a final local so the end listener can size the recycler to the target
		// height.
		final int finalEndHeight = endHeight;
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override public void onAnimationUpdate(ValueAnimator animation) {
				Integer newHeight = (Integer) animation.getAnimatedValue();
				// The height is written into the layout params on every frame, and requestLayout
				// makes the change take effect.
				actionContainer.getLayoutParams().height = newHeight.intValue();
				actionContainer.requestLayout();

			}
		});

		valueAnimator.addListener(new Animator.AnimatorListener() {
			@Override public void onAnimationStart(Animator animation) {
				// Marks the sheet busy so option clicks and back presses wait for the animation to
				// finish.
				isSheetAnimating = true;
				// Opening shows the containers before the height grows and hides the departure and
				// destination group. The recycler wraps its content while the height changes.
				if( isCallRequested) {
					actionContainer.setVisibility(View.VISIBLE);
					departureDestinationContainer.setVisibility(View.VISIBLE);
					callTaxiContainer.setVisibility(View.VISIBLE);

					departureDestinationGroup.setVisibility(View.GONE);

					ConstraintLayout.LayoutParams callRecyclerParams = (ConstraintLayout.LayoutParams) callOptionRecyclerView.getLayoutParams();
					callRecyclerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					callOptionRecyclerView.setLayoutParams(callRecyclerParams);
				}
			}

			@Override public void onAnimationEnd(Animator animation) {
				// Collapsing hides the containers only at the end, so they stay visible while
				// shrinking, and the departure and destination group returns.
				if( !isCallRequested) {
					actionContainer.setVisibility(View.GONE);
					departureDestinationContainer.setVisibility(View.GONE);
					callTaxiContainer.setVisibility(View.GONE);

					departureDestinationGroup.setVisibility(View.VISIBLE);
				} else {
					ConstraintLayout.LayoutParams callRecyclerParams = (ConstraintLayout.LayoutParams) callOptionRecyclerView.getLayoutParams();
					// A scrollable list gets the sheet height minus 160dp. For example, a 1500px
					// sheet at density 3 gives 1500 - 480 = 1020px; otherwise the list wraps its
					// content.
					callRecyclerParams.height = isCallOptionScrollable? finalEndHeight - appUtils.dpToPixels(getContext(), 160) : ViewGroup.LayoutParams.WRAP_CONTENT;
					callOptionRecyclerView.setLayoutParams(callRecyclerParams);

				}
				isSheetAnimating = false;
			}

			@Override public void onAnimationCancel(Animator animation) {

			}

			@Override public void onAnimationRepeat(Animator animation) {

			}

		});
		valueAnimator.start();
	}
	/**
	 * Computes a snap target in pixels and passes the difference from the current height, because
	 * animateSheetHeight adds that difference to the measured height.
	 */
	private void animateSheet(final boolean isOpen, int duration) {
		// Recorded before animating, so a drag released near its start snaps back to this state.
		isCallOptionExpanded = isOpen;
		int startHeight = actionContainer.getMeasuredHeight();
		int endHeight;
		if(isOpen) {
			// One option opens to 362dp, two to 426dp, and three or more to sheetHeightSmall. At
			// density 3, 426dp from 362dp is a 192px difference.
			int viewCount = viewModel.getProductCount();

			int height = sheetHeightSmall;
			if(viewCount == 1) {
				height = 362;
			} else if(viewCount == 2) {
				height = 426;
			}

			endHeight = appUtils.dpToPixels(getContext(), height);
		} else {
			// The collapsed height while options are shown is 362dp, the same height requestRide
			// opens to.
			endHeight = appUtils.dpToPixels(getContext(),362);
		}

		int heightDiff = endHeight - startHeight;
		animateSheetHeight(heightDiff, duration);
	}

	/**
	 * Opens the info panel to sheetHeightLarge dp or returns it to 362dp. The action containers
	 * hidden by onInfoClick are shown again only when the closing animation ends.
	 */
	private void animateCallOptionInfo(final boolean isOpen) {
		if( getActivity() == null || !isAdded() ) {
			return;
		}

		// Set before the animation starts so handleBack and onPause see the new state right away.
		isCallOptionInfoShown = isOpen;
		int endHeight = isCallOptionInfoShown ? appUtils.dpToPixels(getActivity(), sheetHeightLarge) : appUtils.dpToPixels(getActivity(), 362);
		// Starts from the panel's measured height, so reopening during a close continues from
		// wherever the panel is.
		ValueAnimator valueAnimator = ValueAnimator.ofInt(callOptionInfoContainer.getMeasuredHeight(), endHeight);
		if( isCallOptionInfoShown ) {
			valueAnimator.setInterpolator(AnimationUtils.loadInterpolator(getContext(), android.R.anim.decelerate_interpolator));
		}
		valueAnimator.setDuration(200);

		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				Integer newHeight = (Integer) animation.getAnimatedValue();
				callOptionInfoContainer.getLayoutParams().height = newHeight.intValue();
				callOptionInfoContainer.requestLayout();
			}
		});

		valueAnimator.addListener(new Animator.AnimatorListener() {
			@Override public void onAnimationStart(Animator animation) {
			}

			@Override public void onAnimationEnd(Animator animation) {
				if( !isCallOptionInfoShown ) {
					actionContainer.setVisibility(View.VISIBLE);
					departureDestinationContainer.setVisibility(View.VISIBLE);
					callOptionInfoContainer.setVisibility(View.GONE);

				}
			}

			@Override public void onAnimationCancel(Animator animation) {

			}

			@Override public void onAnimationRepeat(Animator animation) {

			}

		});
		valueAnimator.start();

	}
	/**
	 * Ensures the card cache is loaded before the fare views read it; loadCards refreshes the fare
	 * itself.
	 */
	private void checkCreditCards() {
		Logger.logDebugMessage("HomeFragment", "checkCreditCards");
		if( CreditCardViewModel.getInstance(getActivity()).getCards().isEmpty() ) {
			loadCards();

		} else {
			updateTaxiFare();
		}
	}

	/**
	 * Requests a route through AtlanRouteSearch and posts the same two routeHandler messages as
	 * the other route providers.
	 */
	private void requestAtlanDirection(final Place startingPoint, final Place destination, final int duration) {
		Logger.logDebugMessage("HomeFragment", "getAtlanMapDirection");
		Location start = new Location("");
		start.setLatitude(startingPoint.getLatitude());
		start.setLongitude(startingPoint.getLongitude());

		Location end = new Location("");
		end.setLatitude(destination.getLatitude());
		end.setLongitude(destination.getLongitude());

		new AtlanRouteSearch().searchRouteDirect(getActivity(), start, end, new LatLngCallback() {

			// On failure a straight two-point line from start to destination is drawn instead, so
			// a pin and a path still appear.
			@Override public void onError(int statusCode, int rcode, String message, String title) {
				Logger.logDebugMessage("HomeFragment", "getAtlanMapDirection: onFail");
				List<LatLng> routePoints = new ArrayList<>();
				routePoints.add(0, new LatLng(startingPoint.getLatitude(), startingPoint.getLongitude()));
				routePoints.add(new LatLng(destination.getLatitude(), destination.getLongitude()));

				// The pin message is queued before the path message, so the pin is restyled first.
				Message messageTime = routeHandler.obtainMessage();
				messageTime.what = 1;
				// The duration is scaled by 1000 before it reaches the pin, so 12 becomes 12000.
				messageTime.arg1 = duration * 1000;
				routeHandler.sendMessage(messageTime);

				Message msg = routeHandler.obtainMessage();
				msg.obj = routePoints;
				msg.what = 0;
				routeHandler.sendMessage(msg);
			}

			// This provider reports its route through onRouteUpdated, so this callback is left
			// empty.
			@Override public void onRouteFound(List<LatLng> routePoints, int fuelPrice, int taxiFare) {

			}

			@Override public void onRouteUpdated(List<LatLng> routePoints, int driveTime) {
				Logger.logDebugMessage("HomeFragment", "getAtlanMapDirection: onSuccess");
				routePoints.add(0, new LatLng(startingPoint.getLatitude(), startingPoint.getLongitude()));
				routePoints.add(new LatLng(destination.getLatitude(), destination.getLongitude()));

				Message messageTime = routeHandler.obtainMessage();
				messageTime.what = 1;
				messageTime.arg1 = duration * 1000;
				routeHandler.sendMessage(messageTime);

				Message msg = routeHandler.obtainMessage();
				msg.obj = routePoints;
				msg.what = 0;
				routeHandler.sendMessage(msg);
			}
		});
	}

	/**
	 * Both outcomes refresh the fare, so the payment views update even when the card fetch fails.
	 */
	private void loadCards() {
		Logger.logDebugMessage("HomeFragment", "getCards");
		CreditCardViewModel.getInstance(getActivity()).fetchCreditCards(
			new ResultCallback() {
				@Override
				public void onError(int statusCode, int rcode, String message, String title) {
					updateTaxiFare();
				}

				@Override
				public void onSuccess() {
					updateTaxiFare();
				}
			});
	}

	/**
	 * 원격 설정의 지도 유형에 따라 출발지와 목적지를 연결하는 경로를 요청합니다.
	 */
	private void requestDirection(final Place startingPoint, final Place destination, final int
		duration) {
		// The remote value is cast to int: 1 selects requestNaverDirection, 2 selects
		// requestAtlanDirection, and 0 or any other value falls to requestTmapDirection.
		int mapType = (int) FirebaseRemoteConfig.getInstance().getLong("search_path_map_type_at_home");
		Logger.logDebugMessage("HomeFragment", "getDirection : mapType = " + mapType);

		switch( mapType ) {
			case 1:
				requestNaverDirection(startingPoint, destination, duration);
				break;

			case 2:
				requestAtlanDirection(startingPoint, destination, duration);
				break;

			case 0:
			default:
				requestTmapDirection(startingPoint, destination, duration);
		}

	}

	/**
	 * Returns the host activity's location first; otherwise it returns the most accurate cached
	 * fix across enabled providers, or null if none exists.
	 */
	private Location getLastKnownLocation() {
		Location bestLocation = null;

		if( getActivity() != null && getActivity() instanceof HomeActivity) {
			Location fusedLocation = ((HomeActivity) getActivity()).getLastLocation();
			if( fusedLocation != null ) {
				Logger.logDebugMessage("HomeFragment", "[getLastKnownLocation] from FusedLocation : " + fusedLocation.toString());
				return fusedLocation;
			}
		}

		LocationManager mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = mLocationManager.getProviders(true);
		for( String provider : providers ) {
			Location location = mLocationManager.getLastKnownLocation(provider);
			if( location == null ) {
				continue;
			}
			// A smaller accuracy radius wins: a 12m fix replaces a 30m one, and providers with no
			// fix are skipped.
			if( bestLocation == null || location.getAccuracy() < bestLocation.getAccuracy() ) {
				bestLocation = location;
			}
		}

		if( bestLocation != null ) {
			Logger.logDebugMessage("HomeFragment", "[getLastKnownLocation] from LocationManager : " + bestLocation.toString());
		}

		return bestLocation;
	}

	/**
	 * Requests a route from NaverMapUtil; onRouteFound carries the path, while onRouteUpdated is
	 * not used by this provider.
	 */
	private void requestNaverDirection(final Place startingPoint, final Place destination,
		final int
			duration) {
		Logger.logDebugMessage("HomeFragment", "getNaverMapDirection");

		Location start = new Location("");
		start.setLatitude(startingPoint.getLatitude());
		start.setLongitude(startingPoint.getLongitude());

		Location end = new Location("");
		end.setLatitude(destination.getLatitude());
		end.setLongitude(destination.getLongitude());
		routeHelper.getDirection(start, end, new LatLngCallback() {

			// On failure a straight two-point line is posted, the same fallback the other
			// providers use.
			@Override public void onError(int statusCode, int rcode, String message, String title) {
				List<LatLng> routePoints = new ArrayList<>();
				routePoints.add(0, new LatLng(startingPoint.getLatitude(), startingPoint.getLongitude()));
				routePoints.add(new LatLng(destination.getLatitude(), destination.getLongitude()));

				Message messageTime = routeHandler.obtainMessage();
				messageTime.what = 1;
				messageTime.arg1 = duration * 1000;
				routeHandler.sendMessage(messageTime);

				Message msg = routeHandler.obtainMessage();
				msg.obj = routePoints;
				msg.what = 0;
				routeHandler.sendMessage(msg);

			}

			@Override public void onRouteFound(List<LatLng> routePoints, int fuelPrice, int taxiFare) {
				routePoints.add(0, new LatLng(startingPoint.getLatitude(), startingPoint.getLongitude()));
				routePoints.add(new LatLng(destination.getLatitude(), destination.getLongitude()));

				Message messageTime = routeHandler.obtainMessage();
				messageTime.what = 1;
				messageTime.arg1 = duration * 1000;
				routeHandler.sendMessage(messageTime);

				Message msg = routeHandler.obtainMessage();
				msg.obj = routePoints;
				msg.what = 0;
				routeHandler.sendMessage(msg);

			}


			@Override public void onRouteUpdated(List<LatLng> routePoints, int driveTime) {

			}
		}, getActivity());
	}

	/**
	 * Requests a path through MapData.findPath, frames the returned points with start and end
	 * points, and posts the pin and path messages in the same order as the other providers.
	 */
	private void requestTmapDirection(final Place startingPoint, final Place destination,
		final int
			duration) {
		Logger.logDebugMessage("HomeFragment", "getTmapDirection");
		final geo.coord.GeoPoint start = new geo.coord.GeoPoint(startingPoint.getLatitude(), startingPoint.getLongitude());
		final geo.coord.GeoPoint end = new geo.coord.GeoPoint(destination.getLatitude(), destination.getLongitude());
		new geo.coord.MapData().findPath(start, end, new geo.coord.MapData.PathCallback() {
			@Override
			public void onPath(geo.coord.RoutePoints routeResult) {
				ArrayList<geo.coord.GeoPoint> points = routeResult.getPoints();
				List<LatLng> routePointList = new ArrayList<>();
				routePointList.add(new LatLng(start.getLatitude(), start.getLongitude()));
				for( int i = 0; i < points.size(); i++ ) {
					routePointList.add(new LatLng(points.get(i).getLatitude(), points.get(i).getLongitude()));
				}
				routePointList.add(new LatLng(end.getLatitude(), end.getLongitude()));

				Message messageTime = routeHandler.obtainMessage();
				messageTime.what = 1;
				messageTime.arg1 = duration * 1000;
				routeHandler.sendMessage(messageTime);

				Message msg = routeHandler.obtainMessage();
				msg.obj = routePointList;
				msg.what = 0;
				routeHandler.sendMessage(msg);
			}
		});
	}

	/**
	 * 위도, 경도로 지점 정보 요청
	 *
	 * @param location 위도, 경도
	 * @param geoMode  지오코딩 모드 (0: 현재 위치, 1: 출발지, 그 외: 현재 위치와 출발지)
	 */
	private void reverseGeocodeLocation(final Location location, final int geoMode) {
		Logger.logDebugMessage("HomeFragment", "gpsToLocationPoint : selected geocoding Location " + geoMode);
		new geo.coord.MapData().reverseGeocoding(location.getLatitude(), location.getLongitude(), "A10", new geo.coord.MapData.AddressCallback() {
			@Override
			public void onAddress(geo.coord.AddressInfo address) {
				try {
					// The second comma-separated part is taken as the display address. A full
					// address with no comma throws here, and the catch block then reports that no
					// address was found.
					String[] strFullAddress = address.fullAddress.split(",");
					Logger.logDebugMessage("HomeFragment", "strFullAddress:" + address.fullAddress);
					String currentAddress = strFullAddress[1].trim();
					String poiName = "";
					// For example, "CityA DistrictB Road 12" with city "CityA" and district
					// "DistrictB" gives "Road 12" after trimming, and the building name is
					// appended to that.
					if( address.city != null ) {
						poiName = currentAddress.replace(address.city, "");
					}
					// The district is removed after the city, from what the city's removal left.
					if( address.district != null ) {
						poiName = (address.city != null ? poiName : currentAddress).replace(address.district, "");
					}
					poiName = poiName.trim();

					if( address.buildingName != null ) {
						poiName = poiName + " " + address.buildingName;
					}

					Logger.logDebugMessage("HomeFragment", "poiName:" + poiName);
					Logger.logDebugMessage("HomeFragment", "currentAddress:" + currentAddress);

					// The label is stored before the places so the departure text refresh queued
					// below can read it.
					viewModel.setPurchaseLabel(currentAddress);
					// The Place constructor takes longitude before latitude here.
					Place place = new Place(address.fullAddress, poiName, currentAddress, location.getLongitude(), location.getLatitude());

					switch( geoMode ) {
						case 0: //현재위치 정보 표시
							viewModel.setCurrentPlace(place);
							break;

						case 1: //출발지로 정보 표시
							viewModel.setStartingPoint(place);
							// Queued rather than called directly, so the button text updates on
							// the handler's thread after the label and place are stored.
							cameraIdleHandler.sendEmptyMessage(0);
							break;

						case 2: //현재위치 및 출발지로 정보 표시
						default:
							viewModel.setCurrentPlace(place);
							viewModel.setStartingPoint(place);
							cameraIdleHandler.sendEmptyMessage(0);
							break;
					}

				} catch( Exception e ){
					Logger.logException("HomeFragment","gpsToStartingPoint",e);
					addressErrorHandler.sendEmptyMessage(0); }
			}
		});
	}

	/**
	 * 출발지 위치를 지도의 중심점 위치로 업데이트합니다
	 */
	private void updateStartPointFromMapCenter() {
		// Runs on camera idle only while no destination is set, so panning the map after a route
		// is shown leaves the start unchanged.
		Logger.logDebugMessage("HomeFragment", "mapCenterPointToStartPoint");
		if( viewModel.getDestination() == null ) {
			final LatLng geoPoint = naverMap.getCameraPosition().target;
			geoPoint.toLatLng();
			// Geocodes only when the center actually moved since the last request; an idle event
			// without movement sends nothing.
			if( centerLatitude != geoPoint.latitude || centerLongitude != geoPoint.longitude ) {
				centerLatitude = geoPoint.latitude;
				centerLongitude = geoPoint.longitude;

				Message msg = locationUpdateHandler.obtainMessage();
				Bundle bd = new Bundle();
				bd.putDouble("long", geoPoint.longitude);
				bd.putDouble("lat", geoPoint.latitude);
				msg.setData(bd);
				// Mode 1 updates the starting point only, not the current place.
				msg.arg1 = 1;

				locationUpdateHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Flies to the stored location at the configured zoom over 200ms.
	 */
	private void moveCameraToCurrentLocation() {
		@SuppressLint("RestrictedApi") CameraUpdate options = CameraUpdate.toCameraPosition(new CameraPosition(
			new LatLng(viewModel.getLocation().getLatitude(), viewModel.getLocation().getLongitude()),
			homeConfig.getHomeMapZoomLevel()));
		options.animate(CameraAnimation.Fly, 200);
		// The 150dp bottom padding moves the effective map center up, so the location appears
		// above the bottom controls.
		naverMap.setContentPadding(0, 0, 0,appUtils.dpToPixels(getActivity(),150));
		naverMap.moveCamera(options);
	}

	/**
	 * Detaches the pins and the route path from the map without discarding the objects; the pin
	 * setters replace them with new markers later.
	 */
	private void clearRouteMarkers() {
		Logger.logErrorMessage("HomeFragment", "resetMarkerPath");
		if( departureMarker != null ) {
			Logger.logErrorMessage("HomeFragment", "resetMarkerPath: mDepartureMarker");
			departureMarker.setMap(null);
		}
		if( destinationMarker != null ) {
			Logger.logErrorMessage("HomeFragment", "resetMarkerPath: mDestinationMarker");
			destinationMarker.setMap(null);
		}
		if( routePath != null ) {
			Logger.logErrorMessage("HomeFragment", "resetMarkerPath: mPath");
			routePath.setMap(null);
		}
	}

	/**
	 * For each option it downloads two images, the normal one at index 0 and the selected one at
	 * index 1, and refreshes the list after each option's callback.
	 */
	private void loadCallOptionImages() {
		for( final RideOption option : viewModel.getProductList() ) {
			ArrayList<String> urlList = new ArrayList<>();
			urlList.add(option.getImageUrl());
			urlList.add(option.getSelectedImageUrl());

			appUtils.downloadImages(getActivity(), urlList, new ListCallback() {
				@Override public void onError(int statusCode, int rcode, String message, String title) {
					Logger.logWithPosition("HomeFragment", "setCallOptionImage", statusCode, rcode, message, title);
					// A failed download applies fallback images with mode 2; a successful one
					// applies mode 0 or 1 only for the missing bitmap.
					HomeCallOptionViewModel.getInstance()
						.applyOptionImages(getActivity(), option, option.getCallOption(), 2);
					callOptionAdapter.notifyDataSetChanged();
				}

				@Override public void onSuccess(ArrayList<?> bitmapList) {
					if( bitmapList.get(0) != null ) {
						option.setImage((Bitmap) bitmapList.get(0));
					} else {
						HomeCallOptionViewModel.getInstance()
							.applyOptionImages(getActivity(), option, option.getCallOption(), 0);
					}

					if( bitmapList.size() > 1 && bitmapList.get(1) != null ) {
						option.setSelectedImage((Bitmap) bitmapList.get(1));
					} else {
						HomeCallOptionViewModel.getInstance()
							.applyOptionImages(getActivity(), option, option.getCallOption(), 1);
					}

					callOptionAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Fills the info panel from the given option and loads its info page. It runs on every
	 * selection, so the panel always matches the selected option.
	 */
	private void bindCallOptionInfo(final RideOption option) {
		ImageButton ibtnHomeCallOptionInfoClose = callOptionInfoContainer.findViewById(R.id.ibtnHomeCallOptionInfoClose);
		ibtnHomeCallOptionInfoClose.setOnClickListener(this);

		ImageView ivHomeCallOptionInfoImage = callOptionInfoContainer.findViewById(R.id.ivHomeCallOptionInfoImage);
		ivHomeCallOptionInfoImage.setImageBitmap(option.getSelectedImage());

		TextView tvHomeCallOptionInfoTitle = callOptionInfoContainer.findViewById(R.id.tvHomeCallOptionInfoTitle);
		tvHomeCallOptionInfoTitle.setText(option.getTitle());

		TextView tvHomeCallOptionInfoDesc = callOptionInfoContainer.findViewById(R.id.tvHomeCallOptionInfoDesc);
		tvHomeCallOptionInfoDesc.setText(option.getSubtitle());

		TextView tvHomeCallOptionInfoSubDesc = callOptionInfoContainer.findViewById(R.id.tvHomeCallOptionInfoSubDesc);
		String fare = option.getEstimatedFee();
		// An inactive option shows its state message in gray instead of the estimated fee.
		if( !option.isActive() ) {
			tvHomeCallOptionInfoSubDesc.setTextColor(getActivity().getResources().getColor(R.color.gray9A));
			fare = option.getStateMessage();
		} else {
			tvHomeCallOptionInfoSubDesc.setTextColor(getActivity().getResources().getColor(R.color.black1E));
		}
		tvHomeCallOptionInfoSubDesc.setText(fare);

		WebView webViewDesc = callOptionInfoContainer.findViewById(R.id.wvHomeCallOptionInfoWebDesc);
		WebSettings webSettings = webViewDesc.getSettings();
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webViewDesc.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webViewDesc.setScrollbarFadingEnabled(false);

		// The info page request carries the app ID from ApiClient in an "X-App-ID" header.
		Map<String, String> headers = new HashMap<>();
		headers.put("X-App-ID", ApiClient.getInstance().getAppId());

		webViewDesc.loadUrl(option.getInfoUrl(), headers);
	}

	/**
	 * 위도와 경도로 위치 정보를 요청합니다. 이전 위치와 10m 미만으로 떨어져 있으면 요청하지 않습니다.
	 *
	 * @param location 위도와 경도
	 * @param geoMode  지오코딩 모드
	 */
	private void setCurrentLocationToMap(Location location, int geoMode) {
		Logger.logDebugMessage("HomeFragment", "setCurrentLocationToMap");
		if( lastLocation != null &&
			appUtils.distanceMeters(lastLocation, location) < 10 &&
			searchStartButton.getText() != null &&
			!searchStartButton.getText().equals("") &&
			viewModel.getCurrentPlace() != null ) {

			Logger.logDebugMessage("HomeFragment", "not set(distance: " + appUtils.distanceMeters(lastLocation, location) + ")");
			return;
		}
		// Recorded before posting, so the next call measures its distance from this fix.
		lastLocation = location;
		Logger.logDebugMessage("HomeFragment", "set(distance: " + appUtils.distanceMeters(lastLocation, location) + ")");

		Message msg = locationUpdateHandler.obtainMessage();
		Bundle bd = new Bundle();
		bd.putDouble("long", location.getLongitude());
		bd.putDouble("lat", location.getLatitude());
		msg.setData(bd);
		msg.arg1 = geoMode;

		locationUpdateHandler.sendMessage(msg);
	}

	/**
	 * 요금 할인 도움말 팝업 설정
	 *
	 * @param view customDialogView
	 */
	private void setCustomPointUseAlert(View view) {
		Logger.logDebugMessage("HomeFragment", "setCustomPointUseAlert");
		TextView alertTitle = view.findViewById(R.id.tvPointUseHelpAlertTitle);
		TextView alertLack = view.findViewById(R.id.tvPointUseHelpAlertLack);
		TextView alertPoint = view.findViewById(R.id.tvPointUseHelpAlertAvailablePoint);

		TextView alertDesc = view.findViewById(R.id.tvPointUseHelpAlertDesc);

		alertTitle.setText(String.format(getActivity().getResources().getString(R.string.home_alert_point_use_help_title),
			AppPreferences.getInstance(getActivity()).getUserName()));

		// The shortage line shows when available points fall below the configured minimum; 800
		// points against a 1000 minimum shows it.
		if( PointInfoRepository.getInstance().getPointInfo().getPointAvailable() < homeConfig.getPointMinLimit() ) {
			alertLack.setVisibility(View.VISIBLE);
		} else {
			alertLack.setVisibility(View.GONE);
		}

		alertPoint.setText(String.format(getActivity().getResources().getString(R.string.home_alert_point_use_help_point),
			appUtils.formatWithCommas(PointInfoRepository.getInstance().getPointInfo().getPointAvailable())));

		// A null popup body from the config falls back to the bundled default text.
		String helpMessage = homeConfig.getHomePointGuidePopupBody() != null ? homeConfig.getHomePointGuidePopupBody() :
			getString(R.string.home_alert_point_use_help_desc_default);

		alertDesc.setText(helpMessage);
	}

	/**
	 * Builds the payment dialog list with one row per cached card, in card order, so a row
	 * position indexes the card list directly.
	 */
	private void setPaymentMethodList(View view, CustomDialog customDialog) {
		ListView paymentList = view.findViewById(R.id.lvPaymentMethodSelectionAlertList);

		final List<Map<String, Object>> purchaseMethod = new ArrayList<>();
		int cardCount = CreditCardViewModel.getInstance(getActivity()).getCards().size();

		for( int i = 0; i < cardCount; i++ ) {
			Map<String, Object> map = new HashMap<>();
			map.put("paymentName", CreditCardViewModel.getInstance(getActivity()).getCards().get(i).getDisplayName() + CreditCardViewModel.getInstance(getActivity()).getCards()
				.get(i).getFormattedNumber());
			map.put("paymentImage", CreditCardViewModel.getInstance(getActivity()).getCards().get(i).getImage());
			purchaseMethod.add(map);
		}

		// Only BASIC_NORMAL gets a final row for direct payment, shown with the default card
		// image.
		if( viewModel.getServiceType() != null && viewModel.getServiceType() == ServiceType.BASIC_NORMAL ) {
			Map<String, Object> map = new HashMap<>();
			map.put("paymentName", getString(R.string.home_label_purchase_method_list_direct));
			BitmapDrawable directImage = (BitmapDrawable) getResources().getDrawable(R.drawable.img_card_default);
			map.put("paymentImage", directImage.getBitmap());
			purchaseMethod.add(map);
		}

		SimpleAdapter simpleAdapter = new SimpleAdapter(
			getActivity(), purchaseMethod, R.layout.listitem_payment_method,
			new String[]{"paymentImage", "paymentName"},
			new int[]{R.id.ivPaymentMethodImage, R.id.tvPaymentMethodName});

		// Bitmaps are bound into ImageViews by hand; returning false for anything else lets
		// SimpleAdapter bind the names as text.
		simpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				if( (view instanceof ImageView) & (data instanceof Bitmap) ) {
					ImageView iv = (ImageView) view;
					Bitmap bm = (Bitmap) data;
					iv.setImageBitmap(bm);
					return true;
				}
				return false;
			}
		});

		// More than three rows fixes the list at 144dp so it scrolls inside the dialog.
		if( purchaseMethod.size() > 3 ) {
			paymentList.getLayoutParams().height = appUtils.dpToPixels(getActivity(), 144);
			paymentList.requestLayout();
		}

		paymentList.setAdapter(simpleAdapter);
		paymentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// For BASIC_NORMAL the last row selects direct payment, and setting position to -1
				// skips the card branch below. For other service types every row is a card.
				if( viewModel.getServiceType() != null && viewModel.getServiceType() == ServiceType.BASIC_NORMAL ) {
					if( position == purchaseMethod.size() - 1 ) {
						position = -1;
						viewModel.setPaymentMethod(getActivity(), PaymentMethod.DIRECT);

						updateTaxiFare();
					} else {
						viewModel.setPaymentMethod(getActivity(), PaymentMethod.CREDIT_CARD);
					}
				}

				if( position != -1 ) {
					// The tapped card becomes the default through CreditCardViewModel; only on
					// success are credit card payment and the fare refreshed.
					long cardId = CreditCardViewModel.getInstance(getActivity()).getCards().get(position).getId();
					CreditCardViewModel.getInstance(getActivity()).setDefaultCard(cardId, new ResultCallback() {
						@Override
						public void onError(int statusCode, int rcode, String message, String title) {
							dialogHelper.showNoActionErrorAlert(getActivity(), message,
								title);
						}

						@Override
						public void onSuccess() {
							viewModel.setPaymentMethod(getActivity(), PaymentMethod.CREDIT_CARD);
							updateTaxiFare();
						}
					});
				}
				// The dialog closes on every tap, before the default-card request finishes.
				customDialog.dismiss();
			}
		});
	}

	/**
	 * 출발지 핀 설정
	 */
	private void setDeparturePointContent() {
		Logger.logDebugMessage("HomeFragment", "setDeparturePointContent");
		// Needs a starting point and created views; otherwise no pin is drawn.
		if( viewModel.getStartingPoint() == null || searchStartButton == null ) {
			return;
		}

		// The old marker is detached before a new one is made, so only one departure pin is ever
		// on the map.
		if( departureMarker != null ) {
			departureMarker.setMap(null);
		}
		departureMarker = new Marker();

		departureMarker.setPosition(
			new LatLng(viewModel.getStartingPoint().getLatitude(), viewModel.getStartingPoint().getLongitude()));

		OverlayImage markerImage = OverlayImage.fromResource(R.drawable.img_map_pin_departure);
		departureMarker.setIcon(markerImage);
		// Centered horizontally, with the tip at MARKER_ANCHOR_Y on the coordinate.
		departureMarker.setAnchor(new PointF(0.5f, MARKER_ANCHOR_Y));
		departureMarker.setMap(naverMap);
	}

	/**
	 * 목적지 핀을 설정합니다.
	 */
	private void setDestinationPointContent() {
		Logger.logDebugMessage("HomeFragment", "setDestinationPointContent");
		if( viewModel.getDestination() != null ) {
			if( destinationMarker != null ) {
				destinationMarker.setMap(null);
			}
			destinationMarker = new Marker();
			destinationMarker.setPosition(new LatLng(viewModel.getDestination().getLatitude(),
				viewModel.getDestination().getLongitude()));

			// This plain pin stays until routeHandler replaces its icon with the duration pin.
			OverlayImage markerImage = OverlayImage.fromResource(R.drawable.img_map_pin_destination);
			destinationMarker.setIcon(markerImage);
			destinationMarker.setAnchor(new PointF(0.5f, MARKER_ANCHOR_Y));
			destinationMarker.setMap(naverMap);
		}
	}

	/**
	 * 출발지와 목적지 버튼의 문구를 설정합니다
	 *
	 * @param departure   출발지
	 * @param destination 목적지
	 */
	private void setLocationButtonTexts(String departure, String destination) {
		departureButton.setText(departure);
		destinationButton.setText(destination);
	}

	/**
	 * Decides, for touches on the option list, whether a drag scrolls the list or resizes the
	 * sheet, and handles taps as option selection.
	 */
	private void setCallOptionGesture() {
		gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
			@Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
				Logger.logDebugMessage("HomeFragment", "setHomeCallOptionGesture : onScroll : " + e2.toString() + " / " + distanceY);
				// Returning true makes callOptionItemTouchListener intercept the drag and send it
				// to onTouch. The list scrolls only when the sheet is expanded and the list is
				// scrollable or has more than three options.
				if( isCallOptionExpanded && (isCallOptionScrollable || viewModel.getProductList().size() > 3 )) {
					return false;
				}
				return true;
			}

			@Override public boolean onSingleTapConfirmed(MotionEvent e) {
				Logger.logDebugMessage("HomeFragment", "setHomeCallOptionGesture : onSingleTapConfirmed : " + e.toString());
				// A tap that hits no row is ignored.
				View childView = callOptionRecyclerView.findChildViewUnder(e.getX(), e.getY());
				if( childView == null ) {
					return false;
				}

				int currentPosition = callOptionRecyclerView.getChildAdapterPosition(childView);
				Logger.logDebugMessage("HomeFragment", "setHomeCallOptionGesture : onSingleTapConfirmed : currentPosition = " + currentPosition
				);

				// Exactly the tapped row is marked selected, and every other row is cleared.
				for( int i = 0; i < viewModel.getProductCount(); i++ ) {
					RideOption option = viewModel.getProductList().get(i);
					if( i == currentPosition ) {
						option.setSelected(true);
					} else {
						option.setSelected(false);
					}
				}

				viewModel.setSelectedProduct(viewModel.getProductList().get(currentPosition));
				updateTaxiFare();

				selectedCallOptionIndex = currentPosition;

				callOptionAdapter.notifyDataSetChanged();
				bindCallOptionInfo(viewModel.getSelectedProduct());
				// Returns false, so the tap is not intercepted and the row's own handling still
				// runs.
				return false;
			}
		});

		// With long press disabled, a finger held still and then dragged still produces scroll
		// events.
		gestureDetector.setIsLongpressEnabled(false);
	}

	/**
	 * Sets up the vertical option list over the shared options list and attaches the touch and
	 * scroll hooks that drive the sheet.
	 */
	private void setCallOptionRecycler(View root) {
		callOptionRecyclerView = root.findViewById(R.id.rvHomeCallOptionContainer);
		callOptionRecyclerView.setHasFixedSize(true);

		callOptionLayoutManager = new LinearLayoutManager(getActivity());
		callOptionRecyclerView.setLayoutManager(callOptionLayoutManager);

		DividerItemDecoration divider = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
		divider.setDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.divider_call_option_recyclerview));
		callOptionRecyclerView.addItemDecoration(divider);

		callOptionAdapter = new HomeCallOptionAdapter(getContext(), HomeCallOptionViewModel.getInstance().getOptions());
		callOptionAdapter.setListener(new HomeCallOptionAdapter.HomeCallOptionListener() {
			@Override
			public void onItemClick(RideOption option, int position) {
				// Taps during a sheet animation are ignored, so the selection cannot change while
				// the height is moving.
				if( isSheetAnimating ){
					return;
				}

				for( int i = 0; i < viewModel.getProductCount(); i++ ) {
					RideOption innerOption = viewModel.getProductList().get(i);
					if( i == position ) {
						innerOption.setSelected(true);
					} else {
						innerOption.setSelected(false);
					}
				}

				viewModel.setSelectedProduct(option);
				updateTaxiFare();

				selectedCallOptionIndex = position;

				callOptionAdapter.notifyDataSetChanged();
				bindCallOptionInfo(viewModel.getSelectedProduct());
			}

			// Hiding the containers with INVISIBLE keeps their layout space; the closing animation
			// restores them.
			@Override public void onInfoClick() {
				callOptionInfoContainer.setVisibility(View.VISIBLE);
				actionContainer.setVisibility(View.INVISIBLE);
				departureDestinationContainer.setVisibility(View.INVISIBLE);

				animateCallOptionInfo(true);
			}
		});
		callOptionRecyclerView.setAdapter(callOptionAdapter);

		callOptionRecyclerView.addOnScrollListener(callOptionScrollListener);
		callOptionRecyclerView.addOnItemTouchListener(callOptionItemTouchListener);
	}

	/**
	 * 호출된 레이아웃 초기화
	 *
	 * @param view Fragment View
	 */
	private void initViews(View view) {
		// The dim overlay starts hidden; the search and action buttons show it before handing off
		// to the host.
		shadowView = view.findViewById(R.id.vHomeShadow);
		shadowView.setVisibility(View.GONE);

		centerBalloonImage = view.findViewById(R.id.ivHomeCenterBalloon);

		ConstraintLayout departureDestinationSelectContainer = view.findViewById(R.id.clHomeDepartureDestinationSelectContainer);

		callTaxiContainer = view.findViewById(R.id.clHomeCallTaxiContainer);
		actionContainer = view.findViewById(R.id.clHomeActionContainer);
		departureDestinationContainer = view.findViewById(R.id.clHomeActionDepartureDestination);
		callOptionInfoContainer = view.findViewById(R.id.clHomeCallOptionInfoContainer);

		departureDestinationGroup = view.findViewById(R.id.gHomeDepartureDestinationSelectContainer);

		searchStartButton = view.findViewById(R.id.btnHomeSearchStartingPoint);
		searchStartButton.setOnClickListener(this);

		searchDestinationButton = view.findViewById(R.id.btnHomeSearchDestination);
		searchDestinationButton.setOnClickListener(this);
		// The destination button text is formatted with the stored user name.
		searchDestinationButton.setText(
			String.format(getString(R.string.home_label_btn_search_destination), AppPreferences.getInstance(getActivity()).getUserName()));

		resetLocationButton = view.findViewById(R.id.ibtnHomeResetCurrentLocation);
		resetLocationButton.setOnClickListener(this);

		changePaymentButton = view.findViewById(R.id.btnHomeChangePaymentMethod);
		changePaymentButton.setOnClickListener(this);

		discountPointCheckBox = view.findViewById(R.id.cbHomeDiscountPointCheck);
		// Toggling the checkbox only records the choice in the view model; setLocationContent
		// unchecks it for each new route.
		discountPointCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				viewModel.setPointsApplied(isChecked);
			}
		});

		discountPointHelpButton = view.findViewById(R.id.btnHomeDiscountPointHelp);
		discountPointHelpButton.setOnClickListener(this);

		callTaxiButton = view.findViewById(R.id.btnHomeCallTaxi);
		callTaxiButton.setOnClickListener(this);

		callTaxiCardImage = view.findViewById(R.id.ivHomeCallTaxiCardImage);

		departureButton = view.findViewById(R.id.btnHomeActionDeparture);
		departureButton.setOnClickListener(this);

		destinationButton = view.findViewById(R.id.btnHomeActionDestination);
		destinationButton.setOnClickListener(this);

		dragPointImage = view.findViewById(R.id.ivHomeActionContainerDragPoint);
		// The drag handle sends its touches to onTouch, which resizes the option sheet.
		dragPointImage.setOnTouchListener(this);

		balloonAnimationView = view.findViewById(R.id.lavBanBanTaxiBalloon);
		balloonAnimationView.setOnClickListener(this);
	}

	/**
	 * 출발지나 목적지 검색을 요청합니다.
	 *
	 * @param type 검색 유형 (2000: 출발지, 3000: 목적지)
	 */
	private void setHomeSearchLocation(int type) {
		Logger.logDebugMessage("HomeFragment", "setHomeSearchLocation : type = " + type);
		// The geocode result arrives later, so the listener below may still receive a null
		// current place.
		if( viewModel.getCurrentPlace() == null ) {
			Logger.logDebugMessage("HomeFragment", "setHomeSearchLocation : Current Point = null");
			Location lastKnownLocation = getLastKnownLocation();
			if( lastKnownLocation != null ) {
				reverseGeocodeLocation(lastKnownLocation, 0);
			}
		}

		// The host receives the search type, the current place and the starting point.
		homeListener.onSearchRequested(type, viewModel.getCurrentPlace(), viewModel.getStartingPoint());
	}

	/**
	 * 출도착지 모두 선택되면 호지정 시작합니다
	 */
	private void setLocationContent() {
		Logger.logDebugMessage("HomeFragment", "setLocationContent");
		if( viewModel.getDestination() != null && viewModel.getStartingPoint() !=null ) {
			currentLocationOverlay.setVisible(false);

			centerBalloonImage.setVisibility(View.INVISIBLE);
			setDeparturePointContent();
			setDestinationPointContent();
			setLocationButtonTexts(viewModel.getStartingPoint().getAddress(), viewModel.getDestination().getAddress());

			requestRide(true);
		} else {
			centerBalloonImage.setVisibility(View.VISIBLE);
			callTaxiButton.setEnabled(false);
			homeListener.onRideRequestFinished();
		}

		// Unchecking runs the checkbox listener, so points are switched off for every new route.
		discountPointCheckBox.setChecked(false);
	}

	/**
	 * Frames the camera on the start and destination. The 100dp top and 392dp bottom padding leave
	 * room above the 362dp sheet.
	 */
	private void fitMapToRoute(){
		ArrayList<LatLng> points = new ArrayList<>();
		points.add(new LatLng(viewModel.getStartingPoint().getLatitude(), viewModel.getStartingPoint().getLongitude()));
		points.add(new LatLng(viewModel.getDestination().getLatitude(), viewModel.getDestination().getLongitude()));

		LatLngBounds routeBounds = routeHelper.getBounds(points);
		naverMap.setContentPadding(0, appUtils.dpToPixels(getActivity(), 100),0,
			appUtils.dpToPixels(getActivity(), 392));

		@SuppressLint("RestrictedApi") CameraUpdate cameraUpdate = CameraUpdate.fitBounds(routeBounds);
		cameraUpdate.animate(CameraAnimation.Fly, 200);
		naverMap.moveCamera(cameraUpdate);
	}
	/**
	 * Reuses an existing child MapFragment if there is one, otherwise creates it with fixed
	 * options. When the map is ready it wires the camera and touch listeners and applies the
	 * current location and places.
	 */
	private void setMapContents() {
		Logger.logDebugMessage("HomeFragment", "setMapContents");
		FragmentManager fragmentManager = getChildFragmentManager();

		naverMapFragment = (MapFragment) fragmentManager.findFragmentById(R.id.flHomeNaverMap);
		if( naverMapFragment == null ) {
			@SuppressLint("RestrictedApi") NaverMapOptions options = new NaverMapOptions();
			options.mapType(NaverMap.MapType.Basic);
			options.logoGravity(Gravity.START | Gravity.BOTTOM);
			options.zoomControlEnabled(false);
			options.zoomGesturesEnabled(true);
			options.rotateGesturesEnabled(false);
			options.tiltGesturesEnabled(false);
			options.minZoom(5.0);
			options.maxZoom(20.0);
			options.contentPadding(0, 0, 0,appUtils.dpToPixels(getActivity(),150));

			naverMapFragment = MapFragment.newInstance(options);

			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(R.id.flHomeNaverMap, naverMapFragment);
			transaction.commit();
		}

		naverMapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(@NonNull NaverMap naverMap) {
				Logger.logDebugMessage("HomeFragment", "setMapContents: getMapAsync");
				HomeFragment.this.naverMap = naverMap;
				UiSettings uiSettings = HomeFragment.this.naverMap.getUiSettings();
				uiSettings.setRotateGesturesFriction(1.0f);
				uiSettings.setScrollGesturesFriction(0.3f);
				uiSettings.setZoomGesturesFriction(0.5f);

				currentLocationOverlay = HomeFragment.this.naverMap.getLocationOverlay();
				currentLocationOverlay.setIcon(OverlayImage.fromResource(R.drawable.ic_marker_current));

				HomeFragment.this.naverMap.addOnCameraIdleListener(new NaverMap.OnCameraIdleListener() {
					@Override
					public void onCameraIdle() {
						Logger.logErrorMessage("HomeFragment", "onCameraIdle");
						// Re-enables the built-in gestures that mapTouchListener disables during a
						// pinch, and resets the pinch baseline for the next one.
						HomeFragment.this.naverMap.getUiSettings().setScrollGesturesEnabled(true);
						HomeFragment.this.naverMap.getUiSettings().setZoomGesturesEnabled(true);

						previousPinchDistance = 0;
						currentPinchDistance = 0;

						// A user-fixed start follows the map center each time the camera settles.
						if( isStartPointFixed ) {
							updateStartPointFromMapCenter();
						}
					}
				});

				HomeFragment.this.naverMap.addOnCameraChangeListener(new NaverMap.OnCameraChangeListener() {
					@Override public void onCameraChange(int reason, boolean animated) {
						// 사용자 제스처로 카메라가 움직인 경우
						if( reason == -1 ) {
							isStartPointFixed = true;
						}
					}
				});

				// Pinch zoom goes through mapTouchListener instead of the map's own zoom gesture.
				naverMapFragment.getMapView().setOnTouchListener(mapTouchListener);
				updateCurrentLocation(viewModel.getLocation());
				setLocationContent();
			}
		});
	}

	/**
	 * Implements two-finger zoom by hand: the built-in scroll and zoom are disabled, and the
	 * change in finger spacing is turned into a zoom step.
	 */
	private View.OnTouchListener mapTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if( event.getPointerCount() > 1 ) {
				isStartPointFixed = true;
				HomeFragment.this.naverMap.getUiSettings().setScrollGesturesEnabled(false);
				HomeFragment.this.naverMap.getUiSettings().setZoomGesturesEnabled(false);

				// The first two-finger event only records the baseline spacing in pixels.
				if( previousPinchDistance == 0 ) {
					previousPinchDistance = appUtils.euclideanDistance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
				} else {
					currentPinchDistance =  appUtils.euclideanDistance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
					Double distance = previousPinchDistance - currentPinchDistance;

					Logger.logErrorMessage("HomeFragment","NaverMapFragment onTouch : " + distance);

					// A 5px dead zone ignores jitter. Spreading from 300 to 400px gives a distance
					// of -100, so the map zooms in by 0.5 levels.
					if( distance > 5 || distance < -5 ) {
						CameraUpdate options = CameraUpdate.zoomBy(distance * -0.005);
						naverMap.moveCamera(options);

						// The baseline moves only when a step is applied, so small moves add up
						// until they pass the dead zone.
						previousPinchDistance = currentPinchDistance;
					}
					return false;
				}
			}
			// Always returns false, so the map view still receives every event.
			return false;
		}
	};

	private void setShadowVisible(boolean isShadowVisible) {
		shadowView.setVisibility(isShadowVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * 홈 화면 반반택시 안내 팝업
	 */
	private void showBanbanTaxiInfoDialog() {
		if( getActivity() == null || getActivity().isFinishing() ) {
			return;
		}

		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(), R.style.KNTDialogBottomStyle);
		builder.setBottomSheet(true);
		builder.setCancelable(true);
		// The bottom sheet shows the info page in a 507dp-tall web view.
		builder.setWebView(ApiUrls.BANBAN_TAXI_INFO, appUtils.dpToPixels(getContext(), 507), true);
		builder.setPositiveButton(R.string.home_alert_btn_banban_taxi_info_ok, null);
		builder.create().show();
	}

	/**
	 * 오류 alert 팝업
	 */
	private void showErrorDialog(String title, String message) {
		if( getActivity() == null || getActivity().isFinishing() ) {
			return;
		}

		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(), R.style.KNTDialogStyle);
		// A null title or message leaves that part of the dialog unset.
		if( title != null ) {
			builder.setTitle(title);
		}
		if( message != null ) {
			builder.setMessage(message);
		}
		builder.setPositiveButton(R.string.common_alert_btn_ok, null);
		builder.create().show();
	}

	/**
	 * 홈 화면 '결제카드 등록' alert 팝업
	 */
	private void showNeedCardDialog() {
		if( getActivity() == null || getActivity().isFinishing() ) {
			return;
		}

		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(), R.style.KNTDialogBottomStyle);
		builder.setCancelable(true);
		builder.setCancelable(true);
		builder.setBottomSheet(true);
		builder.setTitle(R.string.home_alert_title_need_card);
		builder.setMessage(R.string.home_alert_msg_need_card);
		builder.setPositiveButton(R.string.home_alert_btn_reg_card, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), RegisterCardActivity.class);
				// Started from the activity with request code 400, so the activity, not this
				// fragment, receives the result.
				getActivity().startActivityForResult(intent, 400);
			}
		});

		builder.setNegativeButton(R.string.home_alert_btn_later, null);
		builder.create().show();
	}

	/**
	 * 홈 화면 '요금 할인 설정' alert 팝업(요금 할인 설정하기 클릭 시)
	 */
	private void showPointUseHelpDialog() {
		if( getActivity() == null || getActivity().isFinishing() ) {
			return;
		}

		final View customDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.custom_alert_point_use_help, null);

		setCustomPointUseAlert(customDialogView);
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(), R.style.KNTDialogBottomStyle);
		builder.setCancelable(true);
		builder.setCancelable(true);
		builder.setBottomSheet(true);
		builder.setCustomView(customDialogView);
		builder.setFullScreen(true, false);
		builder.setPositiveButton(R.string.home_alert_point_use_help_positive, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				appUtils.logEvent(getActivity(), "CALL_RIDE_SELECT_POINT");
				AppsFlyerLib.getInstance().trackEvent(getActivity(), "CALL_RIDE_SELECT_POINT", null);

				Intent intent = new Intent();
				intent.setClass(getActivity(), PointActivity.class);
				// Started from the activity with request code 600.
				getActivity().startActivityForResult(intent, 600);
			}
		});

		builder.create().show();
	}

	/**
	 * 홈 화면 '결제수단 변경' alert 팝업(결제수단 변경 버튼 클릭 시)
	 */
	private void showPaymentMethodDialog() {
		if( getActivity() == null || getActivity().isFinishing() ) {
			return;
		}

		final View customDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.custom_alert_payment_method_selection, null);

		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(), R.style.KNTDialogBottomStyle);
		builder.setCancelable(true);
		builder.setCancelable(true);
		builder.setBottomSheet(true);
		builder.setCustomView(customDialogView);
		builder.setFullScreen(true, false);

		builder.setPositiveButton(R.string.home_label_purchase_method_item_no_card, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				appUtils.logEvent(getActivity(), "HOME_ADD_CARD");
				AppsFlyerLib.getInstance().trackEvent(getActivity(), "HOME_ADD_CARD", null);

				Intent intent = new Intent();
				intent.setClass(getActivity(), RegisterCardActivity.class);
				getActivity().startActivityForResult(intent, 400);
			}
		});

		CustomDialog customDialog = builder.create();
		// The list is built after create so its item click can dismiss this same dialog.
		setPaymentMethodList(customDialogView, customDialog);
		customDialog.show();
	}

	/**
	 * 요금 할인 버튼 문구와 포인트 사용 가능 여부를 갱신합니다.
	 */
	public void updateFareViews() {
		discountPointHelpButton.setText(viewModel.getDiscountPointLabel(getActivity(),homeConfig.getPointMaxLimit(),homeConfig.getPointMinLimit()));
		discountPointCheckBox.setEnabled(viewModel.canUsePoints(getActivity(), homeConfig.getPointMinLimit()));
	}

	/**
	 * 현재 GPS위치 갱신
	 *
	 * @param location gps위치
	 */
	public void updateCurrentLocation(Location location) {
		Logger.logDebugMessage("HomeFragment", "updateCurrentLocation: " +  ( location != null? location.toString() : "null"));
		if( location == null ) {

			return;
		}
		// Mode 2 updates both the current place and the starting point.
		int geoMode = 2;

		// A location that arrives before onActivityCreated creates viewModel is dropped.
		if( viewModel != null ) {
			viewModel.setLocation(location);

			// With a user-chosen start, only the current place follows GPS.
			if( isStartPointFixed ) {
				geoMode = 0;

			} else if( isCallRequested ) {
				return;

			} else if( location.getLatitude() < 1 ) {
				return;

			} else {
				// Before the map is ready the camera is not moved, but the location is still
				// geocoded.
				if( naverMap != null ) {
					currentLocationOverlay.setPosition(new LatLng(viewModel.getLocation().getLatitude(), viewModel.getLocation().getLongitude()));
					currentLocationOverlay.setVisible(true);

					moveCameraToCurrentLocation();
				}
			}

			setCurrentLocationToMap(location, geoMode);
		}
	}

	@Override public void onPause() {
		super.onPause();
		Logger.logDebugMessage("HomeFragment", "onPause");
		// An open info panel is animated open again; otherwise, while options are shown,
		// requestRide fetches them again.
		if(isCallOptionInfoShown) {
			animateCallOptionInfo(true);
		} else if(isCallRequested) {
			requestRide(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logDebugMessage("HomeFragment", "onResume");

		// The map fragment is looked up or rebuilt on every resume, since requestCall removes it.
		setMapContents();

		if( isCallOptionOpen ) {
			resetRoute();

		} else if( getLastKnownLocation() != null ) {
			Logger.logDebugMessage("HomeFragment","onResume: currentLocation = " +viewModel.getLocation());
			// The stored location is used unless its latitude is below 1, which marks the
			// placeholder; in that case the last known fix is used.
			updateCurrentLocation(viewModel.getLocation().getLatitude() < 1 ? getLastKnownLocation() : viewModel.getLocation());

		}


		if( getActivity() != null && getActivity() instanceof HomeActivity ) {
			Logger.logDebugMessage("HomeFragment","onResume: checkFCMDataCampaign");
			((HomeActivity) getActivity()).checkFcmCampaign();
		}
	}

	/**
	 * Logs the ride request, saves the route and payment choices to RoutePrefs, resets the sheet
	 * selection, removes the map and hands off to the host. It does nothing without a host
	 * listener.
	 */
	public void requestCall(){
		if(homeListener != null ) {
			String rideType;
			// EE_SHARE is reported as "INTEGRATION_SHARE"; every other service type is reported by
			// its enum name.
			if( viewModel.getServiceType() == ServiceType.EE_SHARE ) {
				rideType = "INTEGRATION_SHARE";
			} else {
				rideType = viewModel.getServiceType().name();
			}


			// The same five values go to the app's event log as a Bundle and to AppsFlyer as a
			// Map.
			Bundle bd = new Bundle();
			bd.putString("PARAM_RIDE_TYPE",rideType);
			bd.putString("PARAM_TAXI_FARE",viewModel.getSelectedProductName());
			bd.putString("PARAM_PAYMENT_TYPE",viewModel.getPaymentMethod().name());
			bd.putBoolean("PARAM_POINT",viewModel.isPointsApplied());
			bd.putLong("PARAM_CUSTOMER_USER_ID", AppPreferences.getInstance(getActivity()).getUserId());


			Map<String,Object> params = new HashMap<>();
			params.put("PARAM_RIDE_TYPE",rideType);
			params.put("PARAM_TAXI_FARE",viewModel.getSelectedProductName());
			params.put("PARAM_PAYMENT_TYPE",viewModel.getPaymentMethod().name());
			params.put("PARAM_POINT",viewModel.isPointsApplied());
			params.put("PARAM_CUSTOMER_USER_ID", AppPreferences.getInstance(getActivity()).getUserId());

			appUtils.logEventWithBundle(getActivity(),"CALL_RIDE_CALL_RIDE",bd);
			AppsFlyerLib.getInstance().trackEvent(getActivity(),"CALL_RIDE_CALL_RIDE",params);

			RoutePrefs routePrefs = new RoutePrefs(getActivity());
			routePrefs.setStartingPoint(viewModel.getStartingPoint());
			routePrefs.setDestination(viewModel.getDestination());
			routePrefs.setCallOption(viewModel.getServiceType());
			routePrefs.setPaymentMethod(viewModel.getPaymentMethod());
			routePrefs.setCreditCardNumber(viewModel.getDiscountAmount());
			routePrefs.setPointSelect(viewModel.isPointsApplied());

			selectedCallOptionIndex = 0;
			callTaxiButton.setEnabled(false);

			// Removing the map fragment makes the next setMapContents create a fresh one.
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.remove(naverMapFragment);
			transaction.commit();
			homeListener.onRideRequested();
		}
	}
	public PaymentViewModel getViewModel() {
		return viewModel;
	}

	public boolean isSheetAnimating() {
		return isSheetAnimating;
	}

	public boolean isCallRequested() {
		return isCallRequested;
	}

	/**
	 * Back closes the topmost layer first: the info panel, then the option sheet, and only then is
	 * the host asked to go back. It does nothing while the sheet animates.
	 */
	public void handleBack() {
		if( isSheetAnimating ){
			return;
		}

		if( isCallOptionInfoShown ) {
			animateCallOptionInfo(false);

		} else if( isCallRequested ) {
			appUtils.logEvent(getActivity(), "CALL_RIDE_RETURN_HOME");
			AppsFlyerLib.getInstance().trackEvent(getActivity(), "CALL_RIDE_RETURN_HOME", null);

			viewModel.setServiceType(ServiceType.NONE);
			resetRoute();

		} else {
			appUtils.logEvent(getActivity(), "HOME_AOSBACK");
			AppsFlyerLib.getInstance().trackEvent(getActivity(), "HOME_AOSBACK", null);
			if( homeListener != null ) {
				homeListener.onBackRequested();
			}
		}
	}

	/**
	 * 홈 화면 초기 상태로 되돌립니다.
	 */
	public void resetRoute() {
		Logger.logErrorMessage("HomeFragment","resetRoute");
		// Clearing isStartPointFixed lets GPS move the start again, and the -1 centers make the
		// next camera idle geocode again.
		isCallOptionOpen = false;
		isStartPointFixed = false;

		if( centerBalloonImage != null ) {
			centerBalloonImage.setVisibility(View.VISIBLE);
		}

		// A null lastLocation disables the 10m skip, so the next fix is always geocoded.
		lastLocation = null;
		centerLatitude = -1;
		centerLongitude = -1;


		clearRouteMarkers();
		if(viewModel != null ) {
			viewModel.reset();
		}

		// Collapses the sheet and tells the host that no ride is requested.
		requestRide(false);

		Location currentLocation;

		// A missing location gets a placeholder first, so later calls to getLocation() do not
		// return null. The fix itself comes from getLastKnownLocation, as it does when the stored
		// latitude is below 1.
		if(viewModel.getLocation() == null ) {
			viewModel.setLocation(new Location(""));
			currentLocation = getLastKnownLocation();

		} else if( viewModel.getLocation().getLatitude() < 1 ) {
			currentLocation = getLastKnownLocation();

		} else {
			currentLocation = viewModel.getLocation();
		}

		updateCurrentLocation(currentLocation);
	}

	public void setCallButtonEnabled(boolean isEnabled) {
		callTaxiButton.setEnabled(isEnabled);
	}

	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.logDebugMessage("HomeFragment", "onActivityCreated");
		// Parses the config from the resource string stored in AppPreferences.
		homeConfig = new KntResourceConfig(AppPreferences.getInstance(getActivity()).getResourcesKnt());

		// viewModel may already exist, because onCreate creates it when fragment arguments preset
		// the places.
		if(viewModel == null ) {
			viewModel = new ViewModelProvider(this).get(PaymentViewModel.class);
		}

		if( viewModel.getLocation() == null ) {
			viewModel.setLocation(new Location(""));
		}

		// Starts in the closed state with the host told that no ride is requested.
		requestRide(false);

	}

	@Override public void onAttach(Context context) {
		super.onAttach(context);
		Logger.logDebugMessage("HomeFragment", "onAttach");
		// The host must implement HomeListener; otherwise attaching fails with a RuntimeException.
		if( context instanceof HomeListener ) {
			this.homeListener = (HomeListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement OnHomeFragmentListener");
		}
	}

	@Override public void onClick(View view) {

		// 1초 이내의 중복 클릭은 무시합니다
		if( lastClickTime > 0 && SystemClock.elapsedRealtime() - lastClickTime < 1000 ) {
			return;
		}
		// The stamp is updated only for accepted clicks, so clicks at 5000 and 5600 ms drop the
		// second, and a click at 6100 ms is accepted.
		lastClickTime = SystemClock.elapsedRealtime();

		switch( view.getId() ) {
			case R.id.btnHomeSearchStartingPoint:
				// Search is refused until geocoding has produced a starting point.
				if( viewModel.getStartingPoint() == null ){
					return;
				}

				setShadowVisible(true);
				appUtils.logEvent(getActivity(), "HOME_DEPARTURE");
				AppsFlyerLib.getInstance().trackEvent(getActivity(), "HOME_DEPARTURE", null);
				if( homeListener != null ) {
					selectedCallOptionIndex = 0;
					setHomeSearchLocation(2000);
				}
				break;

			case R.id.btnHomeSearchDestination:
				if( viewModel.getStartingPoint() == null ){
					return;
				}

				setShadowVisible(true);
				appUtils.logEvent(getActivity(), "HOME_DESTINATION");
				AppsFlyerLib.getInstance().trackEvent(getActivity(), "HOME_DESTINATION", null);
				if( homeListener != null ) {
					selectedCallOptionIndex = 0;
					setHomeSearchLocation(3000);
				}
				break;

			// Tapping either address while options are shown closes the sheet and reopens the
			// destination search.
			case R.id.btnHomeActionDeparture:
			case R.id.btnHomeActionDestination:
				appUtils.logEvent(getActivity(), "HOME_SEARCH_LOCATION_AGAIN");
				AppsFlyerLib.getInstance().trackEvent(getActivity(), "HOME_SEARCH_LOCATION_AGAIN", null);

				viewModel.setServiceType(ServiceType.NONE);
				requestRide(false);
				setShadowVisible(true);
				if( homeListener != null ) {
					selectedCallOptionIndex = 0;
					setHomeSearchLocation(3000);
				}
				break;

			case R.id.ibtnHomeResetCurrentLocation:
				appUtils.logEvent(getActivity(), "HOME_LOCATE");
				AppsFlyerLib.getInstance().trackEvent(getActivity(), "HOME_LOCATE", null);

				resetRoute();
				break;

			case R.id.btnHomeDiscountPointHelp:
				showPointUseHelpDialog();
				break;

			case R.id.btnHomeChangePaymentMethod:
				// With no cards, and a service type other than BASIC_NORMAL, the user goes
				// straight to card registration; otherwise the payment dialog opens.
				if( CreditCardViewModel.getInstance(getActivity()).getCards().isEmpty() &&
					viewModel.getServiceType() != ServiceType.BASIC_NORMAL ) {

					appUtils.logEvent(getActivity(), "HOME_ADD_CARD");
					AppsFlyerLib.getInstance().trackEvent(getActivity(), "HOME_ADD_CARD", null);

					Intent intent = new Intent();
					intent.setClass(getActivity(), RegisterCardActivity.class);
					getActivity().startActivityForResult(intent, 400);
				} else {
					appUtils.logEvent(getActivity(), "CALL_RIDE_SELECT_PAYMENT");
					AppsFlyerLib.getInstance().trackEvent(getActivity(), "CALL_RIDE_SELECT_PAYMENT", null);
					showPaymentMethodDialog();
				}
				break;

			case R.id.btnHomeCallTaxi:
				if( AppStatus.Companion.getInstance(getActivity()).isNetworkConnected() ) {
					// The first press only fetches options. Later presses check payment and then
					// place the ride.
					if(!isCallRequested ) {
						if( viewModel.getStartingPoint() != null &&
							viewModel.getDestination() != null ) {
							requestRide(true);
						}
					} else {
						// Credit card payment needs at least one card and a selected card; each
						// missing piece shows its own dialog.
						if( viewModel.getPaymentMethod() == PaymentMethod.CREDIT_CARD ) {

							if( CreditCardViewModel.getInstance(getActivity()).getCards().isEmpty() ) {
								showNeedCardDialog();
								return;
							}

							if( CreditCardViewModel.getInstance(getActivity()).getSelectedCard() == null ) {
								dialogHelper.showNoActionErrorAlert(getActivity(), getString(R.string.home_alert_msg_need_activate_card),
									null);
								return;
							}
						}

						// With no cards and the encourage-card flag off, the host handles payment
						// first; otherwise the ride is placed.
						if( !AppPreferences.getInstance(getActivity()).getShowEncourageCardPopup() &&
							CreditCardViewModel.getInstance(getActivity()).getCards().isEmpty() ) {
							homeListener.onPaymentRequired(viewModel.isDiscountApplied());

						} else {
							requestCall();
						}

					}
				} else {
					dialogHelper.showNoActionErrorAlert(getActivity(), getString(R.string.common_alert_msg_networkcheck),
						getString(R.string.common_alert_title_networkcheck));
				}
				break;

			case R.id.ibtnHomeCallOptionInfoClose:
				animateCallOptionInfo(false);
				break;
			case R.id.lavBanBanTaxiBalloon:
				appUtils.logEvent(getActivity(), "HOME_BANBAN_QUESTION");
				AppsFlyerLib.getInstance().trackEvent(getActivity(), "HOME_BANBAN_QUESTION", null);
				showBanbanTaxiInfoDialog();
				break;
		}
	}

	/**
	 * Resizes the option sheet as the finger drags and snaps it on release; it receives
	 * drag-handle touches and intercepted list touches.
	 */
	@Override public boolean onTouch(View v, MotionEvent event) {
		Logger.logDebugMessage("HomeFragment", "onTouch : View = " + v.toString());

		// The snap threshold is a fifth of the container height, for example 200px for a 1000px
		// container.
		int distanceYHalf = actionContainer.getHeight()/5;

		switch( event.getAction() ) {
			case MotionEvent.ACTION_DOWN:
				Logger.logDebugMessage("HomeFragment", "onTouch : ACTION_DOWN = y: " + event.getRawY());
				touchStartRawY = event.getRawY();
				lastTouchRawY = event.getRawY();
				break;

			case MotionEvent.ACTION_MOVE:
				touchDeltaY = event.getRawY() - touchStartRawY;
				float y = event.getRawY();

				// dy is positive when the finger moves up, so the sheet grows by the distance
				// moved since the last event.
				float dy = lastTouchRawY - y;
				Logger.logDebugMessage("HomeFragment", "onTouch : ACTION_MOVE = y: " + y + "/ dy: " + dy);

				lastTouchRawY = y;

				animateSheetHeight(dy, 0);

				break;

			// With a 200px threshold, a 250px upward drag opens the sheet, 150px either way
			// restores the previous state, and 250px down closes it. A drag of exactly 200px
			// either way also closes it.
			case MotionEvent.ACTION_UP:
				Logger.logDebugMessage("HomeFragment", "onTouch : ACTION_UP = distance y: " + touchDeltaY);
				if( touchDeltaY < -distanceYHalf ) {
					//Swipe to up
					animateSheet(true, 100);

				} else if( touchDeltaY > -distanceYHalf && touchDeltaY < distanceYHalf ) {
					//Reset state
					animateSheet(isCallOptionExpanded, 100);

				} else {
					//Swipe to down
					animateSheet(false, 100);
				}
				break;
		}
		// Returns true to consume every event, so the handle keeps receiving the whole gesture.
		return true;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logDebugMessage("HomeFragment", "onCreate");
		isStartPointFixed = false;
		if( getArguments() != null ) {
			// Places are preset only when both arguments are present, and they count as a
			// user-fixed start.
			if( getArguments().containsKey("startingLocation") && getArguments().containsKey("destinationLocation") ) {

				Place pointStarting = getArguments().getParcelable("startingLocation");
				Place pointDestination = getArguments().getParcelable("destinationLocation");

				isStartPointFixed = true;

				// viewModel is created here because onActivityCreated has not run yet; it reuses
				// this instance later.
				if(viewModel == null ) {
					viewModel = new ViewModelProvider(this).get(PaymentViewModel.class);
				}

				viewModel.setPurchaseLabel(pointStarting.getMemo());
				updateDepartureText();

				viewModel.setStartingPoint(pointStarting);
				viewModel.setDestination(pointDestination);
			}
		}
	}

	/**
	 * Sets both places from a search result and fixes the start. The route is drawn now only when
	 * isRefreshNeeded, so a caller can defer it.
	 */
	public void setLocationsBySearchResult(Place startingPoint, Place destination, boolean
		isRefreshNeeded) {
		Logger.logDebugMessage("HomeFragment", "setLocationsBySearchResult");
		isStartPointFixed = true;
		clearRouteMarkers();

		viewModel.setStartingPoint(startingPoint);

		viewModel.setPurchaseLabel(startingPoint.getMemo());
		updateDepartureText();

		viewModel.setDestination(destination);

		if( isRefreshNeeded ) {
			setLocationContent();
		}
	}

	@Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater,
		@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		Logger.logDebugMessage("HomeFragment", "onCreateView");

		View root = inflater.inflate(R.layout.fragment_home, container, false);
		ProgressBar pv = root.findViewById(R.id.progressBar);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		screenHeightDp = appUtils.pxToDp(getActivity(), metrics.heightPixels);

		// For example, 640dp gives 510dp and stays scrollable, 800dp gives 670dp, clamped to 560dp
		// and not scrollable, and 500dp gives 370dp, which is raised to 560dp.
		sheetHeightSmall = (int)screenHeightDp - 130;
		if(sheetHeightSmall >= 560 ) {
			isCallOptionScrollable = false;
			sheetHeightSmall = 560;
		} else if(sheetHeightSmall < 426 ){
			sheetHeightSmall = 560;
		}
		// For example, 640dp gives 550dp, and 800dp gives 710dp, capped at 594dp.
		sheetHeightLarge = (int)screenHeightDp - 90;

		if(sheetHeightLarge >= 594 ) {
			sheetHeightLarge = 594;
		}
		initViews(root);

		// The detector is built before the recycler, whose touch listener feeds events to it.
		setCallOptionGesture();
		setCallOptionRecycler(root);

		appUtils.logEvent(getActivity(), "HOME");
		AppsFlyerLib.getInstance().trackEvent(getActivity(), "HOME", null);
		return root;
	}

	/**
	 * 요금 컨텐츠를 설정합니다.
	 */
	public void updateTaxiFare() {
		Logger.logDebugMessage("HomeFragment", "setTaxiFareContents");
		// BASIC_NORMAL with no cards forces direct payment, and any other service type forces
		// credit card. BASIC_NORMAL with cards keeps the current choice.
		if( viewModel.getServiceType() == ServiceType.BASIC_NORMAL && CreditCardViewModel.getInstance(getActivity()).getCards().isEmpty() ) {
			viewModel.setPaymentMethod(getActivity(), PaymentMethod.DIRECT);
		} else if( viewModel.getServiceType() != ServiceType.BASIC_NORMAL ) {
			viewModel.setPaymentMethod(getActivity(), PaymentMethod.CREDIT_CARD);
		}

		changePaymentButton.setText(viewModel.getPurchaseMethodLabel(getActivity()));
		callTaxiCardImage.setVisibility(View.VISIBLE);

		// A selected payment shows the selected card's image; direct payment shows the default
		// card image, and any other case hides the image.
		if( viewModel.isPurchaseSelected() ) {
			callTaxiCardImage.setImageBitmap(CreditCardViewModel.getInstance(getActivity()).getSelectedCard().getImage());

		} else {
			if( viewModel.getPaymentMethod() == PaymentMethod.DIRECT ) {
				callTaxiCardImage.setImageResource(R.drawable.img_card_default);

			} else {
				callTaxiCardImage.setVisibility(View.GONE);
			}
		}

		discountPointHelpButton.setText(viewModel.getDiscountPointLabel(getActivity(),homeConfig.getPointMaxLimit(),homeConfig.getPointMinLimit()));

		ViewGroup.LayoutParams btnTemp = discountPointHelpButton.getLayoutParams();
		if( viewModel.isDiscountApplied() ) {
			discountPointCheckBox.setVisibility(View.VISIBLE);
			// Points cannot be combined with direct payment, so they are cleared.
			if( viewModel.getPaymentMethod() == PaymentMethod.DIRECT ) {
				discountPointCheckBox.setChecked(false);
				viewModel.setPointsApplied(false);
			}

			discountPointCheckBox.setEnabled(viewModel.canUsePoints(getActivity(), homeConfig.getPointMinLimit()));
			// When the discount applies, the help button narrows to 60dp next to the checkbox;
			// otherwise it wraps its text.
			btnTemp.width = appUtils.dpToPixels(getActivity(), 60);

		} else {
			discountPointCheckBox.setVisibility(View.GONE);
			btnTemp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			discountPointHelpButton.setTextColor(getResources().getColor(R.color.black1E));
		}

		discountPointHelpButton.requestLayout();
		// The call button is enabled only when the view model reports payment as ready.
		callTaxiButton.setEnabled(viewModel.isPaymentReady());

		if(callOptionAdapter != null ) {
			callOptionAdapter.notifyDataSetChanged();
		}
	}

	@Override public void onDetach() {
		super.onDetach();
		Logger.logDebugMessage("HomeFragment", "onDetach");
		this.homeListener = null;
	}

	/**
	 * {@link HomeFragment} 와 상호작용하기 위한 인터페이스
	 */
	public interface HomeListener {
		/**
		 * searchType is the value passed to setHomeSearchLocation; it is given the current place
		 * and then the starting point.
		 */
		void onSearchRequested(int searchType, Place pointDefault, Place pointPrimary);
		void onRideRequestFinished();
		void onBackRequested();
		void onPaymentRequired(boolean isDiscountApplied);

		/**
		 * Receives the new value of isCallRequested each time it changes.
		 */
		void onRideStateChanged(boolean isCallRequested);

		void onRideRequestStarted();

		void onRideRequested();
		void onAddressNotFound();
	}

	/**
	 * Lets the option list share touches with the sheet: once the detector's onScroll reports
	 * true, the rest of the drag is intercepted and passed to onTouch.
	 */
	private RecyclerView.OnItemTouchListener callOptionItemTouchListener = new RecyclerView.OnItemTouchListener() {
		@Override public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
			Logger.logDebugMessage("HomeFragment", "RecyclerView.OnItemTouchListener : onInterceptTouchEvent : " + e.toString());
			// The down event reaches only this hook, not onTouch, so the drag start is recorded
			// here.
			if(e.getAction() == MotionEvent.ACTION_DOWN ) {
				touchStartRawY = e.getRawY();
				lastTouchRawY= e.getRawY();
			}

			if(gestureDetector.onTouchEvent(e) ){
				Logger.logDebugMessage("HomeFragment", "RecyclerView.OnItemTouchListener : onInterceptTouchEvent : isCallOptionScrolled: " + isCallOptionScrolled);
				return true;
			}

			return false;
		}

		@Override public void onTouchEvent(RecyclerView rv, MotionEvent e) {
			Logger.logDebugMessage("HomeFragment", "RecyclerView.OnItemTouchListener : onTouchEvent : " + e.toString());
			onTouch(rv, e);
		}

		@Override public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		}
	};


	/**
	 * Only logs scroll state and distance.
	 */
	private RecyclerView.OnScrollListener callOptionScrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
			Logger.logDebugMessage("HomeFragment","RecyclerView.OnScrollListener : onScrollStateChanged : " + newState);
		}

		@Override public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
			Logger.logDebugMessage("HomeFragment","RecyclerView.OnScrollListener : onScrolled : " + dy);
		}
	};

}
