/*
 * Holds one reservation record built either from a JSON object or from an Android Parcel, and
 * exposes its ids, fees, times, places, driver and car details through getters. The JSON
 * constructor requires most keys and gives the optional ones defaults. writeToParcel and
 * readFromParcel move every field in one fixed order, so an instance can be passed between Android
 * components. The driver, car and card name getters return a fixed placeholder string in place of
 * null, and that placeholder is what gets parcelled. The call option's display label and the
 * service fee after discount are computed each time they are asked for.
 */
package com.valdevio.zto.banbantaxi.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdevio.zto.banbantaxi.model2.AssessmentStatus;
import com.valdevio.zto.banbantaxi.model2.PaymentMethod;
import com.valdevio.zto.banbantaxi.model2.ServiceType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * No setters exist, and readFromParcel is private and called only from a constructor, so every
 * field is fixed once construction ends.
 */
public final class Reservation implements Parcelable {

    private long reservationId;
    private long passengerId;
    private long mateId;
    private long billingHistoryId;
    private long callHistoryId;
    private long pointPassengerId;

    private long matchingHistoryId;
    private long serviceFee;
    private long taxiFee;
    private long pointUsed;
    private long shareDiscount;

    private String startLocationName;
    private long totalTaxiFee;
    private long extraFee;
    private boolean deleted;
    private String driverName;
    private String carNum;
    private String carModelName;
    private long startTimestamp;
    private long endTimestamp;
    private String endLocationName;
    private String cardName;
    private long regDate;
    private ServiceType callOption;
    private PaymentMethod payMethod;
    /**
     * Holds -1 when the JSON carried no usable driverScore; a parcelled copy keeps whatever value
     * was written.
     */
    private int driverScore;
    private long serviceFeeDiscount;

    private boolean hasDiscountServiceFee;
    private int remainingDays;
    private AssessmentStatus driverAssessmentStatus;

    public Reservation(JSONObject jsonObject) throws JSONException {

        // The enum fields get a known value before parsing starts, and the code below assigns each
        // of them again.
        driverAssessmentStatus = AssessmentStatus.NONE;
        callOption = ServiceType.NONE;
        payMethod = PaymentMethod.CREDIT_CARD;

        // Required keys: getLong, getString and getBoolean throw JSONException when a key is
        // absent or cannot be converted, so one missing key aborts construction.
        reservationId = jsonObject.getLong("id");
        passengerId = jsonObject.getLong("passengerId");
        mateId = jsonObject.getLong("mateId");
        billingHistoryId = jsonObject.getLong("billingHistoryId");
        callHistoryId = jsonObject.getLong("callHistoryId");
        pointPassengerId = jsonObject.getLong("pointPassengerId");

        matchingHistoryId = jsonObject.getLong("matchingHistoryId");
        startLocationName = jsonObject.getString("startLocationName");
        serviceFee = jsonObject.getLong("serviceFee");
        taxiFee = jsonObject.getLong("taxiFee");
        // Optional strings stay null when the key is absent or JSON null, and the matching getters
        // then return the placeholder text.
        cardName = jsonObject.has("cardName") && !jsonObject.isNull("cardName")
            ? jsonObject.getString("cardName") : null;
        driverName = jsonObject.has("driverName") && !jsonObject.isNull("driverName")
                ? jsonObject.getString("driverName") : null;
        carNum = jsonObject.has("carNum") && !jsonObject.isNull("carNum")
                ? jsonObject.getString("carNum") : null;
        carModelName = jsonObject.has("carModelName") && !jsonObject.isNull("carModelName")
            ? jsonObject.getString("carModelName") : null;
        startTimestamp = jsonObject.getLong("startTimestamp");
        endTimestamp = jsonObject.getLong("endTimestamp");
        endLocationName = jsonObject.getString("endLocationName");

        deleted = jsonObject.getBoolean("deleted");
        pointUsed = jsonObject.getLong("pointUsed");
        shareDiscount = jsonObject.getLong("shareDiscount");
        totalTaxiFee = jsonObject.getLong("totalTaxiFee");
        extraFee = jsonObject.getLong("extraFee");
        regDate = jsonObject.getLong("regDate");
        // A missing or null payMethod gives CREDIT_CARD, while a present name must match a
        // PaymentMethod constant exactly, since valueOf is case-sensitive.
        payMethod = jsonObject.has("payMethod") && !jsonObject.isNull("payMethod")
                ? PaymentMethod.valueOf(jsonObject.getString("payMethod"))
                : PaymentMethod.CREDIT_CARD;
        // An absent or JSON-null callOption also ends as NONE.
        if (jsonObject.has("callOption") && !jsonObject.isNull("callOption")) {
            try {
                callOption = ServiceType.valueOf(jsonObject.getString("callOption"));
            } catch (IllegalArgumentException e) {
                // unknown option names fall back to NONE
                callOption = ServiceType.NONE;
            }
        } else {
            callOption = ServiceType.NONE;
        }

        // driverScore becomes -1 when absent or null, whereas the numeric optionals below default
        // to 0 and the flag defaults to false.
        driverScore = jsonObject.has("driverScore") && !jsonObject.isNull("driverScore")
                ? jsonObject.getInt("driverScore")
                : -1;
        serviceFeeDiscount = jsonObject.has("serviceFeeDiscount") && !jsonObject.isNull("serviceFeeDiscount")
                ? jsonObject.getLong("serviceFeeDiscount")
                : 0;
        hasDiscountServiceFee = jsonObject.has("hasDiscountServiceFee") && !jsonObject.isNull("hasDiscountServiceFee")
                ? jsonObject.getBoolean("hasDiscountServiceFee")
                : false;
        remainingDays = jsonObject.has("remainingDays") && !jsonObject.isNull("remainingDays")
                ? jsonObject.getInt("remainingDays")
                : 0;
        // An absent or null status gives NONE.
        driverAssessmentStatus = jsonObject.has("driverAssessmentStatus") && !jsonObject.isNull("driverAssessmentStatus")
                ? AssessmentStatus.valueOf(jsonObject.getString("driverAssessmentStatus"))
                : AssessmentStatus.NONE;
    }

    public long getReservationId() {
        return reservationId;
    }

    public long getPassengerId() {
        return passengerId;
    }

    public long getCallHistoryId() {
        return callHistoryId;
    }

    public long getMatchingHistoryId() {
        return matchingHistoryId;
    }

    public long getServiceFee() {
        return serviceFee;
    }

    public long getShareDiscount() {
        return shareDiscount;
    }

    public long getPointUsed() {
        return pointUsed;
    }

    public String getStartLocationName() {
        return startLocationName;
    }

    public long getTotalTaxiFee() {
        return totalTaxiFee;
    }

    /**
     * Returns the placeholder text when no driver name was received. writeToParcel calls this
     * getter, so a parcelled copy holds the placeholder rather than null.
     */
    public String getDriverName() {
        return (driverName == null) ? "조회중" : driverName;
    }

    public String getCarModelName() {
        return (carModelName == null) ? "조회중" : carModelName;
    }

    public String getCarNum() {
        return (carNum == null) ? "조회중" : carNum;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {

        out.writeLong(reservationId);
        out.writeLong(passengerId);
        out.writeLong(mateId);
        out.writeLong(billingHistoryId);
        out.writeLong(callHistoryId);
        out.writeLong(pointPassengerId);

        out.writeLong(matchingHistoryId);
        out.writeLong(serviceFee);
        out.writeLong(taxiFee);
        out.writeLong(pointUsed);
        out.writeLong(shareDiscount);
        out.writeLong(totalTaxiFee);
        out.writeLong(extraFee);
        // Booleans travel as one byte, 1 for true and 0 for false, and readFromParcel treats any
        // nonzero byte as true.
        out.writeByte((byte) (deleted ? 1 : 0));

        out.writeString(startLocationName);
        // These getters put the placeholder in for null, so these four strings are never null in
        // the parcel. The two location names are written as they are.
        out.writeString(getDriverName());
        out.writeString(getCarNum());
        out.writeString(getCarModelName());
        out.writeLong(startTimestamp);
        out.writeLong(endTimestamp);
        out.writeString(endLocationName);
        out.writeString(getCardName());
        out.writeLong(regDate);
        // Enums are written as Serializable objects and cast back to their own types on read.
        out.writeSerializable(callOption);
        out.writeSerializable(payMethod);
        out.writeInt(driverScore);
        out.writeInt(remainingDays);
        out.writeSerializable(driverAssessmentStatus);
        out.writeLong(serviceFeeDiscount);
        out.writeByte((byte) (hasDiscountServiceFee ? 1 : 0));
    }

    /**
     * CREATOR calls this constructor. The defaults are set first, and then readFromParcel
     * overwrites every field.
     */
    public Reservation(Parcel in) {
        driverAssessmentStatus = AssessmentStatus.NONE;
        callOption = ServiceType.NONE;
        payMethod = PaymentMethod.CREDIT_CARD;
        readFromParcel(in);
    }

    /**
     * Android finds this static CREATOR field by name to rebuild Reservation objects and arrays
     * from a parcel.
     */
    public static final Creator<Reservation> CREATOR = new Creator<Reservation>() {

        @Override
        public Reservation createFromParcel(Parcel in) {
            return new Reservation(in);
        }

        @Override
        public Reservation[] newArray(int size) {
            return new Reservation[size];
        }
    };

    /**
     * Reads in the same order writeToParcel writes, so a mismatch would shift every later value
     * into the wrong field.
     */
    private void readFromParcel(Parcel in) {

        reservationId = in.readLong();
        passengerId = in.readLong();
        mateId = in.readLong();
        billingHistoryId = in.readLong();
        callHistoryId = in.readLong();
        pointPassengerId = in.readLong();

        matchingHistoryId = in.readLong();
        serviceFee = in.readLong();
        taxiFee = in.readLong();
        pointUsed = in.readLong();
        shareDiscount = in.readLong();
        totalTaxiFee = in.readLong();
        extraFee = in.readLong();
        deleted = (in.readByte() != 0);

        startLocationName = in.readString();
        driverName = in.readString();
        carNum = in.readString();
        carModelName = in.readString();
        startTimestamp = in.readLong();
        endTimestamp =  in.readLong();
        endLocationName = in.readString();
        cardName = in.readString();
        regDate = in.readLong();
        callOption = (ServiceType) in.readSerializable();
        payMethod = (PaymentMethod) in.readSerializable();
        driverScore = in.readInt();
        remainingDays = in.readInt();
        driverAssessmentStatus = (AssessmentStatus) in.readSerializable();
        serviceFeeDiscount = in.readLong();
        hasDiscountServiceFee = in.readByte() != 0;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }

    public long getExtraFee() {
        return extraFee;
    }

    public String getEndLocationName() {
        return endLocationName;
    }

    public String getCardName() {
        // Uses the same placeholder rule as the driver and car getters.
        return (cardName == null) ? "조회중" : cardName;
    }

    public PaymentMethod getPayMethod() {

        return payMethod;
    }

    public long getRegDate() { return regDate; }

    public ServiceType getCallOption() {
        return callOption;
    }

    /**
     * Maps six ServiceType constants to fixed display labels, and NONE or any other constant gives
     * an empty string. The null check comes first because switching on a null enum throws
     * NullPointerException.
     */
    public String getCallOptionLabel() {
        if (callOption == null) {
            return "";
        }
        switch (callOption) {
            case BASIC_NORMAL:
                return "일반호출";
            case EXPRESS_SHARE:
                return "단거리반반";
            case ECONOMY_LONG_SHARE:
                return "장거리반반";
            case ECONOMY_CAMPUS_SHARE:
                return "캠퍼스반반";
            case EE_SHARE:
                return "반반호출";
            case FRANCHISEE:
                return "그린";
            default:
                return "";
        }
    }

    public int getDriverScore() {
        return driverScore;
    }

    public long getServiceFeeDiscount() {
        return serviceFeeDiscount;
    }

    /**
     * Read from JSON separately from serviceFeeDiscount and false when absent, so the two values
     * are not checked against each other.
     */
    public boolean getHasDiscountServiceFee() {
        return hasDiscountServiceFee;
    }

    public int getRemainingDays() {
        return remainingDays;
    }

    /**
     * Subtracts the discount from serviceFee whatever hasDiscountServiceFee holds. For example,
     * serviceFee 3000 with serviceFeeDiscount 1000 gives 2000, and with no discount key in the
     * JSON the result equals serviceFee.
     */
    public long getDiscountedServiceFee() {
        return serviceFee - serviceFeeDiscount;
    }

    public AssessmentStatus getDriverAssessmentStatus() {
        return driverAssessmentStatus;
    }
}
