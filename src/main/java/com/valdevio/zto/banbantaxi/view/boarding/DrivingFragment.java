/*
 * Shows the ride-in-progress screen and fills it from a RoutePrefs built in onCreate. onCreateView
 * writes the start, destination, predicted arrival time, seat guide and description texts. Which
 * texts it uses depends on the taxi type, the payment method and the takeoff order. When no driver
 * name is stored, loadMatchedDriver fetches the matched driver from the server and passes the
 * result to updateSubdesc. updateSubdesc writes to the subdescView assigned in onCreateView, so
 * the fetch must start only after the view exists. The buttons report to the hosting activity
 * through DrivingListener, or build a share text and open an SMS app.
 */
package com.valdevio.zto.banbantaxi.view.boarding;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Telephony;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.appsflyer.AppsFlyerLib;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.api.ApiClient;
import com.valdevio.zto.banbantaxi.api.ApiListener;
import com.valdevio.zto.banbantaxi.model.RoutePrefs;
import com.valdevio.zto.banbantaxi.model2.PaymentMethod;
import com.valdevio.zto.banbantaxi.util.ApiUrls;
import com.valdevio.zto.banbantaxi.util.AppPreferences;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.util.Logger;
import com.valdevio.zto.banbantaxi.util.UiComponents;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * 기사님을 찾아서 이동하는 화면
 */
public class DrivingFragment extends Fragment implements View.OnClickListener {

    /**
     * 기사님을 찾아서 이동중 리스너
     */
    public interface DrivingListener {
        /**
         * 위치 지도 버튼을 눌렀을 때 호출되는 콜백
         * @param arriveTime 예상 도착 시간
         */
        void onPositionRequested(String arriveTime);

        /**
         * 문제가 생겼을 때 처리 콜백
         */
        void onProblemRequested();
    }

    /**
     * 매칭 정보
     */
    private RoutePrefs rideInfo;
    /**
     * 유틸  - 헬퍼
     */
    private AppUtil helper;
    /** 예상 도착 시간 */
    private String arriveTimeText;
    /** 부가 설명 TV */
    private TextView subdescView;

    /** DrivingListener */
    private DrivingListener listener;

    /** UiComponents */
    private UiComponents statusBarHelper = new UiComponents();

    /**
     * Zero means no click has been accepted yet. onClick drops any click that comes within 1000 ms
     * of the last accepted one, measured with elapsedRealtime, which does not move when the wall
     * clock is changed.
     */
    private long lastClickTime = 0;

    /**
     * Instantiates a new Driving fragment.
     */
    public DrivingFragment() {
        // Required empty public constructor
    }

    /**
     * New instance driving fragment.
     *
     * @return the driving fragment
     */
    public static DrivingFragment newInstance() {
        // No arguments bundle is set, because onCreate reads all ride data from RoutePrefs.
        DrivingFragment fragment = new DrivingFragment();
        return fragment;
    }

    /**
     * Uses the stored driver name when there is one. Otherwise it requests the matched driver,
     * copies id, name, car model and taxi number into rideInfo, then calls updateSubdesc. On any
     * failure it only logs, so the texts written in onCreateView stay on screen.
     */
    private void loadMatchedDriver(){

        // An empty name counts as unknown and starts a fetch, just like null.
        if(rideInfo.getDriverName() != null && rideInfo.getDriverName().length() > 0) {
            updateSubdesc();
        } else {
            // The current user id is put into the URL template with String.format.
            String url = String.format(ApiUrls.MATCHED_DRIVER_URL, AppPreferences.getInstance(getActivity()).getUserId());

            ApiClient.getInstance().get(url, 30005, new ApiListener() {
                @Override
                public void onError(int httpResponseCode, int resultCode, String resultTitle, String resultMessage) {
                    // There is no retry, and the screen keeps the texts it already shows.
                    Logger.logWithPosition("DrivingFragment", "getMatchedDriver", httpResponseCode, resultCode, resultTitle, resultMessage);
                }

                @Override
                public void onSuccess( String responseString) {
                    try {
                        // getLong, getJSONObject and getString throw JSONException when a key is
                        // missing, and the catch below logs it.
                        JSONObject response = new JSONObject(responseString);

                        long driverId = response.getLong("id");

                        JSONObject pi = response.getJSONObject("personalInfo");
                        String driverName = pi.getString("name");

                        JSONObject taxi = response.getJSONObject("taxi");
                        String taxiModelName = taxi.getString("carModelName");
                        String taxiNumber = taxi.getString("taxiNum");

                        // All four values are parsed before any is stored. A response missing any
                        // key therefore leaves rideInfo unchanged.
                        rideInfo.setDriverId(driverId);
                        rideInfo.setDriverName(driverName);
                        rideInfo.setTaxiModelName(taxiModelName);
                        rideInfo.setTaxiNumber(taxiNumber);

                        // Rewrites the subdescription with the values just fetched. It only
                        // changes text for DIRECT basic or franchisee rides.
                        updateSubdesc();

                    } catch (Exception e) {
                        Logger.logException("DrivingFragment", "getMatchedDriver", e);
                    }
                }
            }, getActivity());
        }

    }

    /**
     * Writes text only for basic or franchisee rides paid DIRECT. Every other case keeps the text
     * set in onCreateView. This mirrors the DIRECT branch in onCreateView.
     */
    private void updateSubdesc(){
        if (rideInfo.isBasicOrFranchisee()) {

            if(rideInfo.getPaymentMethod() == PaymentMethod.DIRECT){
                String taxiName = "";
                String driverName = "";

                // The taxi label is "number / model" only when both parts are non-empty. For
                // example, number "1234" and model "M" give "1234 / M". If either part is missing,
                // the label is an empty string.
                if ((rideInfo.getTaxiNumber() != null) && (!rideInfo.getTaxiNumber().isEmpty()) && (rideInfo.getTaxiModelName() != null) && (!rideInfo.getTaxiModelName().isEmpty())) {
                    taxiName = rideInfo.getTaxiNumber() + " / " + rideInfo.getTaxiModelName();
                }
                if ((rideInfo.getDriverName() != null) && (!rideInfo.getDriverName().isEmpty())){
                    driverName = rideInfo.getDriverName();
                }

                // The taxi label and the driver name are passed as the first and second format
                // arguments, and the result is parsed as HTML.
                subdescView.setText(Html.fromHtml(String.format(getString(R.string.driving_label_normal_takeoff_direct_subdesc), taxiName, driverName)));
            }

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.logDebugMessage("DrivingFragment","onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logDebugMessage("DrivingFragment","onResume");

        // helper is created in onCreate, which runs before onResume, so it is set here.
        helper.cancelNotification(getActivity(), 1);
    }

    /**
     * 문제 발생을 리스너에 알리는 메소드
     */
    public void reportProblem(){
        // Fires the same callback as the problem button, but without the click debounce. It does
        // nothing while no listener is set.
        if(listener != null){
            listener.onProblemRequested();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.logDebugMessage("DrivingFragment","onActivityCreated");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.logDebugMessage("DrivingFragment","onAttach");
        // The hosting activity must implement DrivingListener. Otherwise attaching throws, with
        // the context's string as the message.
        if (context instanceof DrivingListener) {
            listener = (DrivingListener) context;
        } else {
            throw new RuntimeException(context.toString());
        }
    }

    @Override
    public void onClick(View v) {
        // Dropped clicks do not update lastClickTime. For example, with a click accepted at 5000
        // ms, a click at 5600 ms (difference 600) is ignored and a click at 6100 ms is accepted.
        if (lastClickTime > 0 && SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        switch (v.getId()) {
            case R.id.btnDrivingPositioningMap:
                // The analytics event is sent only when there is a listener to receive the
                // request.
                if (listener != null) {

                    // Analytics 이벤트
                    helper.logEvent(getActivity(),"DRIVING_LOCATION_NEXT");
                    AppsFlyerLib.getInstance().trackEvent(getActivity(), "DRIVING_LOCATION_NEXT", null);

                    // Passes the formatted arrival time computed in onCreateView.
                    listener.onPositionRequested(arriveTimeText);
                }
                break;

            case R.id.btnDrivingProblem:
                if (listener != null) {
                    listener.onProblemRequested();
                }
                break;

            case R.id.btnDrivingShare:
                // Analytics 이벤트
                helper.logEvent(getActivity(),"DRIVING_SHARE");
                AppsFlyerLib.getInstance().trackEvent(getActivity(), "DRIVING_SHARE", null);

                String smsText;
                // Today's date is formatted as a four-digit year, then two-digit month and day,
                // separated by dots, in the default locale.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
                String cDate = sdf.format(new Date());

                // 공유 문자 내용
                smsText = getString(R.string.driving_sms_title) + "\n";
                smsText += cDate + "\n";
                // Calls getAddress (the place label) on each end that is set; a missing end
                // leaves its label empty.
                smsText += getString(R.string.driving_sms__label_start) + ":" + (rideInfo.getStartingPoint() != null ? rideInfo.getStartingPoint().getAddress() : "") + "\n";
                smsText += getString(R.string.driving_sms__label_arrive) + ":" + (rideInfo.getDestination() != null ? rideInfo.getDestination().getAddress() : "") + "\n";
                smsText += getString(R.string.driving_sms__label_boarding_time) + ":"+ rideInfo.getBoardingTime() + "\n";
                smsText += getString(R.string.driving_sms__label_taxiinfo) + ":"+ rideInfo.getTaxiNumber();

                // On API 19 and above, a plain-text ACTION_SEND is aimed at the default SMS app
                // when the platform names one. Otherwise the system picks among the apps that
                // handle the intent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    String smsAppPackageName = Telephony.Sms.getDefaultSmsPackage(getActivity());

                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_TEXT, smsText);

                    if (smsAppPackageName != null) {
                        i.setPackage(smsAppPackageName);
                    }

                    startActivity(i);

                } else {

                    // Older releases open the "sms:" URI and pass the text in the sms_body extra.
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    sendIntent.putExtra("sms_body", smsText);
                    sendIntent.setData(Uri.parse("sms:"));

                    startActivity(sendIntent);
                }

                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logDebugMessage("DrivingFragment","onCreate");

        // Created here so that onResume and onClick can use it.
        helper = new AppUtil();

        // rideInfo is rebuilt from getActivity() on every onCreate, and the boarding time is set here on first
        // creation only, before any view is created.
        rideInfo = new RoutePrefs(getActivity());

        if (savedInstanceState == null) {
            rideInfo.setBoardingTimeNow();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logDebugMessage("DrivingFragment","onCreateView");

        // Sets the status bar to white each time the view is created.
        statusBarHelper.setStatusBarColor(getActivity(), R.color.white);

        View view = inflater.inflate(R.layout.fragment_driving, container, false);

        view.findViewById(R.id.btnDrivingShare).setOnClickListener(this);
        view.findViewById(R.id.btnDrivingPositioningMap).setOnClickListener(this);
        view.findViewById(R.id.btnDrivingProblem).setOnClickListener(this);

        TextView startingPointTextView = view.findViewById(R.id.tvDrivingStartingPoint);

        // When there is no starting point, the text view keeps the text from the layout. The same
        // holds for the destination below.
        if (rideInfo.getStartingPoint() != null) {
            startingPointTextView.setText(String.format(getString(R.string.matching_label_starting_point),
                    rideInfo.getStartingPoint().getAddress()));
        }

        TextView destinationTextView = view.findViewById(R.id.tvDrivingDestination);

        if (rideInfo.getDestination() != null) {
            destinationTextView.setText(String.format(getString(R.string.matching_label_destination),
                    rideInfo.getDestination().getAddress()));
        }

        TextView arriveTimeTextView = view.findViewById(R.id.tvDrivingArriveTime);

        long now = System.currentTimeMillis();
        // The predicted time is treated as seconds and converted to milliseconds. For example, 600
        // gives now + 600000 ms, which is ten minutes later.
        long predictArrivalTimeMillis = now + (rideInfo.getPredictTime() * 1000L);
        // The pattern gives the AM/PM marker, then the hour on a 12-hour clock without padding,
        // then the minutes, in the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("a h:mm");
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(predictArrivalTimeMillis);

        // Computed once per onCreateView and passed unchanged to onPositionRequested. It is not refreshed
        // while the screen stays open.
        arriveTimeText = sdf.format(cal.getTime());

        arriveTimeTextView.setText(arriveTimeText);

        TextView seatGuideView = view.findViewById(R.id.tvDrivingSeatGuide);
        TextView descView = view.findViewById(R.id.tvDrivingDesc);
        subdescView = view.findViewById(R.id.tvDrivingSubdesc);

        ImageView drivingImageView = view.findViewById(R.id.ivDriving);

        // This image is the default. Only the DIRECT branch for basic or franchisee rides replaces
        // it.
        drivingImageView.setImageResource(R.drawable.img_driving_automatic_payment);

        // Basic or franchisee rides hide the seat guide and pick their texts by payment method.
        // All other rides show a front or back seat guide and pick their texts by takeoff order.
        if (rideInfo.isBasicOrFranchisee()) {
            // 일반 택시의 경우.
            seatGuideView.setVisibility(View.GONE);

            if(rideInfo.getPaymentMethod() == PaymentMethod.DIRECT){
                //좌석안내 텍스트 변경
                descView.setText(Html.fromHtml(getString(R.string.driving_label_normal_takeoff_direct_desc)));

                String taxiName = "";
                String driverName = "";

                if ((rideInfo.getTaxiNumber() != null) && (!rideInfo.getTaxiNumber().isEmpty()) && (rideInfo.getTaxiModelName() != null) && (!rideInfo.getTaxiModelName().isEmpty())) {
                    taxiName = rideInfo.getTaxiNumber() + " / " + rideInfo.getTaxiModelName();
                }
                if ((rideInfo.getDriverName() != null) && (!rideInfo.getDriverName().isEmpty())){
                    driverName = rideInfo.getDriverName();
                }

                subdescView.setText(Html.fromHtml(String.format(getString(R.string.driving_label_normal_takeoff_direct_subdesc), taxiName, driverName)));

                drivingImageView.setImageResource(R.drawable.img_driving_direct_payment);
            }
            else{
                //기사님과 대화안내 텍스트 변경
                descView.setText(Html.fromHtml(getString(R.string.driving_label_normal_takeoff_desc)));

                subdescView.setText(Html.fromHtml(getString(R.string.driving_label_normal_takeoff_subdesc)));
            }
        } else {
            seatGuideView.setVisibility(View.VISIBLE);

            if (rideInfo.isFrontSeat()) {
                seatGuideView.setText(R.string.driving_label_front_seat);
            } else {
                seatGuideView.setText(R.string.driving_label_back_seat);
            }

            // Any order other than 1, including 0, gets the second-takeoff texts.
            if(rideInfo.getTakeOffOrder() == 1) {
                descView.setText(R.string.driving_label_first_takeoff_desc);
                subdescView.setText(Html.fromHtml(getString(R.string.driving_label_first_takeoff_subdesc)));

            } else {
                descView.setText(R.string.driving_label_second_takeoff_desc);
                subdescView.setText(Html.fromHtml(getString(R.string.driving_label_second_takeoff_subdesc)));
            }
        }


        // Must run after subdescView is assigned above. It runs on every view creation, so a
        // recreated view fetches again while the driver name is still unknown.
        loadMatchedDriver();

        // Analytics 이벤트
        helper.logEvent(getActivity(),"DRIVING");
        // The DRIVING event is sent on every view creation, not once per ride.
        AppsFlyerLib.getInstance().trackEvent(getActivity(), "DRIVING", null);

        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        Logger.logDebugMessage("DrivingFragment","onDetach");
    }
}
