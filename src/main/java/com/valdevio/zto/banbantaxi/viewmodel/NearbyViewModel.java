/*
 * Holds the nearby-calls screen data: a list of calls, an info URL, and banner image URLs, link
 * URLs and titles, all loaded by one GET and reported through ResultCallback. Banner bitmaps are
 * supplied from outside through setBitmaps and are emptied whenever banners are reloaded.
 */
package com.valdevio.zto.banbantaxi.viewmodel;

import android.app.Activity;
import android.graphics.Bitmap;

import androidx.lifecycle.ViewModel;

import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.api.ApiClient;
import com.valdevio.zto.banbantaxi.api.ApiListener;
import com.valdevio.zto.banbantaxi.model.HeadingInfo;
import com.valdevio.zto.banbantaxi.util.ApiUrls;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyViewModel extends ViewModel {
    private ArrayList<HeadingInfo> nearbyCalls = new ArrayList<>();
    private ArrayList<String> imageUrls = new ArrayList<>();
    private ArrayList<Bitmap> bitmaps = new ArrayList<>();
    private ArrayList<String> linkUrls = new ArrayList<>();
    private ArrayList<String> titles = new ArrayList<>();
    private String infoUrl;


    /**
     * Reads all three strings of every banner into temporaries first, so a missing key throws
     * before the stored lists are touched. The lists stay index-aligned: entry i of each belongs
     * to banner i.
     */
    private void parseBanners(JSONArray banners) throws JSONException {
        List<String> tmpImageUrl = new ArrayList<>();
        List<String> tmpLinkUrl = new ArrayList<>();
        List<String> tmpTitle = new ArrayList<>();

        for (int i = 0; i < banners.length(); i++) {
            tmpImageUrl.add(banners.getJSONObject(i).getString("imageUrl"));
            tmpLinkUrl.add(banners.getJSONObject(i).getString("linkUrl"));

            tmpTitle.add(banners.getJSONObject(i).getString("title"));
        }
        this.imageUrls.clear();
        this.bitmaps.clear();
        this.linkUrls.clear();
        this.titles.clear();
        this.imageUrls.addAll(tmpImageUrl);
        this.linkUrls.addAll(tmpLinkUrl);
        this.titles.addAll(tmpTitle);
    }

    /**
     * Each list entry becomes a HeadingInfo; count must be present but is not used. The stored
     * list is replaced only after every entry has parsed.
     */
    private void parseNearbyCalls(JSONObject param) throws JSONException {
        List<HeadingInfo> tempCalls = new ArrayList<>();

        int count = param.getInt("count");
        JSONArray list = param.getJSONArray("list");
        for(int i = 0; i < list.length(); i++) {
            JSONObject call = list.getJSONObject(i);
            tempCalls.add(new HeadingInfo(call));
        }
        this.nearbyCalls.clear();
        this.nearbyCalls.addAll(tempCalls);

    }

    public void loadNearbyCalls(double latitude, double longitude, Activity activity, ResultCallback callback) {
        // Longitude is the first format argument and latitude the second.
        String url = String.format(ApiUrls.nearbyCallsUrl, longitude, latitude);
        ApiClient.getInstance().get(url, 30016, new ApiListener() {
            @Override
            public void onError(int rootMethodCode, int code, String message, String location) {
                callback.onError(rootMethodCode, code, message, location);
            }

            @Override
            public void onSuccess(String resultJson) {
                try {
                    JSONObject root = new JSONObject(resultJson);

                    // Fields update step by step, so a failure in a later step leaves infoUrl and
                    // possibly the calls already replaced while the banners keep their old values.
                    infoUrl = root.getString("infoUrl");

                    parseNearbyCalls(root.getJSONObject("callsNearByDetailInfo"));
                    if (root.has("infoBanner")) {
                        parseBanners(root.getJSONArray("infoBanner"));
                    } else {
                        // With no "infoBanner" key, the URL lists, titles and bitmaps are emptied.
                        imageUrls.clear();
                        bitmaps.clear();
                        linkUrls.clear();
                        titles.clear();
                    }

                    callback.onSuccess();

                } catch (JSONException e) {
                    // Any parse failure is reported with request code 30016, code 1000 and a
                    // generic message.
                    callback.onError(30016, 1000, activity.getApplicationContext().getString(R.string.common_error_alert_msg_unknown_error), null);
                }
            }
        }, activity);

    }

    /**
     * Getters return the live lists, so holders see later clears and refills.
     */
    public ArrayList<Bitmap> getBitmaps() {
        return bitmaps;
    }

    public ArrayList<String> getImageUrls() {
        return imageUrls;
    }

    public ArrayList<String> getLinkUrls() {
        return linkUrls;
    }

    public ArrayList<String> getTitles() {
        return titles;
    }

    public String getInfoUrl() {
        return infoUrl;
    }

    public ArrayList<HeadingInfo> getNearbyCalls() {
        return nearbyCalls;
    }

    /**
     * Replaces the list reference; the next banner load clears this supplied list in place.
     */
    public void setBitmaps(ArrayList<Bitmap> bitmaps) {
        this.bitmaps = bitmaps;
    }
}
