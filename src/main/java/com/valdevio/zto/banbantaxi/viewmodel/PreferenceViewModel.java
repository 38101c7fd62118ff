/*
 * Holds the user's preference list, loading it from the server and posting it back.
 * fetchPreferences parses into a temporary list and copies it into the field only when non-empty,
 * savePreferences serializes whatever the field holds at call time, and setPreferences refills the
 * same list object, so references obtained from getPreferences stay current. Edits made through
 * those references are what savePreferences sends.
 */
package com.valdevio.zto.banbantaxi.viewmodel;

import android.app.Activity;

import androidx.lifecycle.ViewModel;

import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.api.ApiClient;
import com.valdevio.zto.banbantaxi.api.ApiListener;
import com.valdevio.zto.banbantaxi.model.Preference;
import com.valdevio.zto.banbantaxi.util.ApiUrls;
import com.valdevio.zto.banbantaxi.util.AppPreferences;
import com.valdevio.zto.banbantaxi.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceViewModel extends ViewModel {
    private ArrayList<Preference> preferences;

    public PreferenceViewModel() {
        preferences = new ArrayList<>();
    }

    public ArrayList<Preference> getPreferences() {
        return preferences;
    }

    public void fetchPreferences(Activity activity, ResultCallback callback) {
        Logger.logDebugMessage("PreferenceVM", "getPreferences");
        // The user id comes from stored app preferences and is formatted into the request URL.
        long id = AppPreferences.getInstance(activity.getApplicationContext()).getUserId();
        String url = String.format(ApiUrls.PREFERENCES, id);

        ApiClient.getInstance().get(url, 100001, new ApiListener() {
            @Override
            public void onSuccess(String data) {
                try {
                    // The local list shadows the field, so nothing visible changes until
                    // setPreferences below.
                    ArrayList<Preference> preferences = new ArrayList<>();
                    JSONObject root = new JSONObject(data);

                    JSONArray prefItems = root.getJSONArray("preferences");
                    for (int i = 0; i < prefItems.length(); i++) {
                        JSONObject prefItem = prefItems.getJSONObject(i);
                        Preference preference = new Preference(prefItem);

                        // Required items are inserted at the front, each ahead of earlier required
                        // ones, so their order reverses while optional ones keep theirs. Example:
                        // A required, B optional, C required gives C, A, B.
                        if (preference.isRequired()) {
                            preferences.add(0, preference);
                        } else {
                            preferences.add(preference);
                        }
                    }

                    // An empty array is reported as an error, and the previously held preferences
                    // are kept.
                    if (preferences.size() > 0) {
                        setPreferences(preferences);
                        callback.onSuccess();
                    } else {
                        callback.onError(100001, 1000,
                                activity.getApplicationContext().getString(R.string.common_error_alert_msg_unknown_error), null);
                    }
                } catch (Exception exception) {
                    // Parse errors, and exceptions from callback.onSuccess, end here with 100001,
                    // code 1000 and a generic message.
                    Logger.logException("PreferenceVM", "getPreferences", exception);
                    callback.onError(100001, 1000,
                            activity.getApplicationContext().getString(R.string.common_error_alert_msg_unknown_error), null);
                }
            }

            @Override
            public void onError(int apiVersion, int errorCode, String errorMessage, String errorData) {
                Logger.logWithPosition("PreferenceVM", "getPreferences", apiVersion, errorCode, errorMessage, errorData);
                callback.onError(apiVersion, errorCode, errorMessage, errorData);
            }
        }, activity);
    }

    /**
     * Builds a body of passengerId plus one prefType/value pair per entry, skipping null entries,
     * and posts it; the response body is ignored and only signals success.
     */
    public void savePreferences(Activity activity, ResultCallback callback) {
        try {
            JSONObject root = new JSONObject();
            root.put("passengerId", AppPreferences.getInstance(activity).getUserId());

            JSONArray prefItems = new JSONArray();
            for (int i = 0; i < preferences.size(); i++) {
                if (preferences.get(i) == null) {
                    continue;
                }

                JSONObject prefItem = new JSONObject();
                prefItem.put("prefType", preferences.get(i).getPrefType());
                prefItem.put("value", preferences.get(i).isValue());
                prefItems.put(prefItem);
            }

            root.put("preferences", prefItems);
            ApiClient.getInstance().post(ApiUrls.POST_PREFERENCES, 100002, root.toString(), new ApiListener() {
                @Override
                public void onSuccess(String data) {
                    callback.onSuccess();
                }

                @Override
                public void onError(int apiVersion, int errorCode, String errorMessage, String errorData) {
                    Logger.logWithPosition("PreferenceVM", "postPreferences", apiVersion, errorCode, errorMessage, errorData);
                    callback.onError(apiVersion, errorCode, errorMessage, errorData);
                }
            }, activity);
        } catch (JSONException exception) {
            Logger.logException("PreferenceVM", "postPreferences", exception);
        }
    }

    /**
     * Clear then addAll keeps the list identity; items must not be this same list, since clearing
     * it first would leave it empty.
     */
    public void setPreferences(ArrayList<Preference> items) {
        preferences.clear();
        preferences.addAll(items);
    }
}
