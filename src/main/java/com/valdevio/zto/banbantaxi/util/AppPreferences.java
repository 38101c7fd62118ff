/*
 * Keeps the app's per-user state in one private SharedPreferences file: account details, a session
 * secret, FCM token data, on/off flags for screens and popups, the latest receipt id, the previous
 * app version, and a JSON list of campaign settings. Each getter reads its own fixed key with a
 * fallback default. Each setter writes that key and calls apply, so later reads see the new value
 * at once while the disk write runs in the background. The preferences, editor and context are
 * static, so getInstance hands out one object built on the application context, and campaign lists
 * round-trip through CampaignSetting's JSON form.
 */
package com.valdevio.zto.banbantaxi.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.valdevio.zto.banbantaxi.model.CampaignSetting;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppPreferences {
    /**
     * Created lazily by getInstance and null until its first call.
     */
    private static AppPreferences instance;

    /**
     * These fields are static, so every AppPreferences object shares them; calling the public
     * constructor again rebinds them to the new context's file and editor for all holders.
     */
    private static Context appContext;
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;

    /**
     * Opens the preferences file and keeps one editor for all later writes; each setter reuses
     * that editor and applies it at once, so no batch of edits is left pending between calls.
     */
    public AppPreferences(Context context) {
        appContext = context;
        prefs = appContext.getSharedPreferences("com.valdevio.zto.banbantaxi.pref.root", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * Synchronized so two threads arriving on first use cannot both build an instance; storing the
     * application context keeps the saved context independent of the caller's lifetime.
     */
    public static synchronized AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Removes every key in this file, including campaigns, flags and the user id, so afterwards
     * each getter returns its default: getUserId gives -1 and getResourcesVersion gives 0.0.0.
     */
    public void clear() {
        editor.clear();
        editor.apply();
    }

    /**
     * Getters with an empty-string default cannot tell an unset value from one stored as empty.
     */
    public String getPhoneNumber() {
        return prefs.getString("com.valdevio.zto.banbantaxi.pref.phoneNumber", "");
    }

    /**
     * SharedPreferences treats a null string as a removal, so setting null here makes
     * getPhoneNumber return an empty string again.
     */
    public void setPhoneNumber(String phoneNumber) {
        editor.putString("com.valdevio.zto.banbantaxi.pref.phoneNumber", phoneNumber).apply();
    }

    public long getUserId() {
        return prefs.getLong("com.valdevio.zto.banbantaxi.pref.userId", -1);
    }

    public void setUserId(long userId) {
        editor.putLong("com.valdevio.zto.banbantaxi.pref.userId", userId).apply();
    }

    public String getUserName() {
        return prefs.getString("com.valdevio.zto.banbantaxi.pref.userName", "");
    }

    public void setUserName(String userName) {
        editor.putString("com.valdevio.zto.banbantaxi.pref.userName", userName).apply();
    }

    /**
     * Defaults to 0.0.0 rather than empty, so a fresh install still reads back a version-shaped
     * string.
     */
    public String getResourcesVersion() {
        return prefs.getString("com.valdevio.zto.banbantaxi.pref.resources.version", "0.0.0");
    }

    public void setResourcesVersion(String resourcesVersion) {
        editor.putString("com.valdevio.zto.banbantaxi.pref.resources.version", resourcesVersion).apply();
    }

    public String getResourcesKnt() {
        return prefs.getString("com.valdevio.zto.banbantaxi.pref.resources.knt", "");
    }

    public void setResourcesKnt(String resourcesKnt) {
        editor.putString("com.valdevio.zto.banbantaxi.pref.resources.knt", resourcesKnt).apply();
    }

    public String getSessionSecret() {
        String encrypted = prefs.getString("com.valdevio.zto.banbantaxi.pref.sessionSecret", "");
        String decrypted = CryptoHelper.getInstance(appContext).decrypt(encrypted);
        if (decrypted == null || decrypted.isEmpty()) {
            return getTempSessionSecret();
        }
        return decrypted;
    }

    private void saveTempSessionSecret(String value) {
        editor.putString("com.valdevio.zto.banbantaxi.pref.sessionSecret.temp", value).apply();
    }

    private String getTempSessionSecret() {
        return prefs.getString("com.valdevio.zto.banbantaxi.pref.sessionSecret.temp", "");
    }

    public void setSessionSecret(String sessionSecret) {
        String encrypted = CryptoHelper.getInstance(appContext).encrypt(sessionSecret);
        if (encrypted == null || encrypted.isEmpty()) {
            editor.remove("com.valdevio.zto.banbantaxi.pref.sessionSecret").apply();
            saveTempSessionSecret(sessionSecret);
        } else {
            editor.putString("com.valdevio.zto.banbantaxi.pref.sessionSecret", encrypted).apply();
            saveTempSessionSecret(null);
        }
    }


    public String getUserBirth() {
        return prefs.getString("com.valdevio.zto.banbantaxi.pref.userBirth", "");
    }

    public void setUserBirth(String userBirth) {
        editor.putString("com.valdevio.zto.banbantaxi.pref.userBirth", userBirth).apply();
    }

    /**
     * Returns null, not an empty string, when no token has been stored; getFcmData behaves the
     * same way.
     */
    public String getFcmToken() {
        return prefs.getString("com.valdevio.zto.banbantaxi.pref.fcm.token", null);
    }

    public void setFcmToken(String value) {
        editor.putString("com.valdevio.zto.banbantaxi.pref.fcm.token", value).apply();
    }

    public void setFcmTokenChanged(boolean b) {
        editor.putBoolean("com.valdevio.zto.banbantaxi.pref.fcm.token.changed", b).apply();
    }

    public boolean getFcmTokenChanged() {
        return prefs.getBoolean("com.valdevio.zto.banbantaxi.pref.fcm.token.changed", false);
    }


    public String getFcmData() {
        return prefs.getString("com.valdevio.zto.banbantaxi.pref.fcm.data", null);
    }

    public void setFcmData(String data) {
        editor.putString("com.valdevio.zto.banbantaxi.pref.fcm.data", data).apply();
    }

    public boolean getSettingAdv() {
        return prefs.getBoolean("com.valdevio.zto.banbantaxi.pref.setting.adv", false);
    }

    public boolean getDoneEvaluation() {
        return prefs.getBoolean("com.valdevio.zto.banbantaxi.pref.done.evaluation", false);
    }

    public void setDoneEvaluation(boolean b) {
        editor.putBoolean("com.valdevio.zto.banbantaxi.pref.done.evaluation", b).apply();
    }

    public void setSettingAdv(boolean b) {
        editor.putBoolean("com.valdevio.zto.banbantaxi.pref.setting.adv", b).apply();
    }

    public boolean getSettingMatching() {
        return prefs.getBoolean("com.valdevio.zto.banbantaxi.pref.setting.matching", false);
    }

    public void setSettingMatching(boolean b) {
        editor.putBoolean("com.valdevio.zto.banbantaxi.pref.setting.matching", b).apply();
    }

    public boolean getNewAccount() {
        return prefs.getBoolean("com.valdevio.zto.banbantaxi.pref.newAccount", false);
    }

    public void setNewAccount(boolean b) {
        editor.putBoolean("com.valdevio.zto.banbantaxi.pref.newAccount", b).apply();
    }

    public boolean getReinstallAccount() {
        return prefs.getBoolean("com.valdevio.zto.banbantaxi.pref.reinstallAccount", false);
    }

    public void setReinstallAccount(boolean b) {
        editor.putBoolean("com.valdevio.zto.banbantaxi.pref.reinstallAccount", b).apply();
    }

    public boolean getPreferenceSetting() {
        return prefs.getBoolean("com.valdevio.zto.banbantaxi.pref.preferenceSetting", false);
    }

    public void setPreferenceSetting(boolean b) {
        editor.putBoolean("com.valdevio.zto.banbantaxi.pref.preferenceSetting", b).apply();
    }

    public boolean getShowPromotion() {
        return prefs.getBoolean("com.valdevio.zto.banbantaxi.pref.showPromotion", false);
    }

    public void setShowPromotion(boolean b) {
        editor.putBoolean("com.valdevio.zto.banbantaxi.pref.showPromotion", b).apply();
    }

    public boolean getLatestShowReceipt() {
        return prefs.getBoolean("com.valdevio.zto.banbantaxi.pref.latest.showReceipt", false);
    }

    public void setLatestShowReceipt(boolean b) {
        editor.putBoolean("com.valdevio.zto.banbantaxi.pref.latest.showReceipt", b).apply();
    }

    public boolean getRegistrationPaymentMethod() {
        return prefs.getBoolean("com.valdevio.zto.banbantaxi.pref.registrationPaymentMethod", false);
    }

    public void setRegistrationPaymentMethod(boolean b) {
        editor.putBoolean("com.valdevio.zto.banbantaxi.pref.registrationPaymentMethod", b).apply();
    }

    public boolean getShowEncourageCardPopup() {
        return prefs.getBoolean("com.valdevio.zto.banbantaxi.pref.showEncourageCardPopup", false);
    }

    public void setShowEncourageCardPopup(boolean b) {
        editor.putBoolean("com.valdevio.zto.banbantaxi.pref.showEncourageCardPopup", b).apply();
    }

    public boolean getShowCoachPage() {
        return prefs.getBoolean("com.valdevio.zto.banbantexi.pref.waitlist.showCoachPage", false);
    }

    public void setShowCoachPage(boolean b) {
        editor.putBoolean("com.valdevio.zto.banbantexi.pref.waitlist.showCoachPage", b).apply();
    }

    public boolean getTouchCoachPage() {
        return prefs.getBoolean("com.valdevio.zto.banbantaxi.pref.waitlist.touchCoachPage", false);
    }

    public void setTouchCoachPage(boolean b) {
        editor.putBoolean("com.valdevio.zto.banbantaxi.pref.waitlist.touchCoachPage", b).apply();
    }

    /**
     * Returns -1 when no receipt id has been stored.
     */
    public long getLatestReceiptId() {
        return prefs.getLong("com.valdevio.zto.banbantaxi.pref.latest.receiptId", -1);
    }

    public void setLatestReceiptId(long latestReceiptId) {
        editor.putLong("com.valdevio.zto.banbantaxi.pref.latest.receiptId", latestReceiptId).apply();
    }

    public boolean getMenuBadgePoint() {
        return prefs.getBoolean("com.valdevio.zto.banbantexi.pref.menu.badge.point", false);
    }

    public void setMenuBadgePoint(boolean b) {
        editor.putBoolean("com.valdevio.zto.banbantexi.pref.menu.badge.point", b).apply();
    }

    /**
     * Stores the installed versionName under the previous-version key; if the package lookup
     * fails, the exception is logged and an empty string is stored in its place.
     */
    public void savePreviousAppVersion() {
        String appVersion = "";
        try {
            PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException("KNTPreference", "setPreviousAppVersion", e);
        }
        editor.putString("com.valdevio.zto.banbantexi.pref.previous.appVersion", appVersion).apply();
    }

    /**
     * Serialises the whole list with campaignsToJson and replaces any stored list, so callers must
     * pass every campaign they want to keep; a null list throws NullPointerException there.
     */
    public void setCampaigns(ArrayList<CampaignSetting> campaignSettings) {
        String campaignsJsonStr = campaignsToJson(campaignSettings);
        editor.putString("com.valdevio.zto.banbantaxi.pref.campaigns", campaignsJsonStr).apply();
    }

    /**
     * Builds a new list on each call, and returns it empty when nothing is stored.
     */
    public ArrayList<CampaignSetting> getCampaigns() {
        ArrayList<CampaignSetting> campaignSettings = new ArrayList<>();
        String jsonStr = prefs.getString("com.valdevio.zto.banbantaxi.pref.campaigns", "");
        if (jsonStr.equals("")) {
            return campaignSettings;
        }
        // A JSONException stops the loop and is logged, but the campaigns parsed before it are
        // still returned: if the third entry is not an object, the list holds the first two.
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                CampaignSetting campaignSetting = new CampaignSetting(jsonObject);
                campaignSettings.add(campaignSetting);
                // Logger prints only when its debug flag is set, yet this string is built on every
                // pass.
                Logger.logDebugMessage("KNTPreference", "getCampaignsMap: id = " + campaignSetting.getId() + " / dueDate = " + campaignSetting.getExposureDueDate() + " / isNeverShown = " + campaignSetting.isNeverShownAgain());
            }
        } catch (JSONException e) {
            Logger.logException("KNTPreference", "getCampaignsMap", e);
        }
        return campaignSettings;
    }

    /**
     * Parses the same stored array as getCampaigns but keys each setting by its id; when two
     * entries share an id, the later one replaces the earlier.
     */
    public HashMap<String, CampaignSetting> getCampaignsMap() {
        HashMap<String, CampaignSetting> campaignSettingsMap = new HashMap<>();
        String jsonStr = prefs.getString("com.valdevio.zto.banbantaxi.pref.campaigns", "");
        if (jsonStr.equals("")) {
            return campaignSettingsMap;
        }
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                CampaignSetting campaignSetting = new CampaignSetting(jsonObject);
                // Concatenating with "" turns the id into its string form, so lookups must use
                // strings such as "42", not numbers.
                campaignSettingsMap.put("" + campaignSetting.getId(), campaignSetting);
                Logger.logDebugMessage("KNTPreference", "getCampaignsMap: id = " + campaignSetting.getId() + " / dueDate = " + campaignSetting.getExposureDueDate() + " / isNeverShown = " + campaignSetting.isNeverShownAgain());
            }
        } catch (JSONException e) {
            Logger.logException("KNTPreference", "getCampaignsMap", e);
        }
        return campaignSettingsMap;
    }

    /**
     * Builds the array in list order from each item's toJsonObject; an empty list yields "[]",
     * which getCampaigns parses back to an empty list.
     */
    private String campaignsToJson(ArrayList<CampaignSetting> items) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < items.size(); i++) {
            CampaignSetting item = items.get(i);
            JSONObject jsonObject = item.toJsonObject();
            jsonArray.put(jsonObject);
        }
        return jsonArray.toString();
    }

}
