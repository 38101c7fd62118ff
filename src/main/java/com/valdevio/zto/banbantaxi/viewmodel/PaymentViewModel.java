/*
 * Holds the ride-booking choices (selected ride option, start and destination places, payment
 * method and point discount) and derives screen labels and readiness checks from them together
 * with the shared PointInfoRepository, CreditCardViewModel and HomeCallOptionViewModel singletons.
 * setSelectedProduct also sets serviceType, which setPaymentMethod reads, so a product should be
 * chosen before the payment method. The two label methods first clear discountApplied or
 * purchaseSelected and set it again only on their success branches, so isDiscountApplied and
 * isPurchaseSelected reflect the most recent label call. Null serviceType and paymentMethod are
 * hidden behind fallbacks in their getters.
 */
package com.valdevio.zto.banbantaxi.viewmodel;

import android.app.Activity;
import android.location.Location;
import android.text.Html;

import androidx.lifecycle.ViewModel;

import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.model.Place;
import com.valdevio.zto.banbantaxi.model.RideOption;
import com.valdevio.zto.banbantaxi.model2.PaymentMethod;
import com.valdevio.zto.banbantaxi.model2.ServiceType;

import java.util.ArrayList;

public class PaymentViewModel extends ViewModel {
    private RideOption selectedProduct;
    private Location location;
    private Place currentPlace;
    private Place destination;
    private Place startingPoint;
    private PaymentMethod paymentMethod;
    private ServiceType serviceType;
    private long discountAmount;
    private String purchaseLabel;
    private boolean pointsApplied;
    private boolean discountApplied = false;
    private boolean purchaseSelected = false;

    /**
     * Chooses the point-discount label by comparing available points with the bounds: no point
     * info gives the error text, fewer than minimumPoint gives the unavailable text, and otherwise
     * the available text shows the usable amount capped at maxPoint. Example with minimumPoint 100
     * and maxPoint 500: 50 points gives unavailable, 300 shows "300", 800 shows "500", and only
     * the last two set discountApplied.
     */
    public CharSequence getDiscountPointLabel(Activity activity, long maxPoint, long minimumPoint) {
        // Cleared first so a true from an earlier call never survives a call that ends in the
        // error or unavailable branch.
        discountApplied = false;

        if (PointInfoRepository.getInstance().getPointInfo() == null) {
            return String.format(activity.getResources().getString(R.string.home_label_discount_point_err));
        }

        if (PointInfoRepository.getInstance().getPointInfo().getPointAvailable() < minimumPoint) {
            return String.format(activity.getResources().getString(R.string.home_label_discount_point_unavailable));
        }

        if (PointInfoRepository.getInstance().getPointInfo().getPointAvailable() >= minimumPoint
                && PointInfoRepository.getInstance().getPointInfo().getPointAvailable() < maxPoint) {
            discountApplied = true;
            return Html.fromHtml(String.format(activity.getResources().getString(R.string.home_label_discount_point_available),
                    PointInfoRepository.getInstance().getPointInfo().getPointAvailable() + ""));
        }

        if (PointInfoRepository.getInstance().getPointInfo().getPointAvailable() >= maxPoint) {
            discountApplied = true;
            return Html.fromHtml(String.format(activity.getResources().getString(R.string.home_label_discount_point_available),
                    maxPoint + ""));
        }

        return String.format(activity.getResources().getString(R.string.home_label_discount_point_unavailable));
    }

    public void setServiceType(ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public void setDiscountAmount(long discountPoint) {
        this.discountAmount = discountPoint;
    }

    public void setPurchaseLabel(String purchaseLabel) {
        this.purchaseLabel = purchaseLabel;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setCurrentPlace(Place currentPlace) {
        this.currentPlace = currentPlace;
    }

    public void setDestination(Place destination) {
        this.destination = destination;
    }

    /**
     * The product must be non-null; its call option becomes serviceType, which later decides
     * setPaymentMethod and the cash label.
     */
    public void setSelectedProduct(RideOption product) {
        this.selectedProduct = product;
        this.serviceType = product.getCallOption();
    }

    /**
     * Only BASIC_NORMAL honours the requested method, and then only when at least one card is
     * stored; with no cards it falls back to DIRECT. Any other service type forces CREDIT_CARD,
     * including a null field, because the field is read directly rather than through
     * getServiceType.
     */
    public void setPaymentMethod(Activity activity, PaymentMethod paymentMethod) {
        if (serviceType != ServiceType.BASIC_NORMAL) {
            this.paymentMethod = PaymentMethod.CREDIT_CARD;
            return;
        }
        if (!CreditCardViewModel.getInstance(activity).getCards().isEmpty()) {
            this.paymentMethod = paymentMethod;
        } else {
            this.paymentMethod = PaymentMethod.DIRECT;
        }
    }

    public void setPointsApplied(boolean pointsApplied) {
        this.pointsApplied = pointsApplied;
    }

    public void setStartingPoint(Place startingPoint) {
        this.startingPoint = startingPoint;
    }

    public ServiceType getServiceType() {
        if (serviceType == null) {
            return ServiceType.ECONOMY_LONG_SHARE;
        }

        return serviceType;
    }

    public ArrayList<RideOption> getProductList() {
        return HomeCallOptionViewModel.getInstance().getOptions();
    }

    public long getDiscountAmount() {
        return discountAmount;
    }

    public String getPurchaseLabel() {
        return purchaseLabel;
    }

    public Location getLocation() {
        return location;
    }

    public Place getCurrentPlace() {
        return currentPlace;
    }

    public Place getDestination() {
        return destination;
    }

    public int getProductCount() {
        return HomeCallOptionViewModel.getInstance().getOptions().size();
    }

    public RideOption getSelectedProduct() {
        return selectedProduct;
    }

    public PaymentMethod getPaymentMethod() {
        if (paymentMethod == null) {
            return PaymentMethod.CREDIT_CARD;
        }
        return paymentMethod;
    }

    public Place getStartingPoint() {
        return startingPoint;
    }

    public String getSelectedProductName() {
        return selectedProduct.getEstimatedFee();
    }

    public int getSelectedProductValue() {
        return selectedProduct.getTotalTime();
    }

    public boolean isSelectedProductAvailable() {
        if (selectedProduct == null) {
            return false;
        }

        if (selectedProduct.isActive()) {
            return true;
        }

        return false;
    }

    public boolean isPurchaseSelected() {
        return purchaseSelected;
    }

    public boolean isDiscountApplied() {
        return discountApplied;
    }

    /**
     * Ready only when both ends of the trip are set and the selected product exists and is active.
     */
    public boolean isPaymentReady() {
        if (startingPoint == null || destination == null) {
            return false;
        }

        return isSelectedProductAvailable();
    }

    /**
     * Points need a non-DIRECT method, at least one stored card and loaded point info with at
     * least minimumUsage available; each missing piece returns false.
     */
    public boolean canUsePoints(Activity activity, long minimumUsage) {
        if (getPaymentMethod() == PaymentMethod.DIRECT) {
            return false;
        }

        if (CreditCardViewModel.getInstance(activity).getCards().isEmpty()) {
            return false;
        }

        if (PointInfoRepository.getInstance().getPointInfo() != null) {
            if (PointInfoRepository.getInstance().getPointInfo().getPointAvailable() >= minimumUsage) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public boolean isPointsApplied() {
        return pointsApplied;
    }

    /**
     * Picks the payment button text: cash for BASIC_NORMAL with DIRECT, a no-card prompt when none
     * are stored, the selected card's display name followed by its formatted number, or a select
     * prompt; only the card branch sets purchaseSelected.
     */
    public String getPurchaseMethodLabel(Activity activity) {
        purchaseSelected = false;

        if (getServiceType() == ServiceType.BASIC_NORMAL && getPaymentMethod() == PaymentMethod.DIRECT) {
            return activity.getResources().getString(R.string.home_label_purchase_method_cash);
        }

        if (CreditCardViewModel.getInstance(activity).getCards().isEmpty()) {
            return activity.getResources().getString(R.string.home_btn_label_select_purchase_no_card);
        }

        if (CreditCardViewModel.getInstance(activity).getSelectedCard() != null) {
            purchaseSelected = true;
            setDiscountAmount(CreditCardViewModel.getInstance(activity).getSelectedCard().getId());
            return CreditCardViewModel.getInstance(activity).getSelectedCard().getDisplayName() +
                    CreditCardViewModel.getInstance(activity).getSelectedCard().getFormattedNumber();
        } else {
            return activity.getResources().getString(R.string.home_btn_label_select_purchase);
        }
    }

    /**
     * Clears the trip and point choices but keeps selectedProduct, serviceType, location,
     * currentPlace and purchaseLabel; paymentMethod returns to CREDIT_CARD explicitly.
     */
    public void reset() {
        this.startingPoint = null;
        this.destination = null;
        this.discountAmount = 0;
        this.pointsApplied = false;
        this.paymentMethod = PaymentMethod.CREDIT_CARD;
    }
}
