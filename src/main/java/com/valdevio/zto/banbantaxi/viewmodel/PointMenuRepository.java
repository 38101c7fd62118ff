/*
 * Loads the free-point menu list, refreshes the shared point summary from the same response, and
 * rebuilds the cached PointEvent list only when the raw menu JSON differs from the last one
 * stored. All state is static, so every instance shares the list, the stored JSON and the changed
 * flag. Callers read isMenusChanged after onSuccess to decide whether to redraw from getMenus.
 */
package com.valdevio.zto.banbantaxi.viewmodel;

import android.app.Activity;

import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.api.ApiClient;
import com.valdevio.zto.banbantaxi.api.ApiListener;
import com.valdevio.zto.banbantaxi.model.PointEvent;
import com.valdevio.zto.banbantaxi.util.ApiUrls;
import com.valdevio.zto.banbantaxi.util.AppPreferences;
import com.valdevio.zto.banbantaxi.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PointMenuRepository {
    private static PointMenuRepository instance;
    private static ArrayList<PointEvent> menus;
    private static String lastMenuJson;
    /**
     * Starts true so the first successful load counts as a change.
     */
    private static boolean menusChanged = true;

    public PointMenuRepository() {
        menus = new ArrayList<PointEvent>();
    }

    public static synchronized PointMenuRepository getInstance() {
        if (instance == null) {
            instance = new PointMenuRepository();
        }

        return instance;
    }

    public boolean isMenusChanged() {
        return menusChanged;
    }

    /**
     * Returns the live list; loads clear and refill it in place, so a held reference sees new
     * menus.
     */
    public ArrayList<PointEvent> getMenus() {
        return menus;
    }

    public void loadFreePointMenus(Activity activity, ResultCallback callback) {
        long id = AppPreferences.getInstance(activity.getApplicationContext()).getUserId();
        String url = String.format(ApiUrls.FREE_POINT_MENUS, id);

        ApiClient.getInstance().get(url, 60001, new ApiListener() {
            @Override
            public void onSuccess(String data) {
                try {
                    ArrayList<PointEvent> items = new ArrayList<PointEvent>();
                    JSONObject root = new JSONObject(data);

                    JSONObject pointPassengerInfo = root.getJSONObject("pointPassengerInfo");
                    PointInfoRepository.getInstance().updatePointInfo(pointPassengerInfo);

                    // Compare to old data
                    JSONArray pointMenu = root.getJSONArray("pointMenu");
                    // Exact string comparison: an identical response sets the flag false and
                    // leaves menus untouched without parsing entries, while a first load with
                    // nothing stored or any difference rebuilds. Example: two identical responses
                    // in a row give true, then false.
                    if (lastMenuJson != null && lastMenuJson.equals(pointMenu.toString())) {
                        menusChanged = false;
                    } else {
                        menusChanged = true;
                        cacheMenuJson(pointMenu.toString());

                        for (int i = 0; i < pointMenu.length(); i++) {
                            JSONObject item = pointMenu.getJSONObject(i);
                            items.add(new PointEvent(item));
                        }

                        // Entries are parsed into a separate list first, so a parse failure throws
                        // before this point and leaves the old menus in place.
                        menus.clear();
                        menus.addAll(items);
                    }

                    callback.onSuccess();
                } catch (Exception exception) {
                    Logger.logException("PointMenuVM", "getFreePointMenus", exception);
                    callback.onError(60001, 1000,
                            activity.getApplicationContext().getString(R.string.common_error_alert_msg_unknown_error), null);
                }
            }

            @Override
            public void onError(int apiVersion, int errorCode, String errorMessage, String errorData) {
                Logger.logWithPosition("PointMenuVM", "getFreePointMenus", apiVersion, errorCode, errorMessage, errorData);
                callback.onError(apiVersion, errorCode, errorMessage, errorData);
            }
        }, activity);
    }

    /**
     * Package-visible setter for the stored JSON; it returns the value it stored.
     */
    static String cacheMenuJson(String data) {
        lastMenuJson = data;
        return lastMenuJson;
    }
}
