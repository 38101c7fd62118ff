/*
 * Runs the boarding screen after a driver is matched. It fetches the driver's details, pins the
 * passenger's pickup point (and the mate's pickup point on a shared ride) on a map, and follows
 * the taxi as it approaches. onCreateView sets up the seat guide, starts loading the map
 * asynchronously and requests the driver JSON. showDriverInfo stores that JSON in rideInfo and
 * starts TaxiLocationService. Taxi positions arrive at TaxiLocationReceiver, which either just
 * moves the taxi marker or asks one of three route providers for a new path. Every result goes
 * through the handler, which applies it only once the map is ready, and the shared state lives in
 * taxiLocation, taxiMarkerShown, routeDuration and passengerState.
 */
package com.valdevio.zto.banbantaxi.view.boarding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import geo.coord.MapData;
import geo.coord.GeoPoint;
import geo.coord.RoutePoints;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.api.ApiClient;
import com.valdevio.zto.banbantaxi.api.ApiListener;
import com.valdevio.zto.banbantaxi.model.KntResourceConfig;
import com.valdevio.zto.banbantaxi.model.RoutePrefs;
import com.valdevio.zto.banbantaxi.model2.PaymentMethod;
import com.valdevio.zto.banbantaxi.model2.RideStatus;
import com.valdevio.zto.banbantaxi.service.TaxiLocationService;
import com.valdevio.zto.banbantaxi.util.ApiUrls;
import com.valdevio.zto.banbantaxi.util.AppPreferences;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.util.AtlanRouteSearch;
import com.valdevio.zto.banbantaxi.util.CustomDialog;
import com.valdevio.zto.banbantaxi.util.Logger;
import com.valdevio.zto.banbantaxi.util.NaverMapUtil;
import com.valdevio.zto.banbantaxi.util.UiComponents;
import com.valdevio.zto.banbantaxi.viewmodel.LatLngCallback;
import com.valdevio.zto.banbantaxi.viewmodel.ListCallback;
import com.naver.maps.geometry.LatLng;
import com.naver.maps.map.CameraUpdate;
import com.naver.maps.map.MapFragment;
import com.naver.maps.map.NaverMap;
import com.naver.maps.map.OnMapReadyCallback;
import com.naver.maps.map.overlay.Marker;
import com.naver.maps.map.overlay.OverlayImage;
import com.naver.maps.map.overlay.PathOverlay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BoardingFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = "BoardingFragment";

	// 거리를 예상 시간으로 환산하는 값
	private static final float TAXI_REVERSE_TIME_DISTANCE_FACTOR = 220F;

	// 택시위치 중복 요청 시간 기준 (밀리초)
	private static final long LAST_ROUTE_REQUEST_DURATION = 20000;

	/**
	 * Both locations stay null until onMapReady runs updateMyLocation and updateMateLocation. The
	 * route request methods return without doing anything while their end point is null, so routes
	 * that end here wait for the map.
	 */
	private Location myLocation;
	private Location mateLocation;

	// RoutePrefs에 저장된 이 여정 정보
	private RoutePrefs rideInfo;

	/**
	 * Public, but inside this class it is only changed in onResume, which copies
	 * FIRST_BOARDED_WAITING from rideInfo. The other passenger states only reach this field if
	 * something outside the class assigns them.
	 */
	public RideStatus passengerState = RideStatus.NONE;

	// 현재 등록된 보딩 id
	private long boardingId;

	/**
	 * This is the host activity, checked in onAttach. onDetach sets it back to null, so the click
	 * and back paths check it before calling it.
	 */
	private OnBoardingFragmentListener listener;
	/**
	 * Shared by the onboard and waiting dialogs, so at most one of them is open at a time. onPause
	 * dismisses and clears it.
	 */
	private CustomDialog alertDialog;

	private UiComponents statusBar = new UiComponents();
	private AppUtil appUtil;
	private NaverMapUtil mapHelper = new NaverMapUtil();

	private TextView driverInfoText;
	private TextView carNumberText;
	private TextView loadingText;
	private ImageView driverImage;
	private LinearLayout overlayLayout;

	private NaverMap naverMap;
	private PathOverlay pathOverlay;
	private Marker myMarker;
    private Marker mateMarker;
    private Marker taxiMarker;

    private KntResourceConfig appSettings;

    private Location taxiLocation;
	/**
	 * A value below 0 means no route-based taxi marker exists yet. updateTaxiLocation replaces it
	 * with the first duration it receives, and onPause puts it back to -1.
	 */
	private long routeDuration = -1;

	// 택시 위치 브로드캐스트 리시버
	private TaxiLocationReceiver taxiReceiver = new TaxiLocationReceiver();

	// 승객탑승 팝업의 중복 띄움을 막기 위한 변수
	private boolean alertShown = false;

	// 택시 위치가 표시되었는지 여부
	private boolean taxiMarkerShown = false;

	// 버튼 중복 클릭을 막기 위한 변수
	private long lastClickTime = 0;

	// 마지막 경로 요청 시간
	private long lastRouteRequestTime = 0;

	/**
	 * The host activity must implement this or onAttach throws. The fragment calls
	 * onBoardingCancel from the cancel button and from onBackPressed, and calls onBoardingResumed
	 * on every onResume.
	 */
	public interface OnBoardingFragmentListener {
		void onBoardingCancel();
		void onBoardingResumed();
	}

	public static BoardingFragment newInstance() {
		BoardingFragment fragment = new BoardingFragment();
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Logger.logDebugMessage(TAG, "onAttach");

		// The cast is the only way the fragment gets its listener. Any other host fails fast with
		// a RuntimeException rather than a null listener later on.
		if (context instanceof OnBoardingFragmentListener) {
			listener = (OnBoardingFragmentListener)context;
			return;
		}

		throw new RuntimeException(context.toString() + " must implement OnBoardingFragmentListener");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logDebugMessage(TAG, "onCreate");

		appUtil = new AppUtil();
		rideInfo = new RoutePrefs(getActivity());
        boardingId = AppPreferences.getInstance(getActivity()).getUserId();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.logDebugMessage(TAG, "onActivityCreated");

		// appSettings is only built here, after onCreate, and requestTmapRoute reads its path
		// option from it.
		appSettings = new KntResourceConfig(AppPreferences.getInstance(getActivity()).getResourcesKnt());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.logDebugMessage(TAG, "onCreateView");
        UiComponents.setStatusBarColor(getActivity(),R.color.black1E);
		View fragment = inflater.inflate( R.layout.fragment_boarding, container, false );

        fragment.findViewById(R.id.btnBoardingCancel).setOnClickListener(this);
		driverInfoText = fragment.findViewById(R.id.tvBoardingDriverInfo);
		carNumberText = fragment.findViewById(R.id.tvBoardingCarNumber);
		loadingText = fragment.findViewById(R.id.tvBoardingLoadingDriverInfo);
		loadingText.setVisibility(View.VISIBLE);
		driverImage = fragment.findViewById(R.id.ivBoardingDriverImage);

		fragment.findViewById(R.id.ibtnBoardingCallPhone).setOnClickListener(this);

        LinearLayout shareGuideLayout = fragment.findViewById(R.id.llBoardingShareGuide);
        TextView basicGuideText = fragment.findViewById(R.id.tvBoardingBasicGuide);
		TextView seatText = fragment.findViewById(R.id.tvBoardingSeat);
		TextView seatGuideText = fragment.findViewById(R.id.tvBoardingSeatGuide);
		TextView infoAloneText = fragment.findViewById(R.id.tvBoardingInfoAlone);

		overlayLayout = fragment.findViewById(R.id.llBoardingOverlay);
		ImageView overlaySeatGuideImage = fragment.findViewById(R.id.ivBoardingOverlaySeatGuide);
		TextView overlaySeatText = fragment.findViewById(R.id.tvBoardingOverlaySeat);
		TextView overlaySeatGuideText = fragment.findViewById(R.id.tvBoardingOverlaySeatGuide);
		TextView overlayRuleText = fragment.findViewById(R.id.tvBoardingOverlayRule);
		TextView overlayDescText = fragment.findViewById(R.id.tvBoardingOverlayDesc);

		// On a basic or franchisee ride the share guide and the seat overlay are hidden, and the
		// label depends on whether payment is DIRECT. Every other ride is treated as shared and
		// gets the front or back seat guide.
		if (rideInfo.isBasicOrFranchisee()) {
            shareGuideLayout.setVisibility(View.INVISIBLE);
			overlayLayout.setVisibility(View.GONE);
			basicGuideText.setVisibility(View.VISIBLE);
			basicGuideText.setText((rideInfo.getPaymentMethod() == PaymentMethod.DIRECT)
					? R.string.boarding_label_normal_call_direct
					: R.string.boarding_label_normal_call_credit);
		} else {
            shareGuideLayout.setVisibility(View.VISIBLE);
			basicGuideText.setVisibility(View.INVISIBLE);
			int seatLabelRes;
			int seatGuideRes;
			int guideImageRes;
			if (rideInfo.isFrontSeat()) {
				seatLabelRes = R.string.boarding_label_front;
                seatText.setText(R.string.boarding_label_front);
				seatGuideRes = R.string.boarding_label_front_guide;
                seatGuideText.setText(R.string.boarding_label_front_guide);
				guideImageRes = R.drawable.img_taxi_guide_frontseat;
			} else {
				seatLabelRes = R.string.boarding_label_back;
                seatText.setText(R.string.boarding_label_back);
				seatGuideRes = R.string.boarding_label_back_guide;
                seatGuideText.setText(R.string.boarding_label_back_guide);
				guideImageRes = R.drawable.img_taxi_guide_backseat;
			}
			overlaySeatGuideImage.setImageResource(guideImageRes);
			overlaySeatText.setText(seatLabelRes);
			overlaySeatGuideText.setText(seatGuideRes);
			// The overlay description reuses the seat guide string, so both show the same text.
			overlayDescText.setText(seatGuideRes);

			// The overlay appears only on the first boarding screen: the flag is unset, so the
			// overlay is shown and the flag is then set. Later screens start with the overlay
			// hidden.
			if (!rideInfo.isShowGuidePopup()) {
				overlayLayout.setVisibility(View.VISIBLE);
				rideInfo.setShowGuidePopup();
			} else {
				overlayLayout.setVisibility(View.GONE);
			}
		}
		// A tap anywhere on the overlay reaches onClick, which hides it. onBackPressed also hides
		// it first before it cancels.
		overlayLayout.setOnClickListener(this);

		// Both calls are asynchronous and may finish in either order. Handler messages that arrive
		// before naverMap is set are dropped, so the first taxi broadcasts after the map loads are
		// what draw the taxi.
		initMap();

		fetchMatchedDriver();

		appUtil.logEvent(getActivity(), "BOARDING");
		AppsFlyerLib.getInstance().trackEvent(getActivity(), "BOARDING", null);
		return fragment;
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logDebugMessage(TAG, "onResume");
		listener.onBoardingResumed();

		appUtil.cancelNotification(getActivity(), 1);

		// 승객 상태가 두명탑승대기 상태일 경우 승객상태 값 업데이트
		if (rideInfo.getRideFirstBoardedWaiting() == RideStatus.FIRST_BOARDED_WAITING) {
			passengerState = RideStatus.FIRST_BOARDED_WAITING;
		}

		// 승객 탑승 팝업이 띄워지지 않았고 반반콜을 했으며 1명 탑승 또는 두명 탑승 대기가 상태이면
		if ( alertShown == false
				&& rideInfo.isBasicOrFranchisee() == false
				&& ( passengerState == RideStatus.FIRST_BOARDED || passengerState == RideStatus.FIRST_BOARDED_WAITING ) ) {
			// alertShown is cleared only in onDetach, so this dialog shows at most once per attach.
			Logger.logDebugMessage(TAG, "PassengerStateType : " + passengerState.name());

			// 승객 탑승 팝업
			// 두명 탑승 대기일 경우 상태 저장
			if ( passengerState == RideStatus.FIRST_BOARDED_WAITING ) {
				rideInfo.setRideFirstBoardedWaiting(passengerState.name());
			}

			alertShown = true;
			showOnboardDialog();
		}

		// 브로드캐스트 리시버 등록
		IntentFilter filter = new IntentFilter("com.valdevio.zto.banbantaxi.taxilocation.broadcast.action");
		// Paired with the unregister in onPause. The receiver is live only between these two calls.
		getActivity().registerReceiver(taxiReceiver, filter);
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.logDebugMessage(TAG, "onPause");

		// Clearing these makes the next taxi broadcast request a fresh route rather than only
		// moving the marker, and makes updateTaxiLocation build a new marker.
		routeDuration = -1;
		taxiMarkerShown = false;

		if ( alertDialog != null && alertDialog.isShowing() ) {
			alertDialog.dismiss();
			alertDialog = null;
		}

		// 브로드캐스트 리시버 해제
		try {
			// Unregistering a receiver that is not registered throws, and that is only logged
			// here.
			getActivity().unregisterReceiver(taxiReceiver);
		} catch(Exception e) {
			Logger.logException(TAG, "onPause", e);
		}
	}

	@Override
	public void onDetach() {
		Logger.logDebugMessage(TAG, "onDetach");

		// The location service keeps running through pause and resume and is stopped only when the
		// fragment detaches.
		stopTaxiLocationService();
		alertShown = false;

		listener = null;
		super.onDetach();
	}

	@Override
	public void onClick(View v) {

		// 중복클릭 방지 구현
		if (lastClickTime > 0 && SystemClock.elapsedRealtime() - lastClickTime < 1000) {
			return; // 이벤트를 무시함
		}

		lastClickTime = SystemClock.elapsedRealtime();

		switch(v.getId()) {
			case R.id.btnBoardingCancel:
				if (listener != null) {
					listener.onBoardingCancel();
				}
				break;
			case R.id.ibtnBoardingCallPhone:
				appUtil.logEvent(getActivity(), "BOARDING_CALL_DRIVER");
				AppsFlyerLib.getInstance().trackEvent(getActivity(),"BOARDING_CALL_DRIVER",null);

				// A passenger whose ride order is 2 cannot call until the state is
				// FIRST_BOARDED_WAITING and sees the waiting dialog instead. Everyone else dials
				// the driver number that showDriverInfo stored in rideInfo.
				if ( rideInfo.getRideOrder() == 2 && passengerState != RideStatus.FIRST_BOARDED_WAITING ) {
					showWaitingDialog();
				} else {
					appUtil.callDialer(getActivity(), "*23#" + rideInfo.getDriverPhoneNumber());
				}
				break;
			case R.id.llBoardingOverlay:
				overlayLayout.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * Requests the matched driver's details for boardingId. A successful response goes to
	 * showDriverInfo. An error is only logged, which leaves the loading text visible and
	 * TaxiLocationService not started.
	 */
	private void fetchMatchedDriver() {
		String url = String.format(ApiUrls.MATCHED_DRIVER_URL, boardingId);
		ApiListener completionListener = new ApiListener() {
			@Override
			public void onError(int errorCode, int errorSubCode, String logClass, String logMethod) {
				Logger.logWithPosition(TAG, "getMatchedDriver", errorCode, errorSubCode, logClass, logMethod);
			}

			@Override
			public void onSuccess(String json) {
				showDriverInfo(json);
			}
		};

		ApiClient.getInstance().get(url, 30005, completionListener, getActivity() );

	}

	/**
	 * 기사 정보를 표시한다.
	 */
	private void showDriverInfo(String jsonObject) {
		// The JSON must contain phoneNumber, id, personalInfo.name and taxi.carModelName/taxiNum.
		// A missing key throws, the exception is caught, and the fields already copied into
		// rideInfo stay stored.
		try {
			JSONObject driverInfo = new JSONObject(jsonObject);

			rideInfo.setDriverPhoneNumber(driverInfo.getString("phoneNumber"));
			rideInfo.setDriverId(driverInfo.getLong("id"));

			String driverName = driverInfo.getJSONObject("personalInfo").getString("name");
			String carModelName = driverInfo.getJSONObject("taxi").getString("carModelName");
			String taxiNumber = driverInfo.getJSONObject("taxi").getString("taxiNum");

			rideInfo.setDriverName(driverName);
			rideInfo.setTaxiModelName(carModelName);
			rideInfo.setTaxiNumber(taxiNumber);


			// The fragment may have changed state by the time the response arrives, so views are
			// touched only while isAdded() holds and getActivity() is non-null.
			if ( isAdded() && getActivity() != null ) {
				loadingText.setVisibility(View.GONE);
				driverInfoText.setText(carModelName + " \u2219 " + driverName);
				carNumberText.setText(taxiNumber);
			}
		} catch (Exception e) {
			Logger.logException(TAG, "setDriverInfoContent", e);
		}

		// This block runs even when parsing failed, so the photo request and the service start use
		// whatever driver id and taxi number rideInfo already holds.
		if ( isAdded() && getActivity() != null ) {
			// The photo is requested only for a positive driver id, so a default id of 0 skips the
			// download.
			if ( rideInfo.getDriverId() > 0 ) {
				String imageUrl = String.format(ApiUrls.DRIVER_IMAGE_URL, rideInfo.getDriverId());
				ArrayList<String> imageUrlList = new ArrayList<>();
				imageUrlList.add(imageUrl);

				appUtil.downloadImages(getContext(), imageUrlList, new ListCallback() {
					@Override
					public void onError(int errorCode, int errorSubCode, String logClass, String logMethod) {
						Logger.logWithPosition(TAG, "setDriverInfoContent", errorCode, errorSubCode, logClass, logMethod);
					}

					@Override
					public void onSuccess(ArrayList<?> list) {
						// A single URL was requested, so index 0 holds its bitmap.
						driverImage.setImageBitmap((Bitmap)list.get(0));
					}
				});
			}

			// 택시 위치 공유 서비스 시작
			startTaxiLocationService();
		}
	}

	/**
	 * Route with no waypoint: the taxi goes straight to one pickup point.
	 */
	private void requestRoute(Location startLocation, Location endLocation) {
		requestRouteWithWaypoint(startLocation, endLocation, null);
	}

	private void requestRouteWithWaypoint(Location startLocation, Location endLocation, Location waypoint) {
		// Reads the provider choice from remote config on every request. A key with no value reads
		// as 0 and therefore takes the Tmap branch.
		int routeMapType = (int) FirebaseRemoteConfig.getInstance().getLong("search_path_map_type_at_boarding");

		Logger.logDebugMessage(TAG, "getDirection : mapType = " + routeMapType);

		// mapType 1일경우 Naver, 2일경우 Atlan, 그 외에는 Tmap
		if ( routeMapType == 1 ) {
			requestNaverRoute(startLocation, endLocation, waypoint);
		} else if ( routeMapType == 2 ) {
			requestAtlanRoute(startLocation, endLocation, waypoint);
		} else {
			requestTmapRoute(startLocation, endLocation, waypoint);
		}
	}

	/**
	 * Results are posted to the handler rather than applied here, so the map is always updated on
	 * the handler's thread. A null start or end returns without posting anything.
	 */
	private void requestNaverRoute(final Location startLocation, final Location endLocation, final Location waypointLocation) {
		Logger.logDebugMessage(TAG, "getNaverMapDirection");
		if (startLocation == null || endLocation == null) {
			return;
		}

		mapHelper.getDirection(startLocation, endLocation, waypointLocation, new LatLngCallback() {
			@Override
			public void onError(int errorCode, int errorSubCode, String logClass, String logMethod) {
				// On failure the fallback path is a straight two-point line from start to end.
				// arg1 is -1 when the taxi is already shown and 0 otherwise, so updateTaxiLocation
				// knows no route time is available.
				List<LatLng> fallbackCoords = new ArrayList<>();
				fallbackCoords.add(0, new LatLng(startLocation.getLatitude(), startLocation.getLongitude()));
				fallbackCoords.add(new LatLng(endLocation.getLatitude(), endLocation.getLongitude()));

				Message whereIsTaxiMessage = handler.obtainMessage();
				whereIsTaxiMessage.what = MSG_WHERE_IS_TAXI;
				whereIsTaxiMessage.arg1 = taxiMarkerShown ? -1 : 0;
				handler.sendMessage(whereIsTaxiMessage);

				Message pathOverlayMessage = handler.obtainMessage();
				pathOverlayMessage.obj = mapHelper.createPathOverlay(fallbackCoords);
				pathOverlayMessage.what = MSG_ADD_PATH_OVERLAY;
				handler.sendMessage(pathOverlayMessage);
			}

			@Override
			public void onRouteFound(List<LatLng> routeCoords, int taxiArrivalTime, int myArrivalTime) {
				// The returned list is changed in place: the exact start and end are added so the
				// drawn line reaches both markers.
				routeCoords.add(0, new LatLng(startLocation.getLatitude(), startLocation.getLongitude()));
				routeCoords.add(new LatLng(endLocation.getLatitude(), endLocation.getLongitude()));

				// Posted before the taxi and path messages, so the camera fits first.
				// updateTaxiLocation fits again once the taxi pin is placed.
				Message fitMapMessage = handler.obtainMessage();
				fitMapMessage.what = MSG_FIT_MAP;
				handler.sendMessage(fitMapMessage);

				int travelTime = taxiArrivalTime;

				// On a shared ride, the first passenger who has not yet boarded is shown their own
				// arrival time rather than the taxi's. Every other case uses taxiArrivalTime.
				if ( !rideInfo.isBasicOrFranchisee() && rideInfo.getRideOrder() == 1 && passengerState != RideStatus.FIRST_BOARDED ) {
					travelTime = myArrivalTime;
				}

				Message whereIsTaxiMessage = handler.obtainMessage();
				whereIsTaxiMessage.what = MSG_WHERE_IS_TAXI;
				whereIsTaxiMessage.arg1 = travelTime;
				handler.sendMessage(whereIsTaxiMessage);

				Message pathOverlayMessage = handler.obtainMessage();
				pathOverlayMessage.what = MSG_ADD_PATH_OVERLAY;
				pathOverlayMessage.obj = mapHelper.createPathOverlay(routeCoords);
				handler.sendMessage(pathOverlayMessage);
			}

			// This provider reports its result only through onRouteFound, so updates are ignored.
			@Override
			public void onRouteUpdated(List<LatLng> updatedRouteCoords, int duration) {
			}
		}, getActivity());
	}

	private void requestTmapRoute(Location startLocation, Location endLocation, Location waypointLocation) {
		Logger.logDebugMessage(TAG, "getTmapDirection with wayPointLocation = " + (waypointLocation == null ? "null" : "not null"));
		if (startLocation == null || endLocation == null) {
			return;
		}

		int tmapSearchPathOption = appSettings.getTmapPathSearchOption();
		Logger.logDebugMessage(TAG, "getTmapDirection: tmapSearchPathOption = " + tmapSearchPathOption);

		final GeoPoint originPoint = new GeoPoint(startLocation.getLatitude(), startLocation.getLongitude());
		final GeoPoint destinationPoint = new GeoPoint(endLocation.getLatitude(), endLocation.getLongitude());
		ArrayList<GeoPoint> passPoint = new ArrayList<>();
		// The route search receives null rather than an empty list when there is no waypoint.
		if (waypointLocation == null) {
			passPoint = null;
		} else {
			passPoint.add(new GeoPoint(waypointLocation.getLatitude(), waypointLocation.getLongitude()));
		}

		MapData routeSearch = new MapData();
		try {
			routeSearch.findPath(MapData.PathType.CAR_PATH, originPoint, destinationPoint,
					passPoint, tmapSearchPathOption, new MapData.PathCallback() {
						@Override
						public void onPath(RoutePoints points) {
							ArrayList<GeoPoint> tmapPathPoints = points.getPoints();
							// An empty or missing path falls back to a Naver route request with
							// the same three points.
							if (tmapPathPoints == null || tmapPathPoints.size() <= 0) {
								Logger.logDebugMessage(TAG, "getTmapDirection > to getNaverMapDirection");
								requestNaverRoute(startLocation, endLocation, waypointLocation);
								return;
							}

							List<LatLng> routeCoords = new ArrayList<>();

							routeCoords.add(new LatLng(originPoint.getLatitude(), originPoint.getLongitude()));
							for (int i = 0; i < tmapPathPoints.size(); i++) {
								routeCoords.add(new LatLng(tmapPathPoints.get(i).getLatitude(), tmapPathPoints.get(i).getLongitude()));
							}
							routeCoords.add(new LatLng(destinationPoint.getLatitude(), destinationPoint.getLongitude()));

							// This provider's callback supplies no duration, so the same -1/0 rule
							// used by the failure paths applies.
							int duration = taxiMarkerShown ? -1 : 0;

							Message whereIsTaxiMessage = handler.obtainMessage();
							whereIsTaxiMessage.what = MSG_WHERE_IS_TAXI;
							whereIsTaxiMessage.arg1 = duration;
							handler.sendMessage(whereIsTaxiMessage);

							Message pathOverlayMessage = handler.obtainMessage();
							pathOverlayMessage.what = MSG_ADD_PATH_OVERLAY;
							pathOverlayMessage.obj = mapHelper.createPathOverlay(routeCoords);
							handler.sendMessage(pathOverlayMessage);
						}
					});
		} catch (Exception e) {
			// Any exception thrown synchronously by findPath also falls back to the Naver route.
			Logger.logDebugMessage(TAG, "getTmapDirection > to getNaverMapDirection");
			requestNaverRoute(startLocation, endLocation, waypointLocation);
		}
	}

	/**
	 * This searcher delivers its result through onRouteUpdated, so onRouteFound is left empty and
	 * the duration it reports is passed to the handler as is.
	 */
	private void requestAtlanRoute(final Location startLocation, final Location endLocation, final Location wayPointLocation) {
		Logger.logDebugMessage(TAG, "getAtlanMapDirection");
		if (startLocation == null || endLocation == null) {
			return;
		}
		AtlanRouteSearch atlanRouteSearch = new AtlanRouteSearch();
		atlanRouteSearch.searchRoute(getActivity(), startLocation, endLocation, wayPointLocation, new LatLngCallback() {
			@Override
			public void onRouteFound(List<LatLng> positions, int taxiArrivalTime, int myArrivalTime) {

			}

			@Override
			public void onRouteUpdated(List<LatLng> positions, int duration) {
				Logger.logDebugMessage(TAG, "getAtlanMapDirection: onSuccess");
				positions.add(0, new LatLng(startLocation.getLatitude(), startLocation.getLongitude()));
				positions.add(new LatLng(endLocation.getLatitude(), endLocation.getLongitude()));

				Message whereIsTaxiMessage = handler.obtainMessage();
				whereIsTaxiMessage.what = MSG_WHERE_IS_TAXI;
				whereIsTaxiMessage.arg1 = duration;
				handler.sendMessage(whereIsTaxiMessage);

				Message atlanPathOverlayMessage = handler.obtainMessage();
				atlanPathOverlayMessage.what = MSG_ADD_PATH_OVERLAY;
				atlanPathOverlayMessage.obj = mapHelper.createPathOverlay(positions);
				handler.sendMessage(atlanPathOverlayMessage);
			}

			@Override
			public void onError(int errorCode, int errorSubCode, String logClass, String logMethod) {
				Logger.logDebugMessage(TAG, "getAtlanMapDirection: onFail");
				List<LatLng> fallbackCoords = new ArrayList<>();
				fallbackCoords.add(0, new LatLng(startLocation.getLatitude(), startLocation.getLongitude()));
				fallbackCoords.add(new LatLng(endLocation.getLatitude(), endLocation.getLongitude()));

				Message whereIsTaxiMessage = handler.obtainMessage();
				whereIsTaxiMessage.what = MSG_WHERE_IS_TAXI;
				int duration = taxiMarkerShown ? -1 : 0;
				whereIsTaxiMessage.arg1 = duration;
				handler.sendMessage(whereIsTaxiMessage);

				Message atlanPathOverlayMessage = handler.obtainMessage();
				atlanPathOverlayMessage.what = MSG_ADD_PATH_OVERLAY;
				atlanPathOverlayMessage.obj = mapHelper.createPathOverlay(fallbackCoords);
				handler.sendMessage(atlanPathOverlayMessage);
			}

		});
	}

	/**
	 * Fits the camera to the passenger's pickup point, the taxi once its marker is shown, and the
	 * mate's pickup point on a shared ride. It needs naverMap set, which holds in onMapReady and
	 * in the handler, the only two places that lead here.
	 */
	private void fitMapToMarkers() {
		ArrayList<LatLng> pins = new ArrayList<>();

		pins.add(new LatLng(rideInfo.getStartingPoint().getLatitude(), rideInfo.getStartingPoint().getLongitude()));

		if (taxiMarkerShown) {
			pins.add(new LatLng(taxiLocation.getLatitude(), taxiLocation.getLongitude()));
		}

		if (!rideInfo.isBasicOrFranchisee()) {
			pins.add(new LatLng(rideInfo.getMateStartingPoint().getLatitude(), rideInfo.getMateStartingPoint().getLongitude()));
		}

		CameraUpdate cameraUpdate = CameraUpdate.fitBounds(mapHelper.getBounds(pins));
		cameraUpdate.animate(com.naver.maps.map.CameraAnimation.Fly, 200);
		naverMap.moveCamera(cameraUpdate);
	}

	/**
	 * Reuses the child MapFragment if one already exists in the container, for example after the
	 * fragment is recreated, so only one map is added. Otherwise it creates one with fixed
	 * options.
	 */
	private void initMap() {

		FragmentManager fragmentManager = getChildFragmentManager();

		MapFragment boardingMapFragment = (MapFragment) fragmentManager.findFragmentById(R.id.flBoardingMap);
		if ( boardingMapFragment == null ) {
			final com.naver.maps.map.NaverMapOptions options = new com.naver.maps.map.NaverMapOptions();
			options.mapType(NaverMap.MapType.Basic);
			options.logoGravity(Gravity.BOTTOM | Gravity.START);
			options.zoomControlEnabled(false);
			options.zoomGesturesEnabled(true);
			options.rotateGesturesEnabled(false);
			options.tiltGesturesEnabled(false);
			options.minZoom(5.0);
			options.maxZoom(18.0);

			// The 86 dp bottom content padding keeps map content and camera fits above the bottom
			// edge of the map.
			int padding = appUtil.dpToPixels(getActivity(), 86.0f);
			options.contentPadding(0, 0, 0, padding);

			boardingMapFragment = MapFragment.newInstance(options);

			FragmentTransaction trasaction = fragmentManager.beginTransaction();
			trasaction.add(R.id.flBoardingMap, boardingMapFragment);
			trasaction.commit();

		}

		// Setting naverMap here is what lets the handler start applying messages. The pins are
		// placed before fitMapToMarkers so the fit covers them.
		boardingMapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(NaverMap naverMap) {
				BoardingFragment.this.naverMap = naverMap;

				if (rideInfo.isBasicOrFranchisee() == false) {
					updateMateLocation();
				}

				updateMyLocation();

				fitMapToMarkers();
			}
		});
	}

	/**
	 * This dialog and the waiting dialog share alertDialog, so a new one replaces any open one. onPause
	 * dismisses whichever is showing.
	 */
	private void showOnboardDialog() {
		// Skips the dialog when the fragment has no activity or the activity is finishing, because
		// a dialog cannot be shown on it.
		if ( getActivity() == null || getActivity().isFinishing() ) {
			return;
		}
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(), R.style.KNTDialogStyle);
		builder.setTitle( R.string.boarding_alert_title_onboard );
		builder.setMessage(Html.fromHtml(getString(R.string.boarding_alert_msg_onboard)));
		builder.setPositiveButton( R.string.common_alert_btn_ok, null );

		if ( alertDialog != null && alertDialog.isShowing() ) {
			alertDialog.dismiss();
			alertDialog = null;
		}
		alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Same replacement rule as showOnboardDialog: a waiting dialog closes any dialog already open.
	 */
	private void showWaitingDialog() {
		if ( getActivity() == null || getActivity().isFinishing() ) {
			return;
		}
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(), R.style.KNTDialogStyle);
		builder.setTitle( R.string.boarding_alert_title_waiting_phonecall );
		builder.setMessage( R.string.boarding_alert_msg_waiting_phonecall );
		builder.setPositiveButton( R.string.common_alert_btn_ok, null );

		if ( alertDialog != null && alertDialog.isShowing() ) {
			alertDialog.dismiss();
			alertDialog = null;
		}
		alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Values for Message.what. The route callbacks post these, and the handler turns them into map
	 * changes.
	 */
	private static final int MSG_ADD_PATH_OVERLAY = 0;
	private static final int MSG_WHERE_IS_TAXI = 1;
	private static final int MSG_FIT_MAP = 2;

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
	 * route callbacks running elsewhere only ever reach the map through it.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages are dropped while getActivity() is null, isAdded() is false, or the map is not ready yet.
			// Route results that arrive before the map loads are lost, not queued.
			if (getActivity() == null || !isAdded() || naverMap == null) {
				return;
			}
			switch (msg.what) {
				case MSG_ADD_PATH_OVERLAY:
					if (pathOverlay != null) {
						pathOverlay.setMap(null);
					}

					// The previous overlay is removed first, so only the newest route line is
					// drawn.
					pathOverlay = (PathOverlay) msg.obj;
					pathOverlay.setMap(naverMap);
					break;
				case MSG_WHERE_IS_TAXI:
					updateTaxiLocation(msg.arg1);
					break;
				case MSG_FIT_MAP:
					fitMapToMarkers();
					break;
			}
		}
	};

	/**
	 * Adds a pickup pin at rideInfo's starting point and keeps a matching Location as a route end
	 * point. When the passenger is FIRST_BOARDED, the pin is removed instead and myLocation keeps
	 * its last value.
	 */
	private void updateMyLocation() {
		// 출발지 위치가 없는 경우 마커 업데이트를 진행하지 않음
		if (rideInfo.getStartingPoint() == null) return;

		if ( passengerState != RideStatus.FIRST_BOARDED ) {

			// 출발지 핀 위치 업데이트
			myMarker = new Marker();
			myMarker.setPosition(new LatLng(rideInfo.getStartingPoint().getLatitude(), rideInfo.getStartingPoint().getLongitude()));
			myMarker.setIcon(OverlayImage.fromResource(R.drawable.img_map_pin_my_position));
			// 장소 핀의 경우 pin의 뾰죡한 부분이 anchor가 되어야 한다.
			myMarker.setAnchor(new PointF(0.2F, 0.85F));
			myMarker.setMap(naverMap);

			myLocation = new Location("");
			myLocation.setLatitude(rideInfo.getStartingPoint().getLatitude());
			myLocation.setLongitude(rideInfo.getStartingPoint().getLongitude());
		}

		// 출발지 핀 지우기
		else {
			if (myMarker != null) {
				myMarker.setMap(null);
			}
		}
	}

	/**
	 * Called only for shared rides. The mate's pin is drawn unless the state is
	 * FIRST_BOARDED_WAITING, which removes it.
	 */
	private void updateMateLocation() {
		Logger.logDebugMessage(TAG, "[updateMateLocation]" + rideInfo.getMateStartingPoint());

		if ( passengerState != RideStatus.FIRST_BOARDED_WAITING ) {
			// 동승자 출발지 핀 위치 업데이트
			mateMarker = new Marker();
			mateMarker.setPosition(new LatLng(rideInfo.getMateStartingPoint().getLatitude(), rideInfo.getMateStartingPoint().getLongitude()));
			mateMarker.setIcon(OverlayImage.fromResource(R.drawable.img_map_pin_mate_position));
			// 장소 핀의 경우 pin의 뾰죡한 부분이 anchor가 되어야 한다.
			mateMarker.setAnchor(new PointF(0.5F, 0.85F));
			mateMarker.setMap(naverMap);

			mateLocation = new Location("");
			mateLocation.setLatitude(rideInfo.getMateStartingPoint().getLatitude());
			mateLocation.setLongitude(rideInfo.getMateStartingPoint().getLongitude());
		}

		// 동승자 출발지 핀 지우기
		else {
			if (mateMarker != null) {
				mateMarker.setMap(null);
			}
		}
	}

	/**
	 * 택시 현재 위치를 업데이트하고 예상시간 정보를 보여준다.
	 */
	private void updateTaxiLocation(int duration) {
		Logger.logDebugMessage(TAG, "updateTaxiLocation");
		// 출발지 위치가 없는 경우 마커 업데이트를 진행하지 않음
		if (rideInfo.getStartingPoint() == null) return;
		// taxiLocation is set only by the receiver, so nothing is drawn before the first valid
		// broadcast.
		if (taxiLocation == null) return;

		// A negative routeDuration means no taxi marker exists yet, so a new Marker is created and
		// the incoming duration is kept. The else branch relies on an earlier call having created
		// taxiMarker. onPause resets routeDuration to -1, so the next call after that builds a fresh
		// marker.
		if (routeDuration < 0) {
			Logger.logErrorMessage(TAG, "updateTaxiLocation : Map API duration = " + duration);
			if (taxiMarker != null) {
				taxiMarker.setMap(null);
			}
			taxiMarker = new Marker();
			routeDuration = duration;
		} else {
			Logger.logErrorMessage(TAG, "updateTaxiLocation : Not Map API duration = " + duration);
			taxiMarker.setMap(null);
		}

		Map<String, Object> parameters = new HashMap<>();

		// The pin text uses a straight-line estimate rather than the route duration. For a taxi
		// 2,200 m away, takenTime is 2200 / 220 = 10.0.
		float takenTime = appUtil.distanceMeters(rideInfo.getStartingPoint().getLocation(), taxiLocation) / TAXI_REVERSE_TIME_DISTANCE_FACTOR;
        parameters.put("PARAM_TAXI_ARRIVED_TIME", takenTime);

		Logger.logDebugMessage( TAG, "taxi arrived time: " + takenTime );

		// The analytics event carries both estimates and is sent only after a route duration has
		// been recorded.
		if (routeDuration > -1) {
		    float naverMapTakenTime = routeDuration / 60000;

            Logger.logDebugMessage( TAG, "taxi arrived naver map time: " + naverMapTakenTime );

            parameters.put("PARAM_TAXI_ARRIVED_TIME_NAVER_MAP", naverMapTakenTime);
            AppsFlyerLib.getInstance().trackEvent(getContext(), "BOARDING_TAXI_ARRIVED_TIME", parameters);
        }

		taxiMarker.setPosition(new LatLng(taxiLocation.getLatitude(), taxiLocation.getLongitude()));

        // The first passenger who has already boarded sees the fixed mate-bound label. Everyone
        // else sees text built from takenTime.
        String markerText = (rideInfo.getRideOrder() == 1 && passengerState == RideStatus.FIRST_BOARDED)
                ? getString(R.string.boarding_taxi_location_map_pin_to_mate) : mapHelper.getTaxiArrivalPinText(getActivity(), takenTime);

        View taxiPin = mapHelper.createTaxiLocationPin(getActivity(), markerText);
		OverlayImage taxiArrivalTimeImage = OverlayImage.fromView(taxiPin);
		float takenTimeWidth = taxiArrivalTimeImage.getIntrinsicWidth(getActivity());
		int pinnedSidePx = appUtil.dpToPixels(getActivity(), 20.0f);
		// The anchor x is the ratio of 20 dp to the value returned by getIntrinsicWidth(). At 3x density, 60 px
		// over 240 gives 0.25.
		float pinnedSideRatio = pinnedSidePx / takenTimeWidth;
		// The pin image is rebuilt on every update because its text, and therefore its width and
		// anchor, changes.
		taxiMarker.setIcon(taxiArrivalTimeImage);
		taxiMarker.setAnchor(new PointF(pinnedSideRatio, 0.85F));
		taxiMarker.setMap(naverMap);

		if (!taxiMarkerShown) {
			taxiMarkerShown = true;
		}

		// Refits on each update so the moving taxi stays in view along with the pickup pins.
		fitMapToMarkers();
	}

	/**
	 * Passes the driver id, pickup coordinates and taxi number to the service. It stops any
	 * running instance first so the new extras take effect. From Android O onward it starts the
	 * service as a foreground service.
	 */
	public void startTaxiLocationService() {
		Logger.logDebugMessage(TAG, "startTaxiLocationService");
		Intent serviceIntent = new Intent(getActivity(), TaxiLocationService.class);
		// 기사 아이디, 승객 현재 위치, 택시 번호 전달
		serviceIntent.putExtra("driverId", rideInfo.getDriverId());
		serviceIntent.putExtra("currentLatitude", rideInfo.getStartingPoint().getLatitude());
		serviceIntent.putExtra("currentLongitude", rideInfo.getStartingPoint().getLongitude());
		serviceIntent.putExtra("taxiNumber", rideInfo.getTaxiNumber());

		// 실행 중인 서비스를 먼저 정지한다.
		getActivity().stopService(serviceIntent);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			getActivity().startForegroundService(serviceIntent);
		} else {
			getActivity().startService(serviceIntent);
		}
	}

	/**
	 * Called from onDetach, so the service lives from the first driver response until the fragment
	 * detaches.
	 */
	public void stopTaxiLocationService() {
		Logger.logDebugMessage(TAG, "stopTaxiLocationService");
		Intent serviceIntent = new Intent(getActivity(), TaxiLocationService.class);
		getActivity().stopService(serviceIntent);
	}

	/**
	 * Not a framework callback, so it runs only when called from outside. A visible seat overlay
	 * is closed first, and only a second press cancels boarding.
	 */
	public void onBackPressed() {
		if (overlayLayout != null && overlayLayout.getVisibility() == View.VISIBLE) {
			overlayLayout.setVisibility(View.GONE);
		} else {
			if (listener != null) {
				listener.onBoardingCancel();
			}
		}
	}

	/**
	 * 택시 위치 브로드캐스트를 받는 BroadcastReceiver
	 */
	public class TaxiLocationReceiver extends BroadcastReceiver {
		public TaxiLocationReceiver() {
		}

		/**
		 * Receives taxi fixes from TaxiLocationService while the fragment is resumed. Each fix
		 * either moves the marker or starts a route search, and the route result redraws both the
		 * path and the marker.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.logDebugMessage(TAG, "onReceive TaxiLocation");

			// A missing extra reads as 0, and the longitude check drops such broadcasts along with
			// any fix whose longitude is not positive.
			double longitude = intent.getDoubleExtra("taxiLocationLongitude", 0);
			double latitude = intent.getDoubleExtra("taxiLocationLatitude", 0);

			if ( longitude > 0 ) {
				// One Location object is reused and updated in place, so the handler and the route
				// requests always read the latest fix.
				if ( taxiLocation == null ) {
					taxiLocation = new Location("");
				}

				taxiLocation.setLongitude(longitude);
				taxiLocation.setLatitude(latitude);

				// 택시 위치가 이미 표시되었고 마지막 경로 요청 후 일정 시간이 지나지 않았으면
				// 경로 요청 없이 택시 위치만 업데이트 한다.
				if ( taxiMarkerShown
						&& SystemClock.elapsedRealtime() - lastRouteRequestTime < LAST_ROUTE_REQUEST_DURATION ) {

					Logger.logDebugMessage(TAG, "onReceive TaxiLocation : taxi location");
					// arg1 -1 tells updateTaxiLocation to keep the recorded route duration and
					// only move the existing marker.
					Message message = handler.obtainMessage();
					message.what = MSG_WHERE_IS_TAXI;
					message.arg1 = -1;
					handler.sendMessage(message);
				} else {
					// 경로를 요청한 현재 시간을 갱신시켜 놓고, 이동경로를 새롭게 구한다.
					lastRouteRequestTime = SystemClock.elapsedRealtime();

					// On a shared ride where this passenger is first in ride order, the route ends
					// at the mate's pickup point and passes this passenger's point until they
					// board. Otherwise it ends at this passenger's point and passes the mate's
					// point unless the state is FIRST_BOARDED_WAITING.
					if ( !rideInfo.isBasicOrFranchisee() ) {
						Logger.logDebugMessage(TAG, "onReceive TaxiLocation : get direction banban call" );
						if ( rideInfo.getRideOrder() == 1 ) {
							if ( passengerState == RideStatus.FIRST_BOARDED ) {
								requestRoute(taxiLocation, mateLocation);
							} else {
								requestRouteWithWaypoint(taxiLocation, mateLocation, myLocation);
							}
						} else {
							if ( passengerState == RideStatus.FIRST_BOARDED_WAITING ) {
								requestRoute(taxiLocation, myLocation);
							} else {
								requestRouteWithWaypoint(taxiLocation, myLocation, mateLocation);
							}
						}
					} else {
						Logger.logDebugMessage(TAG, "onReceive TaxiLocation : get direction normal call" );
						// A basic or franchisee ride routes the taxi directly to this passenger's
						// pickup point.
						requestRoute(taxiLocation, myLocation);
					}
				}
			}
		}
	};
}
