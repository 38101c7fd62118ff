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

import androidx.fragment.app.u;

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
import com.naver.maps.map.k;
import com.naver.maps.map.overlay.LocationOverlay;
import com.naver.maps.map.overlay.Marker;
import com.naver.maps.map.overlay.OverlayImage;
import com.naver.maps.map.w;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Shows the departure, the destination and the user's current location on a map. The buttons
 * recenter the map, share the trip as text, or close the dialog.
 */
public class PositioningMapDialog extends androidx.fragment.app.c_2 implements View.OnClickListener {
    private Listener listener;

    private RoutePrefs tripInfo;
    private String destinationName;
    private String arrivalTime;
    private Place departurePlace;
    private Place destinationPlace;
    private Location currentLocation;

    private com.naver.maps.map.g_2 mapFragment;
    private NaverMap naverMap;

    private LocationOverlay locationOverlay;
    private Marker departureMarker;
    /**
     * A vertical anchor of 0.85 puts the coordinate near the bottom of the pin image instead of
     * its centre. Both trip markers share this value.
     */
    private final float pinAnchorY = 0.85f;
    private Marker destinationMarker;

    private AppUtil analytics = new AppUtil();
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
    public void K1() {
        super.K1();
        this.listener = null;
    }

    /**
     * Calls before the map callback has created locationOverlay are dropped, and currentLocation
     * keeps its earlier value. location must be non-null.
     */
    public void updateCurrentLocation(Location location) {
        if(locationOverlay != null) {
            currentLocation = location;
            locationOverlay.setPosition(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
        }
    }

    private void moveToCurrentLocation()
    {
        // Zoom level 16 around the current location. currentLocation must be non-null here.
        com.naver.maps.map.c_2 cuLocation = com.naver.maps.map.c_2.v(new CameraPosition(new LatLng(currentLocation.getLatitude(),currentLocation.getLongitude()), 16));
        cuLocation.h(com.naver.maps.map.b_2.Fly, 200);
        naverMap.a0(cuLocation);
    }

    private void showDestinationMarker() {
        //목적지 마커 생성
        Logger.logDebugMessage("PositioningMapDlgFragment", "setDestinationPointContent");
        // With no destination, nothing is drawn and any earlier marker is left as it was. This
        // runs on every map callback, so an existing marker is handled before a new one is built.
        if (destinationPlace != null) {
            if (destinationMarker != null) {
                destinationMarker.m(null);
            }

            destinationMarker = new Marker();
            destinationMarker.setPosition(new LatLng(destinationPlace.getLatitude(), destinationPlace.getLongitude()));
            destinationMarker.setIcon(OverlayImage.a(R.drawable.img_map_pin_destination_without_time));
            destinationMarker.setAnchor(new PointF(0.5f, pinAnchorY));
            destinationMarker.m(naverMap);
        }
    }

    private void showDepartureMarker() {
        //출발지 마커 생성
        Logger.logDebugMessage("PositioningMapDlgFragment", "setDeparturePointContent");
        // Same rule as the destination: a null place draws nothing, and an existing marker is
        // handled before it is replaced.
        if (departurePlace != null) {
            if (departureMarker != null) {
                departureMarker.m(null);
            }

            departureMarker = new Marker();
            departureMarker.setPosition(new LatLng(departurePlace.getLatitude(), departurePlace.getLongitude()));
            departureMarker.setIcon(OverlayImage.a(R.drawable.img_map_pin_departure));
            departureMarker.setAnchor(new PointF(0.5f, pinAnchorY));
            departureMarker.m(naverMap);
        }
    }

    /**
     * Frames only the destination and the current location, not the departure. Both must be
     * non-null when the map becomes ready.
     */
    private void fitMapBounds() {
        Logger.logDebugMessage("PositioningMapDlgFragment", "setMapBound");

        //지도의 범위를 설정
        ArrayList<LatLng> markerPositions = new ArrayList<>();
        markerPositions.add(new LatLng(destinationPlace.getLatitude(), destinationPlace.getLongitude()));
        markerPositions.add(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));

        com.naver.maps.map.c_2 cuLocation = com.naver.maps.map.c_2.p(boundsHelper.getBounds(markerPositions));
        cuLocation.h(com.naver.maps.map.b_2.Fly, 200);
        naverMap.a0(cuLocation);
    }

    private void setupMap() {
        //지도 영역 생성
        Logger.logDebugMessage("PositioningMapDlgFragment", "setMapContents");
        androidx.fragment.app.m fm = u();
        // setupMap runs on every K0(). A map fragment already in the container is reused, and a
        // new one is built and added only when none is found.
        this.mapFragment = (com.naver.maps.map.g_2)fm.W(R.id.flPositioningMapNaverMap);
        if (this.mapFragment == null) {
            //지도 옵션을 설정
            com.naver.maps.map.i mapOptions = new com.naver.maps.map.i()
                    .z0(NaverMap.c_2.Basic)
                    .x0(Gravity.START|Gravity.BOTTOM)
                    .R0(false)
                    .S0(true)
                    .F0(false)
                    .N0(false)
                    .B0(5.0)
                    .A0(20.0)
                    .v(0, 0, 0, analytics.dpToPixels(o(),90.0f));

            this.mapFragment = com.naver.maps.map.g_2.K1(mapOptions);

            u fragmentTransaction = fm.i();
            fragmentTransaction.b(R.id.flPositioningMapNaverMap, this.mapFragment);
            fragmentTransaction.j();
        }

        //지도 초기화
        this.mapFragment.I1(new k() {
            @Override
            public void a(NaverMap map) {
                Logger.logDebugMessage("PositioningMapDlgFragment", "setMapContents: getMapAsync");
                naverMap = map;

                w uiSettings = naverMap.S();
                uiSettings.x(false);
                uiSettings.B(0.3f);
                uiSettings.G(0.5f);

                //현재 위치 오버레이
                locationOverlay = naverMap.E();
                locationOverlay.setIcon(OverlayImage.a(R.drawable.img_map_pin_my_position));
                // The horizontal anchor of 0.2 places the position toward the left of the icon,
                // unlike the centred trip pins.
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
    public void F0() {
        super.F0();
        // The listener is non-null only until K1() has run. This check stops a second notification
        // when F0() runs again.
        if(null != this.listener) {
            this.listener.onConfirmed();
            K1();
        }
    }

    @Override
    public void K0() {
        super.K0();
        Logger.logDebugMessage("PositioningMapDlgFragment", "onResume");
        // Because this runs on every K0(), setupMap must stay repeatable: reuse the fragment and
        // replace the markers.
        setupMap();
    }

    public void onBackPressed() {
        // No null check here. The listener must still be set when back is pressed.
        this.listener.onConfirmed();
        K1();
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
                analytics.logEvent(o(),"DRIVING_SHARE");
                AppsFlyerLib.getInstance().trackEvent(o(),"DRIVING_SHARE", null);

                // Today's date in the default time zone, as a four-digit year, a two-digit month
                // and a two-digit day separated by dots.
                SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy.MM.dd");
                // departurePlace, destinationPlace and tripInfo must all be non-null to build the
                // message.
                String body = Q(R.string.driving_sms_title) + "\n" +
                        sdfDate.format(new Date()) + "\n" +
                        Q(R.string.driving_sms__label_start) + ":" + departurePlace.getAddress() + "\n" +
                        Q(R.string.driving_sms__label_arrive) + ":" + destinationPlace.getAddress() + "\n" +
                        Q(R.string.driving_sms__label_boarding_time) + ":" + tripInfo.getBoardingTime() + "\n" +
                        Q(R.string.driving_sms__label_taxiinfo) + ":" + tripInfo.getTaxiNumber();

                // version 4.4 (KITKAT) 상위
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The text is sent to the default SMS app when there is one. If there is none,
                    // the intent is left open to any app that accepts plain text.
                    String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(o());
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                    if(defaultSmsPackageName != null)
                    {
                        sendIntent.setPackage(defaultSmsPackageName);
                    }
                    E1(sendIntent);
                } else { // 미만
                    // Before KITKAT, an sms: URI with the sms_body extra opens the messaging
                    // screen with the text filled in.
                    Intent iSMS = new Intent(Intent.ACTION_VIEW);
                    iSMS.putExtra("sms_body", body);
                    iSMS.setData(Uri.parse("sms:"));
                    E1(iSMS);
                }
                break;
            case R.id.ibtnPositioningMapClose:
                this.listener.onConfirmed();
                K1();
                break;
        }
    }

    @Override
    public void p0(Bundle savedInstanceState) {
        Logger.logDebugMessage("PositioningMapDlgFragment", "onCreate");
        super.p0(savedInstanceState);

        if(null != t()) {
            // Argument keys are spelled "positioiningCurrentPoint" and "positioiningArrivalTime".
            // Callers must use the same spelling. Without arguments, currentLocation stays null.
            this.currentLocation = t().getParcelable("positioiningCurrentPoint");
            arrivalTime = t().getString("positioiningArrivalTime");
        }

        tripInfo = new RoutePrefs(o());
        departurePlace = tripInfo.getStartingPoint();
        destinationPlace = tripInfo.getDestination();
        // RoutePrefs must return a destination, or this line throws.
        destinationName = destinationPlace.getAddress();
    }

    @Override
    public View t0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logDebugMessage("PositioningMapDlgFragment", "onCreateView");
        View view = inflater.inflate(R.layout.dialog_fragment_positioning_map, container, false);

        TextView tvDestination = (TextView) view.findViewById(R.id.tvPositioningMapContentsDestination);
        tvDestination.setText(destinationName);
        TextView tvArrivalTime = (TextView) view.findViewById(R.id.tvPositioningMapContentsArrivalTime);
        tvArrivalTime.setText(arrivalTime);

        view.findViewById(R.id.ibtnPositioningMapClose).setOnClickListener(this);
        view.findViewById(R.id.ibtnPositioningMapCurrentPoint).setOnClickListener(this);
        view.findViewById(R.id.ibtnPositioningMapContentsShare).setOnClickListener(this);

        return view;
    }

    public interface Listener {
        void onConfirmed();
    }
}
