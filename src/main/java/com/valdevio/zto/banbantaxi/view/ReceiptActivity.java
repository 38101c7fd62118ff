/*
 * Shows the receipt for one taxi call. onCreate binds the receipt views, then asks the server for
 * either the call passed in the intent or the user's most recent receipt. The success callback
 * parses the JSON into a Reservation, and showReceipt fills every view from it and logs analytics
 * events. After that, the id of the shown receipt is stored in preferences. While the screen is in
 * the foreground, onResume and onPause register and unregister it as the application's current
 * activity.
 */
package com.valdevio.zto.banbantaxi.view;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appsflyer.AppsFlyerLib;
import com.valdevio.zto.banbantaxi.BanBanApplication;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.api.ApiClient;
import com.valdevio.zto.banbantaxi.api.ApiListener;
import com.valdevio.zto.banbantaxi.model.Reservation;
import com.valdevio.zto.banbantaxi.model2.ServiceType;
import com.valdevio.zto.banbantaxi.util.ApiUrls;
import com.valdevio.zto.banbantaxi.util.AppPreferences;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.util.Logger;
import com.valdevio.zto.banbantaxi.util.UiComponents;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 결제내역에서 사용자가 선택한 콜에 대한 내역을 보여주는 화면을 정의한다.
 */
public class ReceiptActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * These views are bound once in onCreate, before any request is sent, and showReceipt only
     * writes into them, so a response must never arrive before binding.
     */
    private TextView callOption, originalFare, totalFare, taxiFare, extraFare,
            serviceFare, serviceDiscountFare, sharingDiscountFare,
            pointUsedFare, finalFare, paymentMethod, purchaseDate,
            startLocation, destination, boardingTime, taxiInfo;
    /**
     * Held only so onResume and onPause can set and clear the application's current activity.
     */
    private BanBanApplication app;
    /**
     * dateTimeFormat formats the registration date for the purchase date; timeFormat formats the
     * boarding start and end times.
     */
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * Besides formatting amounts, this helper also sends the analytics bundle and cancels a
     * notification in onResume.
     */
    private AppUtil fareFormatter = new AppUtil();
    private UiComponents uiComponents = new UiComponents();
    /**
     * 0 means no click has been accepted yet, so the first click always passes the one-second
     * guard in onClick.
     */
    private long lastClickTime = 0;
    private long callHistoryId = -1;    // default : -1 - 가장 최근 사용한 영수증 요청

    /**
     * 사용자가 선택한 콜에 대한 영수증을 요청한다.
     */
    private void requestReceiptByCallId() {

        // The call id is inserted into the endpoint template with String.format, so the template
        // must contain a placeholder that accepts a long.
        String url = String.format(ApiUrls.RECEIPT_BY_CALL_ID, callHistoryId);
        ApiListener listener = new ApiListener() {
            @Override
            public void onError(int errorCategory, int errorCode, String displayMessage, String detailMessage) {
                // On a server error the screen stays open with its views still empty; only a
                // dialog is shown and nothing is retried.
                Logger.logWithPosition("ReceiptFragment", "getRecentUsageRecords",
                        errorCategory, errorCode, displayMessage, detailMessage);
                uiComponents.showNoActionErrorAlert(ReceiptActivity.this, displayMessage, detailMessage);
            }

            @Override
            public void onSuccess(String responseMessage) {

                JSONObject obj;
                try {
                    obj = new JSONObject(responseMessage);
                    Reservation reservation = new Reservation(obj);
                    showReceipt(reservation);
                    // The receipt id is stored only after showReceipt returns normally. If
                    // parsing or display throws, it is not stored and the request-error dialog is
                    // shown instead.
                    AppPreferences.getInstance(ReceiptActivity.this)
                            .setLatestReceiptId(reservation.getReservationId());
                } catch (Exception e) {

                    Logger.logException("ReceiptFragment", "getRecentUsageRecords", e);
                    uiComponents.showUnknownErrorAlert(ReceiptActivity.this, 90002);
                }
            }
        };

        // 90002 is the same code passed to showUnknownErrorAlert when the response cannot be
        // handled.
        ApiClient.getInstance().get(url, 90002, listener, this);
    }

    /**
     * 가장 최근에 사용한 영수증을 서버로 요청한다.
     */
    private void requestRecentReceipt() {

        // The user id stored in preferences identifies whose latest receipt the server returns.
        String url = String.format(ApiUrls.RECENT_RECEIPT,
                AppPreferences.getInstance(this).getUserId());
        ApiListener listener = new ApiListener() {
            @Override
            public void onError(int errorCategory, int errorCode, String displayMessage, String detailMessage) {
                // This error handling matches the by-call request, so either path leaves the views
                // unfilled on failure.
                Logger.logWithPosition("ReceiptFragment", "getRecentUsageRecords",
                        errorCategory, errorCode, displayMessage, detailMessage);
                uiComponents.showNoActionErrorAlert(ReceiptActivity.this, displayMessage, detailMessage);
            }

            @Override
            public void onSuccess(String responseMessage) {

                JSONObject obj;
                try {
                    obj = new JSONObject(responseMessage);
                    // Any failure while building the Reservation or filling the views falls
                    // through to the catch below, and then no receipt id is saved.
                    Reservation reservation = new Reservation(obj);
                    showReceipt(reservation);
                    AppPreferences.getInstance(ReceiptActivity.this)
                            .setLatestReceiptId(reservation.getReservationId());
                } catch (Exception e) {

                    Logger.logException("ReceiptFragment", "getRecentUsageRecords", e);
                    uiComponents.showUnknownErrorAlert(ReceiptActivity.this, 90002);
                }
            }
        };

        // Same request code and listener shape as the by-call request; only the URL differs.
        ApiClient.getInstance().get(url, 90002, listener, this);
    }

    /**
     * 서버로부터 수신된 정보를 이용하여 영수증을 구성한다.
     */
    private void showReceipt(Reservation reservation) {

        // 콜의 종류
        callOption.setText(reservation.getCallOptionLabel());

        // Starts empty so the purchase date shows blank text if the registration date cannot be
        // formatted.
        String purchaseDateStr = "";

        try {
            purchaseDateStr = dateTimeFormat.format(reservation.getRegDate());
        } catch (Exception e) {
            Logger.logException("ReceiptFragment", "setReceiptContent", e);
        }

        // 할인을 적용받지 않은 금액 (원본금액)
        if (reservation.getPointUsed() + reservation.getShareDiscount()
                + reservation.getServiceFeeDiscount() > 0) {

            // The struck-through original fare appears only when some discount applies; otherwise
            // it stays INVISIBLE from onCreate. Example: taxi 10000 + extra 1000 + service 2000
            // with 500 points used shows 13,000 struck through.
            originalFare.setVisibility(View.VISIBLE);
            originalFare.setText(fareFormatter.formatWithCommas(
                    reservation.getTotalTaxiFee() + reservation.getExtraFee() + reservation.getServiceFee()));
        }

        // 원본금액에서 사용한 포인트, 공유 할인 금액, 할인 금액을 차감한 최종 청구 금액
        long finalFareAmount = reservation.getTotalTaxiFee() + reservation.getExtraFee()
                + reservation.getServiceFee() - reservation.getPointUsed()
                - reservation.getShareDiscount() - reservation.getServiceFeeDiscount();

        // Discounts larger than the fare are clamped. Example: a 13000 fare with 15000 points
        // gives -2000, which becomes 0 here, and that clamped value is also what the analytics
        // events report.
        if (finalFareAmount < 0) { // 최종 청구금액이 음수가 아니도록 보정함
            finalFareAmount = 0;
        }

        // The headline total carries no currency unit, while finalFare below shows the same amount
        // with the unit appended.
        totalFare.setText(fareFormatter.formatWithCommas(finalFareAmount));

        /*
        * 요금 상세,  얼마나 할인을 받았는지 자세하게 보여줌
        */
        // 기본요금(미터)
        taxiFare.setText(String.format("%s%s", fareFormatter.formatWithCommas(reservation.getTotalTaxiFee()),
                getString(R.string.usage_history_detail_label_currency_unit)));

        // 시설물요금
        extraFare.setText(String.format("%s%s", fareFormatter.formatWithCommas(reservation.getExtraFee()),
                getString(R.string.usage_history_detail_label_currency_unit)));

        // 서비스 요금
        String serviceFareStr = fareFormatter.formatWithCommas(reservation.getServiceFee());

        // 서비스 할인이 적용된 경우 원래 서비스 요금을 취소선으로 함께 표시
        if (reservation.getHasDiscountServiceFee()) {

            // The original service fee is made visible, struck through, only for a discounted fee;
            // the other view then shows the discounted amount.
            serviceFare.setText(serviceFareStr);
            serviceFare.setVisibility(View.VISIBLE);
            serviceDiscountFare.setText(String.format("%s%s",
                    fareFormatter.formatWithCommas(reservation.getDiscountedServiceFee()),
                    getString(R.string.usage_history_detail_label_currency_unit)));
        } else {

            // Without a discount the full service fee goes in the discount view and the
            // struck-through view stays INVISIBLE.
            serviceDiscountFare.setText(String.format("%s%s", serviceFareStr,
                    getString(R.string.usage_history_detail_label_currency_unit)));
        }

        // 콜을 공유한 사용자가 있는 경우 서비스 요금을 공유하여 감면된 금액 표시
        String sharingDiscountFareStr = "-";
        // The sharing line shows an amount only for call options other than BASIC_NORMAL with a
        // positive share discount; in every other case it shows "-".
        if (reservation.getCallOption() != ServiceType.BASIC_NORMAL
                && reservation.getShareDiscount() > 0) {

            sharingDiscountFareStr = "-" + fareFormatter.formatWithCommas(reservation.getShareDiscount())
                    + getString(R.string.usage_history_detail_label_currency_unit);
        }

        sharingDiscountFare.setText(sharingDiscountFareStr);

        // 포인트 적용 금액
        String pointUsedStr = "-";
        // Shows "-" when no points were used, or "-500" plus the currency unit for 500 points.
        if (reservation.getPointUsed() > 0) {

            pointUsedStr = "-" + fareFormatter.formatWithCommas(reservation.getPointUsed())
                    + getString(R.string.usage_history_detail_label_currency_unit);
        }

        pointUsedFare.setText(pointUsedStr);

        // 최종 청구된 금액
        finalFare.setText(String.format("%s%s", fareFormatter.formatWithCommas(finalFareAmount),
                getString(R.string.usage_history_detail_label_currency_unit)));

        paymentMethod.setText(reservation.getCardName());
        purchaseDate.setText(purchaseDateStr);

        // 주소 뒤에 '_'로 붙은 부분을 제거함
        try {

            // Keeps the text before the first underscore, e.g. "Gangnam_2" becomes "Gangnam"; a
            // name without an underscore is shown whole. If anything in this block throws, the
            // views after the failing line keep their old text.
            startLocation.setText(reservation.getStartLocationName().split("_")[0]);
            destination.setText(reservation.getEndLocationName().split("_")[0]);

            // Shown as "HH:mm ~ HH:mm", for example "14:05 ~ 14:32".
            String boardingTimeStr = String.format("%s ~ %s",
                    timeFormat.format(reservation.getStartTimestamp()),
                    timeFormat.format(reservation.getEndTimestamp()));

            boardingTime.setText(boardingTimeStr);
            // Car model, plate number and driver name, separated by slashes.
            taxiInfo.setText(String.format("%s / %s / %s",
                    reservation.getCarModelName(), reservation.getCarNum(), reservation.getDriverName()));

        } catch (Exception e) {
            Logger.logException("ReceiptFragment", "setRecepitContent", e);
        }

        // The analytics event is sent with the clamped final fare and the call history id.
        Bundle bundle = new Bundle();
        bundle.putLong("PARAM_FARE", finalFareAmount);
        bundle.putLong("PARAM_CALL_ID", reservation.getCallHistoryId());
        fareFormatter.logEventWithBundle(this, "RECEIPT", bundle);

        // 앱스플라이어 이벤트 로그
        Map<String, Object> eventValue = new HashMap<>();
        // These keys use AppsFlyer's predefined event parameter names; revenue is the clamped
        // final fare, in the currency given under af_currency.
        eventValue.put("af_revenue", finalFareAmount);
        eventValue.put("af_content_type", reservation.getCallOption());
        eventValue.put("af_currency", "KRW");
        eventValue.put("af_customer_user_id",
                AppPreferences.getInstance(this).getUserId());

        eventValue.put("PARAM_CALL_ID", reservation.getCallHistoryId());
        AppsFlyerLib.getInstance().trackEvent(this, "RECEIPT", eventValue);
    }

    @Override
    public void onClick(View view) {

        // Clicks within 1000 ms of the last accepted click are dropped without updating
        // lastClickTime. Example: accepted at 5000, ignored at 5600, accepted again at 6100.
        if (lastClickTime > 0
                && SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        } else {
            lastClickTime = SystemClock.elapsedRealtime();
        }

        // Only the done button is handled; it closes the screen.
        switch (view.getId()) {

            case R.id.btnReceiptDone:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Logger.logDebugMessage("ReceiptFragment", "onCreateView");

        // Clears the stored show-receipt flag as soon as this screen opens, before any request is
        // made.
        AppPreferences.getInstance(this).setLatestShowReceipt(false);

        setContentView(R.layout.activity_recepit);
        UiComponents.setStatusBarColor(this, R.color.black1E);

        getSupportActionBar().hide();

        // The fallback -1 matches the field default, so a missing or non-long extra still leads to
        // the recent-receipt request.
        if (getIntent().hasExtra("callHistoryId")) {
            callHistoryId = getIntent().getLongExtra("callHistoryId", -1);
        }

        findViewById(R.id.btnReceiptDone).setOnClickListener(this);

        TextView autoPurchaseTextView = findViewById(R.id.tvReceiptAutoPurchase);

        originalFare = findViewById(R.id.tvReceiptOriginalFare);
        // The flag is ORed in so the existing paint flags are kept.
        originalFare.setPaintFlags(originalFare.getPaintFlags()
                | Paint.STRIKE_THRU_TEXT_FLAG);
        // INVISIBLE rather than GONE keeps the view's layout space while it is hidden.
        originalFare.setVisibility(View.INVISIBLE);

        totalFare = findViewById(R.id.tvReceiptTotalFare);

        // Most receipt rows live inside this included layout, so they are looked up from it rather
        // than from the activity.
        LinearLayout layoutReceipt = findViewById(R.id.includeReceiptReceipt);
        callOption = layoutReceipt
                .findViewById(R.id.tvReceiptCallOption);
        taxiFare = layoutReceipt
                .findViewById(R.id.tvReceiptTaxiFare);
        extraFare = layoutReceipt
                .findViewById(R.id.tvReceiptExtraFare);
        serviceFare = layoutReceipt
                .findViewById(R.id.tvReceiptServiceFare);
        serviceFare.setPaintFlags(serviceFare.getPaintFlags()
                | Paint.STRIKE_THRU_TEXT_FLAG);

        // Hidden until showReceipt finds a discounted service fee.
        serviceFare.setVisibility(View.INVISIBLE);
        serviceDiscountFare = layoutReceipt
                .findViewById(R.id.tvReceiptServiceDiscountFare);
        sharingDiscountFare = layoutReceipt
                .findViewById(R.id.tvReceiptSharingDiscountFare);
        pointUsedFare = layoutReceipt
                .findViewById(R.id.tvReceiptPointUsedFare);
        finalFare = layoutReceipt
                .findViewById(R.id.tvReceiptFinalFare);
        paymentMethod = layoutReceipt
                .findViewById(R.id.tvReceiptPaymentMethod);
        purchaseDate = layoutReceipt
                .findViewById(R.id.tvReceiptPurchaseDate);
        startLocation = layoutReceipt
                .findViewById(R.id.tvReceiptStartLocation);
        destination = layoutReceipt
                .findViewById(R.id.tvReceiptDestination);
        boardingTime = layoutReceipt
                .findViewById(R.id.tvReceiptBoardingTime);
        taxiInfo = layoutReceipt
                .findViewById(R.id.tvReceiptTaxiInfo);

        // Cast to the application class so the current-activity tracking methods can be called.
        app = (BanBanApplication) getApplicationContext();

        // -1 means no call was chosen. In that case the most recent receipt is fetched instead.
        if (callHistoryId == -1) {

            requestRecentReceipt();
        } else {

            requestReceiptByCallId();
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        Logger.logDebugMessage("ReceiptFragment", "onPause");

        // Clears the current activity only if it is still this one, so another activity registered
        // in the meantime is left alone.
        if (equals(app.getCurrentActivity())) {
            app.setCurrentActivity(null);
        }

        // Restores the primary status bar colour when leaving this screen, after onCreate set it
        // to black.
        UiComponents.setStatusBarColor(this, R.color.colorPrimary);

    }

    @Override
    protected void onResume() {

        super.onResume();
        Logger.logDebugMessage("ReceiptFragment", "onResume");

        // Cancels notification id 1 each time the screen comes to the foreground.
        fareFormatter.cancelNotification(this, 1);
        // Paired with the clearing in onPause, so the application points at this screen only while
        // it is resumed.
        app.setCurrentActivity(this);
    }
}
