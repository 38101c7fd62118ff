/*
 * Dialog that shows the ride on a map: the user's position, departure and destination pins,
 * destination address and arrival time, plus buttons to recenter, share by SMS and close. onCreate
 * reads the current location and arrival time from the arguments and the route from RoutePrefs.
 * onCreateView fills the text and wires the buttons. Each onResume calls setupMap, which attaches
 * or reuses a map fragment. When that map is ready, it places the location overlay, replaces both
 * pins and fits the camera. Close, back and onPause each notify onConfirmed and dismiss. dismiss()
 * nulls the listener, so only the first of these paths notifies.
 */
package com.valdevio.zto.banbantaxi.view.dialog;

import android.content.Intent;
import android.graphics.PointF;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Telephony;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.appsflyer.AppsFlyerLib;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.model.Place;
import com.valdevio.zto.banbantaxi.model.RoutePrefs;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.util.Logger;
import com.valdevio.zto.banbantaxi.util.NaverMapUtil;
import com.naver.maps.geometry.LatLng;
import com.naver.maps.map.CameraPosition;
import com.naver.maps.map.NaverMap;
import com.naver.maps.map.OnMapReadyCallback;
import com.naver.maps.map.overlay.LocationOverlay;
import com.naver.maps.map.overlay.Marker;
import com.naver.maps.map.overlay.OverlayImage;
import com.naver.maps.map.UiSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PositioningMapDialog extends androidx.fragment.app.DialogFragment implements View.OnClickListener {
    private Listener listener;

    /**
     * Route data read in onCreate. The share message takes its boarding time and taxi number from
     * it.
     */
    private RoutePrefs tripInfo;
    private String destinationName;
    private String arrivalTime;
    private Place departurePlace;
    private Place destinationPlace;
    /**
     * Comes from the arguments bundle. It must be non-null by the time the map is ready, because
     * onMapReady, fitMapBounds and moveToCurrentLocation all read its coordinates.
     */
    private Location currentLocation;

    private com.naver.maps.map.MapFragment mapFragment;
    /**
     * Stays null until the getMapAsync callback fires. Methods that move the camera check it or
     * run only from that callback.
     */
    private NaverMap naverMap;

    private LocationOverlay locationOverlay;
    private Marker departureMarker;
    /**
     * Vertical anchor for both route pins. It puts the map coordinate at 85% of the icon height,
     * horizontally centred at 0.5.
     */
    private final float pinAnchorY = 0.85f;
    private Marker destinationMarker;

    private AppUtil analytics = new AppUtil();
    /**
     * Turns the list of points in fitMapBounds into the bounds handed to CameraUpdate.fitBounds.
     */
    private NaverMapUtil boundsHelper = new NaverMapUtil();
    private long lastClickTime = 0;

    public static PositioningMapDialog newInstance(Listener listener) {
        PositioningMapDialog f = new PositioningMapDialog();

        f.listener = listener;
        return f;
    }

    public PositioningMapDialog() {
    }

    @Override
    public void dismiss() {
        super.dismiss();
        this.listener = null;
    }

    /**
     * Before the map is ready, locationOverlay is null and the new location is dropped entirely;
     * currentLocation is not updated either.
     */
    public void updateCurrentLocation(Location location) {
        if(locationOverlay != null) {
            currentLocation = location;
            locationOverlay.setPosition(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
        }
    }

    /**
     * Recenters at zoom 16 with a 200 ms fly animation. Before onMapReady it does nothing.
     */
    private void moveToCurrentLocation()
    {
        if (naverMap == null) {
            return;
        }
        // The target is the last location stored, either from the arguments or from
        // updateCurrentLocation once the map was ready.
        com.naver.maps.map.CameraUpdate cuLocation = com.naver.maps.map.CameraUpdate.toCameraPosition(new CameraPosition(new LatLng(currentLocation.getLatitude(),currentLocation.getLongitude()), 16));
        cuLocation.animate(com.naver.maps.map.CameraAnimation.Fly, 200);
        naverMap.moveCamera(cuLocation);
    }

    /**
     * Because setupMap runs on every resume, any earlier pin is removed from the map first, so
     * pins do not stack up. With no destination, an existing pin is left as it is.
     */
    private void showDestinationMarker() {
        //목적지 마커 생성
        Logger.logDebugMessage("PositioningMapDlgFragment", "setDestinationPointContent");
        if (destinationPlace != null) {
            if (destinationMarker != null) {
                destinationMarker.setMap(null);
            }

            destinationMarker = new Marker();
            destinationMarker.setPosition(new LatLng(destinationPlace.getLatitude(), destinationPlace.getLongitude()));
            destinationMarker.setIcon(OverlayImage.fromResource(R.drawable.img_map_pin_destination_without_time));
            destinationMarker.setAnchor(new PointF(0.5f, pinAnchorY));
            destinationMarker.setMap(naverMap);
        }
    }

    /**
     * Same replace-then-add steps as the destination pin, using the departure icon.
     */
    private void showDepartureMarker() {
        //출발지 마커 생성
        Logger.logDebugMessage("PositioningMapDlgFragment", "setDeparturePointContent");
        if (departurePlace != null) {
            if (departureMarker != null) {
                departureMarker.setMap(null);
            }

            departureMarker = new Marker();
            departureMarker.setPosition(new LatLng(departurePlace.getLatitude(), departurePlace.getLongitude()));
            departureMarker.setIcon(OverlayImage.fromResource(R.drawable.img_map_pin_departure));
            departureMarker.setAnchor(new PointF(0.5f, pinAnchorY));
            departureMarker.setMap(naverMap);
        }
    }

    /**
     * The camera frames the destination and the user's current position; the departure point is
     * not included. It is called only from onMapReady, so naverMap is set, but destinationPlace
     * and currentLocation must be non-null.
     */
    private void fitMapBounds() {
        Logger.logDebugMessage("PositioningMapDlgFragment", "setMapBound");

        //지도의 범위를 설정
        ArrayList<LatLng> markerPositions = new ArrayList<>();
        markerPositions.add(new LatLng(destinationPlace.getLatitude(), destinationPlace.getLongitude()));
        markerPositions.add(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));

        com.naver.maps.map.CameraUpdate cuLocation = com.naver.maps.map.CameraUpdate.fitBounds(boundsHelper.getBounds(markerPositions));
        cuLocation.animate(com.naver.maps.map.CameraAnimation.Fly, 200);
        naverMap.moveCamera(cuLocation);
    }

    private void setupMap() {
        //지도 영역 생성
        Logger.logDebugMessage("PositioningMapDlgFragment", "setMapContents");
        androidx.fragment.app.FragmentManager fm = getChildFragmentManager();
        // setupMap runs on every onResume(). A map fragment already in the container is reused, and a
        // new one is built and added only when none is found.
        this.mapFragment = (com.naver.maps.map.MapFragment)fm.findFragmentById(R.id.flPositioningMapNaverMap);
        if (this.mapFragment == null) {
            //지도 옵션을 설정
            com.naver.maps.map.NaverMapOptions mapOptions = new com.naver.maps.map.NaverMapOptions()
                    .mapType(NaverMap.MapType.Basic)
                    .logoGravity(Gravity.START|Gravity.BOTTOM)
                    .zoomControlEnabled(false)
                    .zoomGesturesEnabled(true)
                    .rotateGesturesEnabled(false)
                    .tiltGesturesEnabled(false)
                    .minZoom(5.0)
                    .maxZoom(20.0)
                    .contentPadding(0, 0, 0, analytics.dpToPixels(getActivity(),90.0f));

            this.mapFragment = com.naver.maps.map.MapFragment.newInstance(mapOptions);

            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.add(R.id.flPositioningMapNaverMap, this.mapFragment);
            fragmentTransaction.commit();
        }

        //지도 초기화
        this.mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(NaverMap map) {
                Logger.logDebugMessage("PositioningMapDlgFragment", "setMapContents: getMapAsync");
                // From here on, the null checks in moveToCurrentLocation and updateCurrentLocation
                // pass.
                naverMap = map;

                UiSettings uiSettings = naverMap.getUiSettings();
                uiSettings.setRotateGesturesEnabled(false);
                uiSettings.setScrollGesturesFriction(0.3f);
                uiSettings.setZoomGesturesFriction(0.5f);

                //현재 위치 오버레이
                locationOverlay = naverMap.getLocationOverlay();
                locationOverlay.setIcon(OverlayImage.fromResource(R.drawable.img_map_pin_my_position));
                // The location icon uses its own anchor, at 20% across and 85% down, instead of
                // the centred pin anchor.
                locationOverlay.setAnchor(new PointF(0.2f, 0.85f));
                locationOverlay.setPosition(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
                locationOverlay.setVisible(true);

                //출발지 및 목적지 마커 생성
                showDepartureMarker();
                showDestinationMarker();

                //지도의 범위를 설정 및 이동
                fitMapBounds();
            }
        });
    }

    @Override
    public void onPause() {
        // Launching another activity also pauses this fragment, and so does the SMS share below.
        // After such a share the dialog notifies and closes.
        super.onPause();
        // The listener is non-null only until dismiss() has run. This check stops a second notification
        // when onPause() runs again.
        if(null != this.listener) {
            this.listener.onConfirmed();
            dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logDebugMessage("PositioningMapDlgFragment", "onResume");
        // Because this runs on every onResume(), setupMap must stay repeatable: reuse the fragment and
        // replace the markers.
        setupMap();
    }

    /**
     * Not a DialogFragment callback; host code must call it for back presses to reach this dialog.
     */
    public void onBackPressed() {
        // The listener is null on a dialog the system recreated.
        if (this.listener != null) {
            this.listener.onConfirmed();
        }
        dismiss();
    }

    @Override
    public void onClick(View v) {
        // 중복클릭을 막는다.
        if(lastClickTime > 0 && (SystemClock.elapsedRealtime() - lastClickTime < 1000)){
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        switch (v.getId()) {
            case R.id.ibtnPositioningMapCurrentPoint:
                moveToCurrentLocation();
                break;
            case R.id.ibtnPositioningMapContentsShare:
                analytics.logEvent(getActivity(),"DRIVING_SHARE");
                AppsFlyerLib.getInstance().trackEvent(getActivity(),"DRIVING_SHARE", null);

                // The message lines are, in order: title, today's date as yyyy.MM.dd, departure
                // address, destination address, boarding time and taxi number. Label and value are
                // separated by ':'.
                SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy.MM.dd");
                String body = getString(R.string.driving_sms_title) + "\n" +
                        sdfDate.format(new Date()) + "\n" +
                        getString(R.string.driving_sms__label_start) + ":" + departurePlace.getAddress() + "\n" +
                        getString(R.string.driving_sms__label_arrive) + ":" + destinationPlace.getAddress() + "\n" +
                        getString(R.string.driving_sms__label_boarding_time) + ":" + tripInfo.getBoardingTime() + "\n" +
                        getString(R.string.driving_sms__label_taxiinfo) + ":" + tripInfo.getTaxiNumber();

                // version 4.4 (KITKAT) 상위
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(getActivity());
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                    if(defaultSmsPackageName != null)
                    {
                        sendIntent.setPackage(defaultSmsPackageName);
                    }
                    startActivity(sendIntent);
                } else { // 미만
                    // Older versions open the sms: URI with the text in the sms_body extra.
                    Intent iSMS = new Intent(Intent.ACTION_VIEW);
                    iSMS.putExtra("sms_body", body);
                    iSMS.setData(Uri.parse("sms:"));
                    startActivity(iSMS);
                }
                break;
            case R.id.ibtnPositioningMapClose:
                if (this.listener != null) {
                    this.listener.onConfirmed();
                }
                dismiss();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.logDebugMessage("PositioningMapDlgFragment", "onCreate");
        super.onCreate(savedInstanceState);

        // The argument keys are spelled as they stand here. Without arguments, currentLocation and
        // arrivalTime stay null.
        if(null != getArguments()) {
            this.currentLocation = getArguments().getParcelable("positioiningCurrentPoint");
            arrivalTime = getArguments().getString("positioiningArrivalTime");
        }

        // Both pins and the share text read from this RoutePrefs snapshot taken at creation.
        // destinationPlace must be non-null, because its address is read right away.
        tripInfo = new RoutePrefs(getActivity());
        departurePlace = tripInfo.getStartingPoint();
        destinationPlace = tripInfo.getDestination();
        destinationName = destinationPlace.getAddress();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logDebugMessage("PositioningMapDlgFragment", "onCreateView");
        View view = inflater.inflate(R.layout.dialog_fragment_positioning_map, container, false);

        // The header shows the destination address and the arrival-time string exactly as they
        // were passed in.
        TextView tvDestination = view.findViewById(R.id.tvPositioningMapContentsDestination);
        tvDestination.setText(destinationName);
        TextView tvArrivalTime = view.findViewById(R.id.tvPositioningMapContentsArrivalTime);
        tvArrivalTime.setText(arrivalTime);

        view.findViewById(R.id.ibtnPositioningMapClose).setOnClickListener(this);
        view.findViewById(R.id.ibtnPositioningMapCurrentPoint).setOnClickListener(this);
        view.findViewById(R.id.ibtnPositioningMapContentsShare).setOnClickListener(this);

        return view;
    }

    /**
     * Single callback shared by close, back and the onPause auto-close.
     */
    public interface Listener {
        void onConfirmed();
    }
}
