/*
 * Renders one ride record as a receipt: purchase date, original and final fare, each fee and
 * discount, payment method, route, times and taxi details. The record arrives as a Parcelable
 * under "usageHistoryObject". All the work happens once in onCreate. The final amount is computed
 * once and used for both the header total and the receipt's final fare line. If formatting the
 * date or the route, time and taxi fields fails, the error is logged and those views keep their
 * earlier text instead of the screen closing.
 */
package com.valdevio.zto.banbantaxi.view;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appsflyer.AppsFlyerLib;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.model.Reservation;
import com.valdevio.zto.banbantaxi.model2.PaymentMethod;
import com.valdevio.zto.banbantaxi.model2.ServiceType;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.util.Logger;
import com.valdevio.zto.banbantaxi.util.UiComponents;

import java.text.SimpleDateFormat;

public class UsageHistoryDetailActivity extends AppCompatActivity
{
    // 상세 내역보기를 누른 이용내역 (파라미터로 받아옴)
    private Reservation usageHistory;

    // 애널리틱스 연동 클래스 변수
    private AppUtil analytics = new AppUtil();
    // UI 처리 함수 모음 클래스 변수
    private UiComponents uiHelper = new UiComponents();
    // 날짜 포맷 유틸 (yyyy.MM.dd HH:mm)
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");
    // 시간 포맷 유틸
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_usage_history_detail);

        // Setup custom action bar and show it.
        uiHelper.setCustomActionBarRes(this, getLayoutInflater(), getSupportActionBar(), R.string.usage_history_detail_title, false);
        // The screen needs this extra. Only the date and the route section are wrapped in try
        // blocks; the fare code below reads the record directly.
        usageHistory = getIntent().getParcelableExtra("usageHistoryObject");

        // 구매날짜 레이블 - 밑줄 추가
        String purchaseDate = "";
        // If formatting fails, purchaseDate stays empty, and that empty text is shown both under
        // the title and in the receipt.
        try
        {
            purchaseDate = dateFormat.format(usageHistory.getRegDate());
        }
        catch (Exception e)
        {
            Logger.logException("UsageHistoryDetailActivity", "onCreate", e);
        }

        TextView tvDate = findViewById(R.id.tvUsageHistoryDetailDate);
        tvDate.setPaintFlags(tvDate.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvDate.setText(purchaseDate);

        // 원 요금 레이블 - 취소선 추가 & 포인트사용금액, 쉐어링할인, 서비스요금할인 합이 0 이라면 visibility = invisible
        TextView tvOrgFare = findViewById(R.id.tvUsageHistoryDetailOriginalFare);
        tvOrgFare.setPaintFlags(tvOrgFare.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // INVISIBLE rather than GONE keeps the label's space in the layout when there is no
        // discount.
        tvOrgFare.setVisibility(View.INVISIBLE);

        // The struck-through original fare appears only when some discount applies. For example, a
        // taxi fee of 10000, extra fee of 1000 and service fee of 500 with 2000 in points used
        // shows 11,500 crossed out.
        if(usageHistory.getPointUsed() + usageHistory.getShareDiscount() + usageHistory.getServiceFeeDiscount() > 0)
        {
            tvOrgFare.setVisibility(View.VISIBLE);
            tvOrgFare.setText(analytics.formatWithCommas(usageHistory.getTotalTaxiFee() + usageHistory.getExtraFee() + usageHistory.getServiceFee()));
        }

        // 총 결재금액 레이블 표시 (기본액 + 추가요금 + 서비스요금 - 포인트사용금액 - 쉐어링할인금액 - 서비스요금할인)
        TextView tvTotalFare = findViewById(R.id.tvUsageHistoryDetailTotalFare);
        // Continuing that example, 11500 − 2000 − 0 − 0 gives 9500. When discounts exceed the
        // fees, for example 3000 in fees against 5000 in discounts, the clamp below shows 0
        // instead of a negative amount.
        long total = usageHistory.getTotalTaxiFee() + usageHistory.getExtraFee() + usageHistory.getServiceFee() - usageHistory.getPointUsed() - usageHistory.getShareDiscount() - usageHistory.getServiceFeeDiscount();
        if(total < 0)
            total = 0;
        tvTotalFare.setText(analytics.formatWithCommas(total));

        LinearLayout includeLinearLayout = findViewById(R.id.includeUsageHistoryDetailReceipt);

        // 콜옵션 레이블 표시
        TextView tvCallOption = findViewById(R.id.tvReceiptCallOption);
        tvCallOption.setText(usageHistory.getCallOptionLabel());
        // 기본요금 텍스트뷰
        TextView tvTaxiFare = includeLinearLayout.findViewById(R.id.tvReceiptTaxiFare);
        tvTaxiFare.setText(String.format("%s%s", analytics.formatWithCommas(usageHistory.getTotalTaxiFee()), getString(R.string.usage_history_detail_label_currency_unit)));
        // 추가요금 텍스트뷰
        TextView tvExtraFare = includeLinearLayout.findViewById(R.id.tvReceiptExtraFare);
        // 요금 Format : 원 단위 쉼표 넣기 + "원" 추가
        tvExtraFare.setText(String.format("%s%s", analytics.formatWithCommas(usageHistory.getExtraFee()), getString(R.string.usage_history_detail_label_currency_unit)));
        // 서비스요금 할인 텍스트뷰
        TextView sTvServiceOrgFare = includeLinearLayout.findViewById(R.id.tvReceiptServiceFare);
        sTvServiceOrgFare.setPaintFlags(sTvServiceOrgFare.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        sTvServiceOrgFare.setVisibility(View.INVISIBLE);
        // 서비스요금 텍스트뷰
        TextView tvServiceFare = includeLinearLayout.findViewById(R.id.tvReceiptServiceDiscountFare);
        // Formatted once here and used either as the struck-through original amount or as the
        // plain service fee.
        String serviceFeeString = analytics.formatWithCommas(usageHistory.getServiceFee());

        // With a discount, the original service fee is shown crossed out without the currency
        // unit, and the discounted fee is shown with the unit. Without one, the crossed-out view
        // stays invisible.
        if(usageHistory.getHasDiscountServiceFee())
        {
            // 서비스요금 할인 금액 표시
            sTvServiceOrgFare.setText(serviceFeeString);
            sTvServiceOrgFare.setVisibility(View.VISIBLE);

            tvServiceFare.setText(String.format("%s%s", analytics.formatWithCommas(usageHistory.getDiscountedServiceFee()), getString(R.string.usage_history_detail_label_currency_unit)));
        }
        else
        {
            // 서비스요금 텍스트뷰 (할인요금 없을때)
            tvServiceFare.setText(String.format("%s%s", serviceFeeString, getString(R.string.usage_history_detail_label_currency_unit)));
        }

        // 쉐어링할인 텍스트뷰
        TextView tvSharingDiscount = includeLinearLayout.findViewById(R.id.tvReceiptSharingDiscountFare);
        String discountString = "-";
        // A sharing discount is listed only for call options other than BASIC_NORMAL and only when
        // it is above zero. Otherwise the line shows a lone "-".
        if(usageHistory.getCallOption() != ServiceType.BASIC_NORMAL && usageHistory.getShareDiscount() > 0)
            // 일반요금 이외 + 쉐어링 할인금액이 0 초과일 경우만 표시
            discountString = "-" + analytics.formatWithCommas(usageHistory.getShareDiscount()) + getString(R.string.usage_history_detail_label_currency_unit);
        tvSharingDiscount.setText(discountString);
        // 포인트사용 텍스트뷰
        TextView tvPointUsed = includeLinearLayout.findViewById(R.id.tvReceiptPointUsedFare);
        discountString = "-";
        if(usageHistory.getPointUsed() > 0)
            // 포인트 사용금액이 0 초과일 경우만 표시
            discountString = "-" + analytics.formatWithCommas(usageHistory.getPointUsed()) + getString(R.string.usage_history_detail_label_currency_unit);
        tvPointUsed.setText(discountString);
        ((TextView) includeLinearLayout.findViewById(R.id.tvReceiptFinalFare)).setText(String.format("%s%s", analytics.formatWithCommas(total), getString(R.string.usage_history_detail_label_currency_unit)));
        TextView tvPaymentMethod = includeLinearLayout.findViewById(R.id.tvReceiptPaymentMethod);

        // DIRECT payments show a fixed label, and every other payment method shows the stored card
        // name.
        if(usageHistory.getPayMethod() == PaymentMethod.DIRECT)
            // 결재수단이 "현장결재" 일 경우
            tvPaymentMethod.setText(R.string.usage_history_detail_label_direct);

            // 커스터머 카드일 경우
        else
            // 카드 정보 표시
            tvPaymentMethod.setText(usageHistory.getCardName());

        // 구매일시 설정
        ((TextView) includeLinearLayout.findViewById(R.id.tvReceiptPurchaseDate)).setText(purchaseDate);
        // 출발지 레이블
        TextView tvStartLocation = includeLinearLayout.findViewById(R.id.tvReceiptStartLocation);
        // 도착지 레이블
        TextView tvEndLocation = includeLinearLayout.findViewById(R.id.tvReceiptDestination);
        // 승차/하차시각 레이블
        TextView tvBoardingTime = includeLinearLayout.findViewById(R.id.tvReceiptBoardingTime);
        // 택시정보 레이블
        TextView tvTaxiInfo = includeLinearLayout.findViewById(R.id.tvReceiptTaxiInfo);
        try
        {
            // Only the text before the first underscore is shown; a name with no underscore is
            // shown whole.
            tvStartLocation.setText(usageHistory.getStartLocationName().split("_")[0]);
            tvEndLocation.setText(usageHistory.getEndLocationName().split("_")[0]);
            // Boarding and alighting times are shown as HH:mm only, with no date.
            tvBoardingTime.setText(String.format("%s ~ %s", timeFormat.format(usageHistory.getStartTimestamp()), timeFormat.format(usageHistory.getEndTimestamp())));
            tvTaxiInfo.setText(String.format("%s / %s / %s", usageHistory.getCarNum(), usageHistory.getDriverName(), usageHistory.getCarModelName()));
        }
        catch (Exception e)
        {
            Logger.logException("UsageHistoryDetailActivity", "onCreate", e);
        }

        analytics.logEvent(this, "RIDE_HISTORY_DETAIL");
        AppsFlyerLib.getInstance().trackEvent(this, "RIDE_HISTORY_DETAIL", null);
    }

    /**
     * onPause and onResume add nothing beyond the base class behaviour.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
}
