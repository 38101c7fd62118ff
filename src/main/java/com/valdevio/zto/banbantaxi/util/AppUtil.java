/*
 * Helpers for screen navigation, push notifications, number and phone formatting, unit conversion,
 * image download, version comparison, JSON conversion and analytics logging. Most methods read
 * only their arguments and static settings from ApiUrls, so they can be called in any order.
 * openMenu maps a MenuType to one of the private open*Screen helpers, each of which starts an
 * activity by class. downloadImages turns URL strings into URL objects and hands them to
 * ImageDownloadTask, which decodes bitmaps off the main thread and reports through a ListCallback.
 * sendPushNotification turns a push data map into a system notification whose tap opens the app
 * with payload extras.
 */
package com.valdevio.zto.banbantaxi.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.valdevio.zto.banbantaxi.BanBanApplication;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.model2.MenuType;
import com.valdevio.zto.banbantaxi.model2.RideStatus;
import com.valdevio.zto.banbantaxi.view.CardActivity;
import com.valdevio.zto.banbantaxi.view.HomeActivity;
import com.valdevio.zto.banbantaxi.view.MyInfoActivity;
import com.valdevio.zto.banbantaxi.view.PointActivity;
import com.valdevio.zto.banbantaxi.view.PreferenceActivity;
import com.valdevio.zto.banbantaxi.view.SettingActivity;
import com.valdevio.zto.banbantaxi.view.SplashActivity;
import com.valdevio.zto.banbantaxi.view.UsageHistoryActivity;
import com.valdevio.zto.banbantaxi.view.WebViewActivity;
import com.valdevio.zto.banbantaxi.viewmodel.ListCallback;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields, so any instance behaves the same and a fresh one can be created per call.
 */
public class AppUtil {
    private void openCardScreen(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, CardActivity.class);
        context.startActivity(intent);
    }

    /**
     * Unlike openNoticeScreen and openWebView, this also sends the menu type name and the dark
     * action bar flag.
     */
    private void openInviteScreen(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, WebViewActivity.class);
        intent.putExtra("webviewTitle", context.getString(R.string.menu_label_invite));
        intent.putExtra("webviewUrl", ApiUrls.inviteUrl);
        intent.putExtra("menuType", MenuType.MENU_INVITE.name());
        intent.putExtra("webviewDarkActionBar", true);
        context.startActivity(intent);
    }

    private void openMyInfoScreen(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, MyInfoActivity.class);
        context.startActivity(intent);
    }

    private void openNoticeScreen(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, WebViewActivity.class);
        intent.putExtra("webviewTitle", context.getString(R.string.menu_label_notice));
        intent.putExtra("webviewUrl", ApiUrls.noticeUrl);
        context.startActivity(intent);
    }

    private void openPointScreen(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, PointActivity.class);
        context.startActivity(intent);
    }

    private void openPreferenceScreen(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, PreferenceActivity.class);
        context.startActivity(intent);
    }

    private void openSettingScreen(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, SettingActivity.class);
        context.startActivity(intent);
    }

    private void openUsageHistoryScreen(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, UsageHistoryActivity.class);
        context.startActivity(intent);
    }

    /**
     * data must hold the push payload as strings; title and body become the notification text, and
     * the other keys become intent extras.
     */
    public void sendPushNotification(Context context, Map<String, String> data, BanBanApplication.AppState appStatus) {
        Logger.logDebugMessage("Util", "sendPushNotification: appStatus = " + (appStatus != null ? appStatus.name() : "null"));

        RideStatus fcmDataType = RideStatus.NONE;

        // A type value that is not a RideStatus constant name makes valueOf throw
        // IllegalArgumentException, which is not caught here.
        if( data.containsKey("type")) {
            fcmDataType = RideStatus.valueOf( data.get("type"));
        }

        Class<?> mainClass = SplashActivity.class;

        // A BACKGROUND state opens HomeActivity directly; any other state, including null, goes
        // through SplashActivity.
        if( appStatus == BanBanApplication.AppState.BACKGROUND )
            mainClass = HomeActivity.class;

        // Every non-ETC push shares id 1, so each new one replaces the previous notification
        // instead of stacking.
        int notificationId = 1;
        Intent intent = new Intent(context, mainClass);
        // The enum is stored as a Serializable extra, so the receiver has to read it back as a
        // RideStatus.
        intent.putExtra( "fcmPayloadType", fcmDataType);

        if (data.containsKey("callHistoryId")) {
            // Integer.parseInt throws NumberFormatException on a non-numeric id, and
            // requireNonNull throws if the key maps to null.
            intent.putExtra("fcmPayloadMatchingHistoryId", Integer.parseInt(Objects.requireNonNull(data.get("callHistoryId"))) );
        }

        if (data.containsKey("driverId")) {
            intent.putExtra("fcmPayloadDriverId", Integer.parseInt(Objects.requireNonNull(data.get("driverId"))) );
        }

        // NEW_TASK is required because the context may not be an activity; CLEAR_TOP removes any
        // activities above an existing instance of the target.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if( fcmDataType == RideStatus.ETC) {
            // ETC pushes get an id taken from uptime, so they stack; for example, an uptime of
            // 123456789 ms gives id 23456789.
            notificationId = (int)(SystemClock.uptimeMillis() % 99999999);
            // putExtra needs a Serializable map, so a non-HashMap Map is copied into a HashMap.
            HashMap<String, String> dataMap = data instanceof HashMap ? (HashMap<String, String>) data : new HashMap<>(data);
            intent.putExtra("fcmPayloadData", dataMap);
        }

        // The request code equals the notification id, and FLAG_CANCEL_CURRENT cancels an earlier
        // PendingIntent with that code, so the latest extras win.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification notification;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O a channel is required; creating one that already exists does not reset
        // settings the user has changed.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            String channelId = "banban_service_channel";
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    "BanbanTaxi Service Channel", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
            notificationBuilder.setSmallIcon(context.getApplicationInfo().icon);
            notificationBuilder.setContentTitle(data.get("title"));
            notificationBuilder.setContentText(data.get("body"));
            notificationBuilder.setVibrate(null);
            notificationBuilder.setWhen(System.currentTimeMillis());
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setDefaults(Notification.DEFAULT_ALL);

            notificationBuilder.setCategory("msg");

            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            notification = notificationBuilder.build();
        }
        else {
            // Before O, priority is set on the notification itself, since channels do not exist.
            notification = new Notification.Builder(context)
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setContentTitle(data.get("title"))
                    .setContentText(data.get("body"))
                    .setVibrate(null)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build();
        }

        // Posting with an id already shown updates that notification in place.
        notificationManager.notify(notificationId, notification);
    }

    public void callDialer(Context context, String phone) {
        String uri = "tel:" + Uri.encode(phone);

        // Returns quietly when there is no context, so callers need not check.
        if( context == null ) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
        // Starts only if some app handles ACTION_DIAL; otherwise nothing happens and no exception
        // is raised.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    public void cancelNotification(Activity context, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    /**
     * Groups digits by threes from the right; for example, -1234567 is stripped to 1234567, builds
     * ",567", then ",234,567", then "1,234,567", and finally gets "-1,234,567".
     */
    public String formatWithCommas(long num) {
        boolean isNegative = (num < 0);

        String fin = "";
        String str_num = num + "";
        // The sign is removed so the grouping loop sees digits only, and it is added back at the
        // end.
        str_num = str_num.replaceAll("-", "");

        int len = str_num.length();
        while (len > 3) {
            fin = "," + str_num.substring(len - 3, len) + fin;
            len -= 3;
        }
        fin = str_num.substring(0, len) + fin;
        return isNegative ? "-" + fin : fin;
    }

    public float pxToDp(Context context, float px) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Divides by the density scale relative to 160 dpi; at 480 dpi the scale is 3, so 300 px
        // gives 100 dp.
        float dp = px / (displayMetrics.densityDpi / 160f);
        return dp;
    }

    public int dpToPixels(Context context, float dp) {
        Resources r = context.getResources();
        // The cast truncates, so 10.5 dp at a scale of 1.5 gives 15.75, which becomes 15 px.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return px;
    }

    public String formatPhoneNumber(String phoneNumber) {
        try {
            // Splits off the first three and last four characters; "01012345678" becomes
            // "010-1234-5678". Exactly 7 characters give an empty middle group. Shorter input or
            // null throws, and an empty string is returned.
            String str = phoneNumber.substring(0, 3) + "-" + phoneNumber.substring(3, phoneNumber.length() - 4) + "-" + phoneNumber.substring(phoneNumber.length() - 4, phoneNumber.length());
            return str;
        } catch (Exception e) {
            Logger.logException( "Util", "phoneNumberFormat", e);
            return "";
        }
    }

    /**
     * Each slot keeps its index, so the bitmap list the callback gets lines up with imageUrl.
     */
    public void downloadImages(Context context, ArrayList<String> imageUrl, ListCallback callback) {
        try {

            URL[] urImages = new URL[imageUrl.size()];


            for (int i = 0; i < urImages.length; i++) {
                // Null or empty entries stay null and are skipped by the task, which leaves a null
                // bitmap at that index.
                if (imageUrl.get(i) == null || imageUrl.get(i).isEmpty()) urImages[i] = null;
                else urImages[i] = new URL(imageUrl.get(i));
            }

            (new ImageDownloadTask(context, callback)).execute(urImages);
        } catch (MalformedURLException e) {
            Logger.logException("Util", "downloadImage", e);
            // A single malformed URL aborts the whole batch before any download starts.
            callback.onError(30006, 1000, context.getApplicationContext().getString(R.string.common_error_alert_msg_unknown_error), null);
        }
    }

    /**
     * Returns 0 when either location is null, so 0 also stands for an unknown distance.
     */
    public float distanceMeters(Location startPosition, Location endPosition) {

        float distance = 0;
        if (startPosition != null && endPosition != null) {
            float results[] = new float[2];
            // results[0] receives the distance in meters; the second slot receives the initial
            // bearing, which is unused here.
            Location.distanceBetween(startPosition.getLatitude(), startPosition.getLongitude(), endPosition.getLatitude(), endPosition.getLongitude(), results);
            distance = results[0];
        }
        return distance;
    }

    /**
     * Downloads in doInBackground and reports in onPostExecute on the main thread, so the callback
     * can touch views.
     */
    private class ImageDownloadTask extends AsyncTask<URL, Void, ArrayList<Bitmap>> {

        ListCallback callback;
        Context context;
        /**
         * Counts only downloads that threw; null slots and undecodable images are not counted.
         */
        int failedCount;
        public ImageDownloadTask(Context context, ListCallback downloadCallback){
            this.callback = downloadCallback;
            this.context = context;
        }

        @Override
        protected ArrayList<Bitmap> doInBackground(URL... url) {

            ArrayList<Bitmap> bmpList = new ArrayList<>();
            
            for (int i = 0; i < url.length; i++) {
                if (url[i] != null) {
                    String imageUrl = url[i].toString();
                    Logger.logDebugMessage("Util", "DownloadImageTask:" + imageUrl);
                    try {
                        URL newurl = new URL(imageUrl);
                        Bitmap mIcon_val;
                        try (InputStream in = newurl.openStream()) {
                            // decodeStream returns null for data it cannot decode, so that slot
                            // holds null without counting as a failure.
                            mIcon_val = BitmapFactory.decodeStream(in);
                        }
                        // Every branch appends exactly one entry per iteration, so index i is
                        // always the current list size.
                        bmpList.add(i, mIcon_val);
                    } catch (Exception e) {
                        Logger.logException("Util", "DownloadImageTask.doInBackground", e);
                        failedCount++;
                        bmpList.add(i, null);
                    }
                } else {
                    bmpList.add(i, null);
                }
            }
            return bmpList;
        }

        @Override
        protected void onPostExecute(ArrayList<Bitmap> result) {

            ArrayList<Bitmap> temp = new ArrayList<>();
            // An empty list means no images were requested; a failed download yields a null bitmap
            // at its index. An empty list, or one where every download failed, becomes error 30006.
            if (failedCount < result.size()) {

                // Success can still include null bitmaps, so callers must check each entry.
                callback.onSuccess(result);
            } else {
                callback.onError(30006, 1000, context.getApplicationContext().getString(R.string.common_error_alert_msg_unknown_error), null);
            }
        }
    }

    /**
     * Plain planar distance in the units of the arguments; (0,0) to (3,4) gives 5.
     */
    public double euclideanDistance(float a1, float b1, float a2, float b2) {
        return Math.sqrt(Math.pow(Math.abs(a1 - a2), 2) + Math.pow(Math.abs(b1 - b2), 2));
    }

    /**
     * Compares the installed versionName with targetVersion through isVersionLower; if the package
     * cannot be found, the result is false.
     */
    public boolean isCurrentVersionUnderTarget(Context context, String targetVersion) {

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String currentVersion = packageInfo.versionName;
            Logger.logDebug("currentVersion: " + currentVersion + " | targetVersion: " + targetVersion);
            return isVersionLower(currentVersion, targetVersion);
        }catch( PackageManager.NameNotFoundException e) {
            Logger.logException("Util", "isCurrentVersionUnderTargetVersion", e);
            return false;
        }
    }

    /**
     * Compares up to three dot-separated numeric parts in order. For example, "1.2.3" is lower
     * than "1.3.0" at the second part. "1.2" against "1.2.1" is false, because a missing part ends
     * the comparison.
     */
    public boolean isVersionLower(String previousVersion, String targetVersion) {
        Logger.logDebug("previousVersion: " + previousVersion + " | targetVersion: " + targetVersion);

        String [] previousVersionArray = previousVersion.split("\\.");
        String [] targetVersionArray = targetVersion.split("\\.");


        if(previousVersionArray.length > 0 && targetVersionArray.length > 0) {

            if(Integer.parseInt(previousVersionArray[0]) < Integer.parseInt(targetVersionArray[0]))
                return true;
            else if(Integer.parseInt(previousVersionArray[0]) == Integer.parseInt(targetVersionArray[0])) {
                if(previousVersionArray.length > 1 && targetVersionArray.length > 1) {
                    if(Integer.parseInt(previousVersionArray[1]) < Integer.parseInt(targetVersionArray[1])) {
                        return true;
                    }
                    else if(Integer.parseInt(previousVersionArray[1]) == Integer.parseInt(targetVersionArray[1])) {
                        if(previousVersionArray.length > 2 && targetVersionArray.length > 2) {
                            // The third part decides only when both earlier parts are equal; parts
                            // after the third are ignored.
                            return Integer.parseInt(previousVersionArray[2]) < Integer.parseInt(targetVersionArray[2]);
                        }
                    }
                }
            }
        }
        // Reached when the versions are equal, when the first is higher, or when one runs out of
        // parts first.
        return false;
    }

    /**
     * The argument is parsed as JSON object text. A parse error gives an empty map, and a failure
     * partway through keeps the keys already added.
     */
    public HashMap<String, String> jsonToHashMap(String path) {

        Logger.logDebugMessage("Util", "getJsonStringFromHashMap: Data Map = " + path);

        HashMap<String, String> map = new HashMap<>();

        try {
            JSONObject json = new JSONObject(path);
            Iterator<String> keys = json.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.getString(key));
            }
        }catch (JSONException e) {
            Logger.logException("Util", "getHashMapFromJsonObject", e);
        }

        return map;
    }

    /**
     * A null key makes the JSONObject constructor throw NullPointerException, and null is returned
     * instead of text.
     */
    public String hashMapToJson(HashMap<String, String> map) {
        Logger.logDebugMessage("Util", "getJsonStringFromHashMap: Data Map = " + map);

        try {
            JSONObject json = new JSONObject(map);
            return json.toString();
        }
        catch( NullPointerException ex) {
            Logger.logException("Util", "getJsonStringFromHashMap", ex);
            return null;
        }
    }

    public void logEvent(Activity activity, String event) {
        logEventWithBundle(activity, event, null);
    }

    /**
     * Skips logging when the activity is null or finishing; the cast needs the application to be a
     * BanBanApplication.
     */
    public void logEventWithBundle(Activity activity, String event, Bundle bundle) {
        if(activity == null) return;
        if(!activity.isFinishing()) {
            sendAnalyticsEvent((BanBanApplication)activity.getApplication(), event, bundle);
        }
    }

    public void sendAnalyticsEvent(BanBanApplication application, String event, Bundle bundle) {
        // The ApiUrls flag turns every analytics event off at once.
        if(!ApiUrls.analyticsEnabled) return;
        FirebaseAnalytics firebaseAnalytics = application.getAnalytics();
        firebaseAnalytics.logEvent(event, bundle);
    }

    /**
     * Menu types without a case here start nothing.
     */
    public void openMenu(MenuType menuType, Context mContext) {

        switch (menuType) {
            case MENU_MYINFO:
                openMyInfoScreen(mContext);
                break;
            case MENU_PREFER:
                openPreferenceScreen(mContext);
                break;
            case MENU_USAGE_HISTORY:
                openUsageHistoryScreen(mContext);
                break;
            case MENU_CARD:
                openCardScreen(mContext);
                break;
            case MENU_POINT:
                openPointScreen(mContext);
                break;
            case MENU_SETTING:
                openSettingScreen(mContext);
                break;
            case MENU_INVITE:
                openInviteScreen(mContext);
                break;
            case MENU_NOTICE:
                openNoticeScreen(mContext);
                break;
        }

    }

    /**
     * Sends only the URL extra, with no title or menu type.
     */
    public void openWebView(Context context, String url){

        Intent intent = new Intent();
        intent.setClass(context, WebViewActivity.class);
        intent.putExtra("webviewUrl", url);

        context.startActivity(intent);
    }
}
