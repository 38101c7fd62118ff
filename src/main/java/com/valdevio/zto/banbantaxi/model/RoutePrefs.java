/*
 * Keeps the state of one taxi ride in a private SharedPreferences file named by the root key: the
 * two endpoints, driver and taxi details, mate, seat, payment and ordering numbers. Each setter
 * writes through one shared editor and applies at once. Each getter reads the same key back and
 * substitutes a fixed default when the key is absent. Enums are stored by name() and rebuilt with
 * valueOf, and coordinates are stored as the raw bits of the double inside a long. clear() removes
 * every key in the file synchronously, after which all getters return their defaults.
 */
package com.valdevio.zto.banbantaxi.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.valdevio.zto.banbantaxi.model2.PaymentMethod;
import com.valdevio.zto.banbantaxi.model2.RideStatus;
import com.valdevio.zto.banbantaxi.model2.SeatPosition;
import com.valdevio.zto.banbantaxi.model2.ServiceType;

import java.text.SimpleDateFormat;
import java.util.Date;

/* Shared Preference Wrapper Class */
public final class RoutePrefs {

    // Constants
    private static final String PREF_KEY_ROOT = "com.valdevio.zto.banbantaxi.pref.route.root";
    /**
     * Each constant names one stored value, and a setter and its getter must use the same
     * constant. Changing a key string leaves values saved under the old string unread.
     */
    private static final String PREF_KEY_DESTINATION_ID = "com.valdevio.zto.banbantaxi.pref.route.destination.id";
    private static final String PREF_KEY_DESTINATION_POI = "com.valdevio.zto.banbantaxi.pref.route.destination.poi";
    private static final String PREF_KEY_DESTINATION_NICKNAME = "com.valdevio.zto.banbantaxi.pref.route.destination.nickname";
    private static final String PREF_KEY_DESTINATION_ADDRESS = "com.valdevio.zto.banbantaxi.pref.route.destination.address";
    private static final String PREF_KEY_DESTINATION_CHECKED = "com.valdevio.zto.banbantaxi.pref.route.destination.checked";
    private static final String PREF_KEY_DESTINATION_LATITUDE = "com.valdevio.zto.banbantaxi.pref.route.destination.latitude";
    private static final String PREF_KEY_DESTINATION_LONGITUDE = "com.valdevio.zto.banbantaxi.pref.route.destination.longitude";
    private static final String PREF_KEY_STARTING_POINT_ID = "com.valdevio.zto.banbantaxi.pref.route.startingPoint.id";
    private static final String PREF_KEY_STARTING_POINT_POI = "com.valdevio.zto.banbantaxi.pref.route.startingPoint.poi";
    private static final String PREF_KEY_STARTING_POINT_NICKNAME = "com.valdevio.zto.banbantaxi.pref.route.startingPoint.nickname";
    private static final String PREF_KEY_STARTING_POINT_ADDRESS = "com.valdevio.zto.banbantaxi.pref.route.startingPoint.address";
    private static final String PREF_KEY_STARTING_POINT_CHECKED = "com.valdevio.zto.banbantaxi.pref.route.startingPoint.checked";
    private static final String PREF_KEY_STARTING_POINT_LATITUDE = "com.valdevio.zto.banbantaxi.pref.route.startingPoint.latitude";
    private static final String PREF_KEY_STARTING_POINT_LONGITUDE = "com.valdevio.zto.banbantaxi.pref.route.startingPoint.longitude";
    private static final String PREF_KEY_DISTANCE = "com.valdevio.zto.banbantaxi.pref.route.distance";
    private static final String PREF_KEY_PREDICT_TIME = "com.valdevio.zto.banbantaxi.pref.route.predictTime";
    private static final String PREF_KEY_CALL_HISTORY_ID = "com.valdevio.zto.banbantaxi.pref.route.callHistoryId";
    private static final String PREF_KEY_MATCHING_HISTORY_ID = "com.valdevio.zto.banbantaxi.pref.route.matchingHistoryId";
    private static final String PREF_KEY_CALL_OPTION = "com.valdevio.zto.banbantaxi.pref.route.callOption";
    private static final String PREF_KEY_PAYMENT_METHOD = "com.valdevio.zto.banbantaxi.pref.route.paymentMethod";
    private static final String PREF_KEY_RIDE_FIRST_BOARDED_WAITING = "com.valdevio.zto.banbantaxi.pref.route.rideFirstBoardedWaiting";
    private static final String PREF_KEY_SEAT = "com.valdevio.zto.banbantaxi.pref.route.seat";
    private static final String PREF_KEY_MATE_ID = "com.valdevio.zto.banbantaxi.pref.route.mate.id";
    private static final String PREF_KEY_MATE_STARTING_POINT_LATITUDE = "com.valdevio.zto.banbantaxi.pref.route.mate.startingPoint.latitude";
    private static final String PREF_KEY_MATE_STARTING_POINT_LONGITUDE = "com.valdevio.zto.banbantaxi.pref.route.mate.startingPoint.longitude";
    private static final String PREF_KEY_CREDIT_CARD_NUMBER = "com.valdevio.zto.banbantaxi.pref.route.creditCardNumber";
    private static final String PREF_KEY_RIDE_ORDER = "com.valdevio.zto.banbantaxi.pref.route.rideOrder";
    private static final String PREF_KEY_TAKE_OFF_ORDER = "com.valdevio.zto.banbantaxi.pref.route.takeOffOrder";
    private static final String PREF_KEY_BOARDING_TIME = "com.valdevio.zto.banbantaxi.pref.route.boardingTime";
    private static final String PREF_KEY_DRIVER_ID = "com.valdevio.zto.banbantaxi.pref.route.driverId";
    private static final String PREF_KEY_DRIVER_NAME = "com.valdevio.zto.banbantaxi.pref.route.driverName";
    private static final String PREF_KEY_DRIVER_PHONE_NUMBER = "com.valdevio.zto.banbantaxi.pref.route.driverPhoneNumber";
    private static final String PREF_KEY_TAXI_MODEL_NAME = "com.valdevio.zto.banbantaxi.pref.route.taxi.modelName";
    private static final String PREF_KEY_TAXI_NUMBER = "com.valdevio.zto.banbantaxi.pref.route.taxi.number";
    private static final String PREF_KEY_SHOW_GUIDE_POPUP = "com.valdevio.zto.banbantaxi.pref.route.boarding.showGuidePopup";
    private static final String PREF_KEY_POINT_SELECT = "com.valdevio.zto.banbantaxi.pref.route.pointSelect";

    // Private
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * The editor is created once and reused by every setter. apply() updates the in-memory
     * preferences at once and writes to disk in the background, so a getter called right after a
     * setter already sees the new value.
     */
    private final SharedPreferences.Editor editor;

    // Constructor
    public RoutePrefs(Context context) {
        this.context = context;
        // MODE_PRIVATE limits the file to this app. Every instance opened with this same name
        // reads and writes the same stored values.
        prefs = context.getSharedPreferences(PREF_KEY_ROOT, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    // Service
    /* Set */
    public void setCallHistoryId(long callHistoryId) {
        editor.putLong(PREF_KEY_CALL_HISTORY_ID, callHistoryId).apply();
    }
    public void setCallOption(ServiceType callOption) {
        // The constant is stored by its name, for example FRANCHISEE as "FRANCHISEE". A null
        // callOption throws NullPointerException here.
        editor.putString(PREF_KEY_CALL_OPTION, callOption.name()).apply();
    }
    public void setCreditCardNumber(long creditCardNumber) {
        editor.putLong(PREF_KEY_CREDIT_CARD_NUMBER, creditCardNumber).apply();
    }
    /**
     * The seven fields go under the seven destination keys in one batch that is applied together:
     * name goes to the ID key, address to POI, detail to NICKNAME and memo to ADDRESS.
     * getDestination reads them back in the same mapping.
     */
    public void setDestination(final Place locationObject) {
        editor.putString(PREF_KEY_DESTINATION_ID, locationObject.getName());
        editor.putString(PREF_KEY_DESTINATION_POI, locationObject.getAddress());
        editor.putString(PREF_KEY_DESTINATION_NICKNAME, locationObject.getDetail());
        editor.putString(PREF_KEY_DESTINATION_ADDRESS, locationObject.getMemo());
        editor.putBoolean(PREF_KEY_DESTINATION_CHECKED, locationObject.isChecked());
        // SharedPreferences has no double type, so the 64 bits of the double are kept in a long.
        // longBitsToDouble in the getter restores exactly the same value, with no rounding.
        editor.putLong(PREF_KEY_DESTINATION_LATITUDE, Double.doubleToRawLongBits(locationObject.getLatitude()));
        editor.putLong(PREF_KEY_DESTINATION_LONGITUDE, Double.doubleToRawLongBits(locationObject.getLongitude()));
        editor.apply();
    }
    public void setDistance(long distance) {
        editor.putLong(PREF_KEY_DISTANCE, distance).apply();
    }
    public void setDriverId(long driverId) {
        editor.putLong(PREF_KEY_DRIVER_ID, driverId).apply();
    }
    public void setDriverName(final String driverName) {
        editor.putString(PREF_KEY_DRIVER_NAME, driverName).apply();
    }
    public void setDriverPhoneNumber(final String driverPhoneNumber) {
        editor.putString(PREF_KEY_DRIVER_PHONE_NUMBER, driverPhoneNumber).apply();
    }
    /**
     * This only ever sets true; the flag goes back to false only through clear().
     */
    public void setShowGuidePopup() {
        editor.putBoolean(PREF_KEY_SHOW_GUIDE_POPUP, true).apply();
    }
    public void setMatchingHistoryId(long matchingHistoryId) {
        editor.putLong(PREF_KEY_MATCHING_HISTORY_ID, matchingHistoryId).apply();
    }
    public void setMateId(long mateId) {
        editor.putLong(PREF_KEY_MATE_ID, mateId).apply();
    }
    /**
     * Both mate coordinates are replaced in one apply. The Location's provider and its other
     * fields are not kept.
     */
    public void setMateStartingPoint(Location location) {
        editor.putLong(PREF_KEY_MATE_STARTING_POINT_LATITUDE, Double.doubleToRawLongBits(location.getLatitude()));
        editor.putLong(PREF_KEY_MATE_STARTING_POINT_LONGITUDE, Double.doubleToRawLongBits(location.getLongitude()));
        editor.apply();
    }
    public void setPaymentMethod(PaymentMethod paymentMethod) {
        editor.putString(PREF_KEY_PAYMENT_METHOD, paymentMethod.name()).apply();
    }
    public void setPointSelect(boolean pointSelect) {
        editor.putBoolean(PREF_KEY_POINT_SELECT, pointSelect).apply();
    }
    public void setPredictTime(long predictTime) {
        editor.putLong(PREF_KEY_PREDICT_TIME, predictTime).apply();
    }
    public void setRideOrder(int rideOrder) {
        editor.putInt(PREF_KEY_RIDE_ORDER, rideOrder).apply();
    }
    public void setRideFirstBoardedWaiting(final String rideFirstBoardedWaiting) {
        editor.putString(PREF_KEY_RIDE_FIRST_BOARDED_WAITING, rideFirstBoardedWaiting).apply();
    }
    /**
     * FRONT stores true and any other value, null included, stores false, so the stored flag can
     * only tell front from not front.
     */
    public void setSeat(SeatPosition seat) {
        if (seat == SeatPosition.FRONT) {
            editor.putBoolean(PREF_KEY_SEAT, true);
        } else {
            editor.putBoolean(PREF_KEY_SEAT, false);
        }
        editor.apply();
    }
    public void setStartingPoint(final Place locationObject) {
        editor.putString(PREF_KEY_STARTING_POINT_ID, locationObject.getName());
        editor.putString(PREF_KEY_STARTING_POINT_POI, locationObject.getAddress());
        editor.putString(PREF_KEY_STARTING_POINT_NICKNAME, locationObject.getDetail());
        editor.putString(PREF_KEY_STARTING_POINT_ADDRESS, locationObject.getMemo());
        editor.putBoolean(PREF_KEY_STARTING_POINT_CHECKED, locationObject.isChecked());
        editor.putLong(PREF_KEY_STARTING_POINT_LATITUDE, Double.doubleToRawLongBits(locationObject.getLatitude()));
        editor.putLong(PREF_KEY_STARTING_POINT_LONGITUDE, Double.doubleToRawLongBits(locationObject.getLongitude()));
        editor.apply();
    }
    public void setTakeOffOrder(int takeOffOrder) {
        editor.putInt(PREF_KEY_TAKE_OFF_ORDER, takeOffOrder).apply();
    }
    public void setTaxiModelName(final String taxiModelName) {
        editor.putString(PREF_KEY_TAXI_MODEL_NAME, taxiModelName).apply();
    }
    public void setTaxiNumber(final String taxiNumber) {
        editor.putString(PREF_KEY_TAXI_NUMBER, taxiNumber).apply();
    }

    public void setBoardingTimeNow() {
        // Records the current time of day as hour and minute in 24-hour form, using the default
        // time zone. For example, 21:05 is stored as "21:05" and the date is dropped.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        String boardingTime = formatter.format(new Date());
        editor.putString(PREF_KEY_BOARDING_TIME, boardingTime).apply();
    }

    /* Get */
    public String getBoardingTime() {
        // If setBoardingTimeNow was never called, or clear() ran since, the default is the time of
        // this call formatted the same way.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        String defaultValue = formatter.format(new Date());
        return prefs.getString(PREF_KEY_BOARDING_TIME, defaultValue);
    }

    public long getCallHistoryId() {
        // -1 marks an id that was never set.
        return prefs.getLong(PREF_KEY_CALL_HISTORY_ID, -1);
    }
    public ServiceType getCallOption() {
        // When the key is absent the result is NONE. A stored name that matches no ServiceType
        // constant makes valueOf throw IllegalArgumentException.
        String value = prefs.getString(PREF_KEY_CALL_OPTION, null);
        return value != null ? ServiceType.valueOf(value) : ServiceType.NONE;
    }
    public long getCreditCardNumber() {
        return prefs.getLong(PREF_KEY_CREDIT_CARD_NUMBER, 0);
    }
    public Place getDestination() {
        Place value = null;
        // A destination counts as set only when its ID key holds a string; otherwise null is
        // returned even if other destination keys exist. A missing latitude or longitude decodes
        // to 0.0, because long 0 has the same bits as double 0.0.
        if (prefs.getString(PREF_KEY_DESTINATION_ID, null) != null) {
            String id = prefs.getString(PREF_KEY_DESTINATION_ID, null);
            String poi = prefs.getString(PREF_KEY_DESTINATION_POI, null);
            String nickname = prefs.getString(PREF_KEY_DESTINATION_NICKNAME, null);
            String address = prefs.getString(PREF_KEY_DESTINATION_ADDRESS, null);
            boolean checked = prefs.getBoolean(PREF_KEY_DESTINATION_CHECKED, false);
            double latitude = Double.longBitsToDouble(prefs.getLong(PREF_KEY_DESTINATION_LATITUDE, 0));
            double longitude = Double.longBitsToDouble(prefs.getLong(PREF_KEY_DESTINATION_LONGITUDE, 0));
            value = new Place(id, poi, nickname, address, longitude, latitude, checked);
        }
        return value;
    }
    public long getDriverId() {
        return prefs.getLong(PREF_KEY_DRIVER_ID, 0);
    }
    public String getDriverName() {
        return prefs.getString(PREF_KEY_DRIVER_NAME, "");
    }
    public String getDriverPhoneNumber() {
        // An unset phone number returns null, unlike the driver name and taxi fields, which
        // default to "". Callers must check for null.
        return prefs.getString(PREF_KEY_DRIVER_PHONE_NUMBER, null);
    }
    public long getMatchingHistoryId() {
        return prefs.getLong(PREF_KEY_MATCHING_HISTORY_ID, -1);
    }
    public long getMateId() {
        // Returns 0 when unset, which isMateIdValid treats as invalid.
        return prefs.getLong(PREF_KEY_MATE_ID, 0);
    }
    public Location getMateStartingPoint() {
        // Never returns null. With nothing stored, both coordinates decode to 0.0, and a new
        // Location with an empty provider string is still returned.
        double latitude = Double.longBitsToDouble(prefs.getLong(PREF_KEY_MATE_STARTING_POINT_LATITUDE, 0));
        double longitude = Double.longBitsToDouble(prefs.getLong(PREF_KEY_MATE_STARTING_POINT_LONGITUDE, 0));
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
    public PaymentMethod getPaymentMethod() {
        String value = prefs.getString(PREF_KEY_PAYMENT_METHOD, null);
        // Defaults to CREDIT_CARD when nothing has been stored. An unknown stored name throws
        // IllegalArgumentException.
        return value != null ? PaymentMethod.valueOf(value) : PaymentMethod.CREDIT_CARD;
    }
    public long getPredictTime() {
        return prefs.getLong(PREF_KEY_PREDICT_TIME, 0);
    }
    /**
     * Both the ride order here and the take-off order below read 1 when unset, so the first
     * position is 1, not 0.
     */
    public int getRideOrder() { return prefs.getInt(PREF_KEY_RIDE_ORDER, 1); }
    public RideStatus getRideFirstBoardedWaiting() {
        // The setter accepts any String, but the value is parsed here with RideStatus.valueOf, so
        // only exact constant names read back. The default "NONE" is parsed the same way and must
        // also name a RideStatus constant, or valueOf throws IllegalArgumentException.
        String value = prefs.getString(PREF_KEY_RIDE_FIRST_BOARDED_WAITING, "NONE");
        return RideStatus.valueOf(value);
    }
    public Place getStartingPoint() {
        Place value = null;
        // Uses the same presence test on the ID key and the same bit decoding as getDestination,
        // but with the starting-point keys.
        if (prefs.getString(PREF_KEY_STARTING_POINT_ID, null) != null) {
            String id = prefs.getString(PREF_KEY_STARTING_POINT_ID, null);
            String poi = prefs.getString(PREF_KEY_STARTING_POINT_POI, null);
            String nickname = prefs.getString(PREF_KEY_STARTING_POINT_NICKNAME, null);
            String address = prefs.getString(PREF_KEY_STARTING_POINT_ADDRESS, null);
            boolean checked = prefs.getBoolean(PREF_KEY_STARTING_POINT_CHECKED, false);
            double latitude = Double.longBitsToDouble(prefs.getLong(PREF_KEY_STARTING_POINT_LATITUDE, 0));
            double longitude = Double.longBitsToDouble(prefs.getLong(PREF_KEY_STARTING_POINT_LONGITUDE, 0));
            value = new Place(id, poi, nickname, address, longitude, latitude, checked);
        }
        return value;
    }
    public int getTakeOffOrder() { return prefs.getInt(PREF_KEY_TAKE_OFF_ORDER, 1); }
    public String getTaxiModelName() {
        return prefs.getString(PREF_KEY_TAXI_MODEL_NAME, "");
    }
    public String getTaxiNumber() {
        return prefs.getString(PREF_KEY_TAXI_NUMBER, "");
    }

    /* Check */
    public boolean isMateIdValid() {
        long mateId = getMateId();
        // Accepts ids 1 through 999 inclusive. Both 0, the unset default, and 1000 give false.
        return 1 <= mateId && 999 >= mateId;
    }
    public boolean isFrontSeat() {
        // Returns false when unset, so a seat that was never chosen reads as not front.
        return prefs.getBoolean(PREF_KEY_SEAT, false);
    }
    public boolean isShowGuidePopup() {
        return prefs.getBoolean(PREF_KEY_SHOW_GUIDE_POPUP, false);
    }
    public boolean isBasicOrFranchisee() {
        // getCallOption yields NONE rather than null when unset, so the result is true only for
        // BASIC_NORMAL or FRANCHISEE. The preference is read and parsed up to three times per
        // call.
        return getCallOption() != null && (getCallOption() == ServiceType.BASIC_NORMAL || getCallOption() == ServiceType.FRANCHISEE);
    }
    public boolean isPointSelect() {
        return prefs.getBoolean(PREF_KEY_POINT_SELECT, false);
    }
    public void clear() {
        // Removes every key in this preferences file, not only those written by this instance.
        // commit() writes synchronously before returning, unlike the apply() used by the setters,
        // so the cleared state is already on disk when clear() returns.
        editor.clear();
        editor.commit();
    }
}
