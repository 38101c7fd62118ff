/*
 * Holds the waiting-queue screen state: the passenger's own call, the list of possible mates,
 * extension settings and info banners. loadWaitingQueue fills it from one GET, and
 * postPassengerMatching and postExtendMatching send the passenger's choices. All three report
 * through ResultCallback and turn a JSON failure into code 1000 with a generic message. The user
 * id from AppPreferences fills each request URL.
 */
package com.valdevio.zto.banbantaxi.viewmodel;

import android.app.Activity;
import android.graphics.Bitmap;

import androidx.lifecycle.ViewModel;

import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.api.ApiClient;
import com.valdevio.zto.banbantaxi.api.ApiListener;
import com.valdevio.zto.banbantaxi.model.MateInfo;
import com.valdevio.zto.banbantaxi.model2.ServiceType;
import com.valdevio.zto.banbantaxi.util.AppPreferences;
import com.valdevio.zto.banbantaxi.util.ApiUrls;
import com.valdevio.zto.banbantaxi.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaitingQueueViewModel extends ViewModel {
    /**
     * Link read from the matchingInfo object, separate from the banner link URLs.
     */
    private String matchingInfoUrl;
    private ArrayList<MateInfo> waitingList = new ArrayList<>();
    private ArrayList<String> imageUrls = new ArrayList<>();
    private ArrayList<Bitmap> bitmaps = new ArrayList<>();
    private ArrayList<String> linkUrls = new ArrayList<>();
    private ArrayList<String> titles = new ArrayList<>();
    private String departure;
    private long myCallId;
    private String destination;
    /**
     * Set to 20 at the start of every loadWaitingQueue; the server response does not change it.
     */
    private int extendLimit;
    /**
     * Comes from the server on each load and can be overwritten through setSecondsLeft between
     * loads.
     */
    private int secondsLeft;
    private String extendButtonTitle;
    /**
     * Stays true until a load reads the server's value.
     */
    private boolean extendable = true;

    /**
     * totalWaitingUsers and count must both be present or parsing fails, though neither value is
     * kept. Each entry becomes a MateInfo, and the stored list is replaced only after all have
     * parsed.
     */
    private void parseWaitingList(JSONObject param) throws JSONException {
        List<MateInfo> tempMateInfo = new ArrayList<>();

        int totalWaitingUser = param.getInt("totalWaitingUsers");
        int count = param.getInt("count");

        JSONArray waitingList = param.getJSONArray("list");
        for (int i = 0; i < waitingList.length(); i++) {
            JSONObject mate = waitingList.getJSONObject(i);
            tempMateInfo.add(new MateInfo(mate));
        }

        this.waitingList.clear();
        this.waitingList.addAll(tempMateInfo);
    }

    /**
     * Reads every banner into temporaries before clearing and refilling the index-aligned lists,
     * and empties the bitmaps.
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
     * Assigns each field as it is read, so a missing key partway leaves earlier fields updated and
     * later ones unchanged.
     */
    private void parseMatchingInfo(JSONObject param) throws JSONException {
        this.matchingInfoUrl = param.getString("matchingInfoUrl");
        this.departure = param.getString("myCallDeparture");
        this.destination = param.getString("myCallDestination");
        this.myCallId = param.getLong("myCallId");
        this.secondsLeft = param.getInt("secondsLeft");
        this.extendButtonTitle = param.getString("extendButtonTitle");
        this.extendable = param.getBoolean("extendable");

    }

    public boolean isExtendable() {
        return extendable;
    }

    /**
     * Asks the server to pair myCallId with matchingCallId; passengerOption.name() is sent as
     * callOption.
     */
    public void postPassengerMatching(long myCallId, long matchingCallId, ServiceType passengerOption, Activity activity, ResultCallback callback) {

        try {
            JSONObject param = new JSONObject();
            param.put("callId", myCallId);
            param.put("mateCallId", matchingCallId);
            param.put("callOption", passengerOption.name());

            String url = String.format(ApiUrls.passengerMatchingUrl, AppPreferences.getInstance(activity).getUserId());

            ApiClient.getInstance().post(url, 30015, param.toString(), new ApiListener() {
                @Override
                public void onError(int rootMethodCode, int code, String message, String location) {
                    callback.onError(rootMethodCode, code, message, location);
                }

                @Override
                public void onSuccess(String resultJson) {
                    try {
                        JSONObject root = new JSONObject(resultJson);

                        // Success requires status "OK"; any other value reports code 1000 under
                        // request code 30015, and a missing status under 30014.
                        if (root.getString("status").equals("OK")) {

                            callback.onSuccess();

                        } else {
                            callback.onError(30015, 1000, activity.getApplicationContext().getString(R.string.common_error_alert_msg_unknown_error), null);
                        }

                    } catch (JSONException e) {
                        callback.onError(30014, 1000, activity.getApplicationContext().getString(R.string.common_error_alert_msg_unknown_error), null);
                    }
                }
            }, activity);

        } catch (JSONException e) {
            // If building the body fails, the failure is only logged and the callback is never
            // called.
            Logger.logException("WaitingQueueVM", "postExtendMatching", e);
        }
    }

    /**
     * Sends a PUT to extend the current matching, with the user id both in the URL and as
     * passengerId.
     */
    public void postExtendMatching(Activity activity, ResultCallback callback) {
        try {
            JSONObject param = new JSONObject();
            param.put("passengerId" , AppPreferences.getInstance(activity).getUserId());

            String url = String.format(ApiUrls.extendMatchingUrl, AppPreferences.getInstance(activity).getUserId());
            ApiClient.getInstance().put(url, 30015, param.toString(), new ApiListener() {
                @Override
                public void onError(int rootMethodCode, int code, String message, String location) {
                    callback.onError(rootMethodCode, code, message, location);
                }

                @Override
                public void onSuccess(String resultJson) {

                    try {
                        JSONObject root = new JSONObject(resultJson);

                        // Any status other than "OK", and any parse failure, reports 30014 with
                        // code 1000.
                        if (root.getString("status").equals("OK")) {

                            callback.onSuccess();

                        } else {
                            callback.onError(30014, 1000, activity.getApplicationContext().getString(R.string.common_error_alert_msg_unknown_error), null);
                        }

                    } catch (JSONException e) {
                        callback.onError(30014, 1000, activity.getApplicationContext().getString(R.string.common_error_alert_msg_unknown_error), null);
                    }

                }
            }, activity);

        } catch (JSONException e) {
            Logger.logException("WaitingQueueVM", "postExtendMatching", e);
        }
    }

    /**
     * Replaces the list reference; parseBanners later clears this supplied list in place.
     */
    public void setBitmaps(ArrayList<Bitmap> bitmaps) {
        this.bitmaps = bitmaps;
    }
    public void setSecondsLeft(int seconds) {
        this.secondsLeft = seconds;
    }

    public void setExtendLimit(int minute) {
        extendLimit = minute;
    }

    public String getExtendButtonTitle() {
        return extendButtonTitle;
    }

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

    public String getDestination() {
        return destination;
    }

    public long getMyCallId() {
        return myCallId;
    }

    public String getDeparture() {
        return departure;
    }

    public int getSecondsLeft() {
        return secondsLeft;
    }

    public int getExtendLimit() {
        return extendLimit;
    }

    public void loadWaitingQueue(Activity activity, ResultCallback callback) {
        // Reset before the request, so it holds 20 even if the load fails.
        setExtendLimit(20);

        String url = String.format(ApiUrls.waitingQueueUrl, AppPreferences.getInstance(activity).getUserId());
        ApiClient.getInstance().get(url, 30013, new ApiListener() {
            @Override
            public void onError(int rootMethodCode, int code, String message, String location) {
                callback.onError(rootMethodCode, code, message, location);
            }

            @Override
            public void onSuccess(String resultJson) {
                try {
                    JSONObject root = new JSONObject(resultJson);

                    // Order matters for partial results: matching info, then the waiting list,
                    // then banners; a JSONException stops the rest but keeps what was already
                    // stored.
                    parseMatchingInfo(root.getJSONObject("matchingInfo"));
                    parseWaitingList(root.getJSONObject("waitingListInfo"));

                    if (root.has("infoBanner")) {
                        parseBanners(root.getJSONArray("infoBanner"));
                    } else {
                        // Without an infoBanner key, the URL, title and bitmap lists are emptied.
                        imageUrls.clear();
                        bitmaps.clear();
                        linkUrls.clear();
                        titles.clear();
                    }

                    callback.onSuccess();

                } catch (JSONException e) {
                    // Reported with request code 30013 whichever step failed.
                    callback.onError(30013, 1000, activity.getApplicationContext().getString(R.string.common_error_alert_msg_unknown_error), null);
                }
            }
        }, activity);
    }

    public String getMatchingInfoUrl() {
        return matchingInfoUrl;
    }

    /**
     * Returns the live list that parseWaitingList clears and refills.
     */
    public ArrayList<MateInfo> getWaitingList() {
        return waitingList;
    }
}
