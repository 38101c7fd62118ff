/*
 * Keeps one process-wide point summary for the signed-in user. fetchPointInfo builds it from a
 * dedicated request, while updatePointInfo lets other loaders replace it from the
 * pointPassengerInfo object they receive; readers such as PaymentViewModel get null until either
 * succeeds.
 */
package com.valdevio.zto.banbantaxi.viewmodel;

import android.app.Activity;

import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.api.ApiClient;
import com.valdevio.zto.banbantaxi.api.ApiListener;
import com.valdevio.zto.banbantaxi.model.PointSummary;
import com.valdevio.zto.banbantaxi.util.ApiUrls;
import com.valdevio.zto.banbantaxi.util.AppPreferences;
import com.valdevio.zto.banbantaxi.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PointInfoRepository {
    private static PointInfoRepository instance;
    private PointSummary pointInfo;

    /**
     * Lazily creates the singleton; synchronized so concurrent first calls share one instance.
     */
    public static synchronized PointInfoRepository getInstance() {
        if (instance == null) {
            instance = new PointInfoRepository();
        }

        return instance;
    }

    public PointSummary getPointInfo() {
        return pointInfo;
    }

    public void fetchPointInfo(Activity activity, ResultCallback callback) {
        String url = String.format(ApiUrls.POINT_INFO, AppPreferences.getInstance(activity).getUserId());

        ApiClient.getInstance().get(url, 60002, new ApiListener() {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject root = new JSONObject(data);
                    // The whole response body is the summary; if PointSummary throws, the previous
                    // value stays and the callback gets onError.
                    pointInfo = new PointSummary(root);

                    callback.onSuccess();
                } catch (Exception exception) {
                    Logger.logException("PointVM", "getPointInfo", exception);

                    // Local failures report 60002, the same number given to get(), with code 1000
                    // and null data.
                    callback.onError(60002, 1000,
                            activity.getApplicationContext().getString(R.string.common_error_alert_msg_unknown_error), null);
                }
            }

            @Override
            public void onError(int apiVersion, int errorCode, String errorMessage, String errorData) {
                Logger.logWithPosition("PointVM", "getPointInfo", apiVersion, errorCode, errorMessage, errorData);
                callback.onError(apiVersion, errorCode, errorMessage, errorData);
            }
        }, activity);
    }

    /**
     * Used without a callback: a JSONException is logged and the previous summary is kept.
     */
    public void updatePointInfo(JSONObject data) {
        try {
            pointInfo = new PointSummary(data);
        } catch (JSONException exception) {
            Logger.logException("PointVM", "getPointInfo", exception);
        }
    }
}
