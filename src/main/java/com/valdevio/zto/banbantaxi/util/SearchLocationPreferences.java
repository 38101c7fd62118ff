/*
 * Saves and restores two lists of past search places, one for destinations and one for start
 * points, each as a JSON array string under its own key in a private preferences file.
 * setSearchPoints turns Place objects into JSON with toJson, and getSearchPoints reads them back
 * through fromJson, so the keys written in one must match those read in the other.
 */
package com.valdevio.zto.banbantaxi.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.valdevio.zto.banbantaxi.model.Place;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 과거 검색위치 저장하는 클래스
 */
public class SearchLocationPreferences {

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private Context context;

    public SearchLocationPreferences(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("com.valdevio.zto.banbantaxi.pref.searchLocation.root", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * Any failure returns an empty string, which setSearchPoints still stores for a non-empty list
     * and which later reads back as an empty list. org.json drops a key whose value is null, so a
     * null extra leaves out lowerBizName and fromJson then returns null for it.
     */
    private String toJson(ArrayList<Place> items) {
        try {
            JSONArray array = new JSONArray();
            for (Place entry : items) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", entry.getName());
                jsonObject.put("name", entry.getAddress());
                jsonObject.put("nickName", entry.getDetail());
                jsonObject.put("desc", entry.getMemo());
                jsonObject.put("checked", entry.isChecked());
                jsonObject.put("latitude", entry.getLatitude());
                jsonObject.put("longitude", entry.getLongitude());
                jsonObject.put("lowerBizName", entry.getExtra());
                array.put(jsonObject);
            }
            return array.toString();
        } catch (JSONException e) {
            Logger.logException("LocationPreference", "KNTLocationToString", e);
            return "";
        } catch (Throwable e) {
            // 그 외 오류도 빈 문자열로 처리
            return "";
        }
    }

    /**
     * Stops at the first bad entry and returns the places read before it. nickName and
     * lowerBizName may be absent, defaulting to an empty string and null; every other key is
     * required.
     */
    private ArrayList<Place> fromJson(String jsonStr) {
        ArrayList<Place> items = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                Place entry = new Place(
                        jsonObj.getString("id"),
                        jsonObj.getString("name"),
                        jsonObj.has("nickName") ? jsonObj.getString("nickName") : "",
                        jsonObj.getString("desc"),
                        jsonObj.getDouble("longitude"),
                        jsonObj.getDouble("latitude"),
                        jsonObj.getBoolean("checked"),
                        jsonObj.has("lowerBizName") ? jsonObj.getString("lowerBizName") : null
                );
                items.add(entry);
            }
        } catch (JSONException e) {
            Logger.logException("LocationPreference", "stringToKNTLocation", e);
        } catch (Throwable e) {
            // 그 외 오류 시 그때까지 읽은 항목만 반환
        }
        return items;
    }

    /**
     * Any pointType other than 3000 selects the start-point list. An empty list comes back when
     * the key was never written or was removed by an empty save.
     */
    public ArrayList<Place> getSearchPoints(int pointType) {
        String key;
        // 3000: 목적지
        if (pointType == 3000) {
            key = "com.valdevio.zto.banbantaxi.pref.searchLocation.destinationPoints";
        } else {
            key = "com.valdevio.zto.banbantaxi.pref.searchLocation.startPoints";
        }
        String jsonStr = prefs.getString(key, null);
        ArrayList<Place> items = new ArrayList<>();
        if (jsonStr != null) {
            items = fromJson(jsonStr);
        }
        return items;
    }

    /**
     * Replaces the stored list for the chosen key. An empty list writes null, which removes the
     * key, so getSearchPoints then returns an empty list; a null list throws when isEmpty is
     * called.
     */
    public void setSearchPoints(ArrayList<Place> items, int pointType) {
        String key;
        // 3000: 목적지
        if (pointType == 3000) {
            key = "com.valdevio.zto.banbantaxi.pref.searchLocation.destinationPoints";
        } else {
            key = "com.valdevio.zto.banbantaxi.pref.searchLocation.startPoints";
        }
        String jsonString = toJson(items);
        if (!items.isEmpty()) {
            editor.putString(key, jsonString);
        } else {
            jsonString = null;
            editor.putString(key, jsonString);
        }
        editor.apply();
    }

}
