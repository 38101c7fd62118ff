/*
 * Loads the signed-in user's point history for the given types and hands back a list of
 * PointHistory entries, refreshing the shared PointInfoRepository summary from the same response
 * on the way.
 */
package com.valdevio.zto.banbantaxi.viewmodel;

import android.app.Activity;

import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.api.ApiClient;
import com.valdevio.zto.banbantaxi.api.ApiListener;
import com.valdevio.zto.banbantaxi.model.PointHistory;
import com.valdevio.zto.banbantaxi.util.ApiUrls;
import com.valdevio.zto.banbantaxi.util.AppPreferences;
import com.valdevio.zto.banbantaxi.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PointHistoryLoader {
    public void loadPointHistory(Activity activity, String types, ListCallback callback) {
        long id = AppPreferences.getInstance(activity).getUserId();
        String url = String.format(ApiUrls.POINT_HISTORY, id, types);

        // The response must be an object holding both pointPassengerInfo and pointHistory; a
        // missing key throws and ends in the catch below.
        ApiClient.getInstance().get(url, 60003, new ApiListener() {
            @Override
            public void onSuccess(String data) {
                try {
                    ArrayList<PointHistory> items = new ArrayList<PointHistory>();
                    JSONObject root = new JSONObject(data);

                    JSONObject pointPassengerInfo = root.getJSONObject("pointPassengerInfo");
                    // The summary is stored before the history array is read, so it is updated
                    // even if a later entry fails to parse.
                    PointInfoRepository.getInstance().updatePointInfo(pointPassengerInfo);

                    JSONArray pointHistoryItems = root.getJSONArray("pointHistory");
                    for (int i = 0; i < pointHistoryItems.length(); i++) {
                        JSONObject item = pointHistoryItems.getJSONObject(i);
                        items.add(new PointHistory(item));
                    }

                    callback.onSuccess(items);
                } catch (Exception exception) {
                    // Any exception inside the try, including one thrown by callback.onSuccess, is
                    // turned into onError with 60003 as the first argument, 1000 as the code, a
                    // generic message and null data.
                    Logger.logException("PointHistoryVM", "getUsePointHistory", exception);
                    callback.onError(60003, 1000,
                            activity.getApplicationContext().getString(R.string.common_error_alert_msg_unknown_error), null);
                }
            }

            @Override
            public void onError(int apiVersion, int errorCode, String errorMessage, String errorData) {
                Logger.logWithPosition("PointHistoryVM", "getUsePointHistory", apiVersion, errorCode, errorMessage, errorData);
                callback.onError(apiVersion, errorCode, errorMessage, errorData);
            }
        }, activity);
    }
}
