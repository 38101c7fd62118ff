/*
 * Wraps three usage-record requests for the passenger: the most recent ride, one page of past
 * rides, and deleting a ride. The recent-ride call produces no data for its caller; its effect is
 * the stored flag latestShowReceipt in AppPreferences, which it sets before calling onSuccess. The
 * page call returns Reservation items through ListCallback, and the delete call only reports the
 * outcome.
 */
package com.valdevio.zto.banbantaxi.viewmodel;

import android.app.Activity;

import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.api.ApiClient;
import com.valdevio.zto.banbantaxi.api.ApiListener;
import com.valdevio.zto.banbantaxi.model.Reservation;
import com.valdevio.zto.banbantaxi.model2.PaymentMethod;
import com.valdevio.zto.banbantaxi.util.ApiUrls;
import com.valdevio.zto.banbantaxi.util.AppPreferences;
import com.valdevio.zto.banbantaxi.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsageHistoryRepository {
    /**
     * Decides latestShowReceipt from the latest reservation: false for DIRECT payment, false when
     * the stored latest receipt id is non-negative and equals this reservation id, false when the
     * total fee is zero or less, and true otherwise. Example: stored id 42 with reservation 42
     * gives false; stored id -1 with a fee of 12000 gives true.
     */
    public void loadRecentUsageRecord(Activity activity, ResultCallback callback) {
        long id = AppPreferences.getInstance(activity).getUserId();
        String url = String.format(ApiUrls.RECENT_USAGE_RECORDS, id);

        // Unlike the list call, the response is a single JSON object parsed as one Reservation.
        ApiClient.getInstance().get(url, 90002, new ApiListener() {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject root = new JSONObject(data);
                    Reservation reservation = new Reservation(root);

                    if (reservation.getPayMethod() == PaymentMethod.DIRECT) {
                        AppPreferences.getInstance(activity).setLatestShowReceipt(false);
                    } else {
                        // The non-negative check keeps a negative stored id from ever counting as
                        // a match.
                        if (AppPreferences.getInstance(activity).getLatestReceiptId() >= 0 &&
                                AppPreferences.getInstance(activity).getLatestReceiptId() == reservation.getReservationId()) {
                            AppPreferences.getInstance(activity).setLatestShowReceipt(false);
                            Logger.logErrorMessage("UsageHistoryVM", "getRecentUsageRecords: false");
                        } else if (reservation.getTotalTaxiFee() <= 0) {
                            AppPreferences.getInstance(activity).setLatestShowReceipt(false);
                            Logger.logErrorMessage("UsageHistoryVM", "getRecentUsageRecords: false");
                        } else {
                            AppPreferences.getInstance(activity).setLatestShowReceipt(true);
                            Logger.logErrorMessage("UsageHistoryVM", "getRecentUsageRecords: true");
                        }
                    }

                    // Reached only after the flag is written, so callers can read it in onSuccess.
                    callback.onSuccess();
                } catch (Exception exception) {
                    // A parse failure skips the flag write, leaving the previous stored value, and
                    // reports 90002 with code 1000.
                    Logger.logException("UsageHistoryVM", "getRecentUsageRecord", exception);
                    callback.onError(90002, 1000,
                            activity.getApplicationContext().getString(R.string.common_error_alert_msg_unknown_error), null);
                }
            }

            @Override
            public void onError(int apiVersion, int errorCode, String errorMessage, String errorData) {
                Logger.logWithPosition("UsageHistoryVM", "getRecentUsageRecord", apiVersion, errorCode, errorMessage, errorData);
                callback.onError(apiVersion, errorCode, errorMessage, errorData);
            }
        }, activity);
    }

    /**
     * The page number and user id are formatted into the URL; the response is a bare JSON array
     * with one Reservation per element, and an empty array yields an empty list on success.
     */
    public void loadUsageRecords(Activity activity, int page, ListCallback callback) {
        long id = AppPreferences.getInstance(activity).getUserId();
        String url = String.format(ApiUrls.USAGE_RECORDS, id, page);

        ApiClient.getInstance().get(url, 90001, new ApiListener() {
            @Override
            public void onSuccess(String data) {
                try {
                    ArrayList<Reservation> items = new ArrayList();
                    JSONArray root = new JSONArray(data);

                    for (int i = 0; i < root.length(); i++) {
                        JSONObject item = root.getJSONObject(i);
                        items.add(new Reservation(item));
                    }

                    callback.onSuccess(items);
                } catch (Exception exception) {
                    Logger.logException("UsageHistoryVM", "getUsageRecords", exception);
                    callback.onError(90001, 1000,
                            activity.getApplicationContext().getString(R.string.common_error_alert_msg_unknown_error), null);
                }
            }

            @Override
            public void onError(int apiVersion, int errorCode, String errorMessage, String errorData) {
                Logger.logWithPosition("UsageHistoryVM", "getUsageRecords", apiVersion, errorCode, errorMessage, errorData);
                callback.onError(apiVersion, errorCode, errorMessage, errorData);
            }
        }, activity);
    }

    /**
     * Addresses the record by the reservation's own passenger id and reservation id rather than
     * the stored user id; null is passed as the body and the response body is ignored.
     */
    public void deleteUsageRecords(Activity activity, Reservation reservation, ResultCallback callback) {
        String url = String.format(ApiUrls.DELETE_USAGE_RECORDS, reservation.getPassengerId(), reservation.getReservationId());

        ApiClient.getInstance().delete(url, 90003, null, new ApiListener() {
            @Override
            public void onSuccess(String data) {
                callback.onSuccess();
            }

            @Override
            public void onError(int apiVersion, int errorCode, String errorMessage, String errorData) {
                Logger.logWithPosition("UsageHistoryVM", "deleteUsageRecords", apiVersion, errorCode, errorMessage, errorData);
                callback.onError(apiVersion, errorCode, errorMessage, errorData);
            }
        }, activity);
    }
}
