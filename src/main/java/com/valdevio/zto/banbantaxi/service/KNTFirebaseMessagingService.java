/*
 * Receives Firebase Cloud Messaging pushes and token refreshes for the app. Each data message
 * becomes an app-wide broadcast carrying its parsed ride status and ids. It is acknowledged to the
 * server through postPushAck and shown as a system notification through AppUtil unless the home
 * screen is already in front. Some ride statuses also wake the screen briefly. A new token always
 * goes to AppsFlyer, and it is stored in AppPreferences with a changed flag only when it differs.
 */
package com.valdevio.zto.banbantaxi.service;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.PowerManager;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valdevio.zto.banbantaxi.BanBanApplication;
import com.valdevio.zto.banbantaxi.api.ApiClient;
import com.valdevio.zto.banbantaxi.api.ApiListener;
import com.valdevio.zto.banbantaxi.model2.ActionType;
import com.valdevio.zto.banbantaxi.model2.GearPosition;
import com.valdevio.zto.banbantaxi.model2.MenuType;
import com.valdevio.zto.banbantaxi.model2.RideStatus;
import com.valdevio.zto.banbantaxi.util.ApiUrls;
import com.valdevio.zto.banbantaxi.util.AppPreferences;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class KNTFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Shared notification helper; onMessageReceived passes it the raw payload and the current app
     * state.
     */
    private AppUtil notifier = new AppUtil();
    /**
     * True only when action parses to MOVE_NATIVE and param parses to MENU_POINT; an unknown enum
     * name or a null value makes valueOf throw, which is logged and treated as false.
     */
    private boolean shouldReloadPoints(Map<String, String> data) {
        if (!data.containsKey("action")) return false;
        if (!data.containsKey("param")) return false;
        try {
            ActionType action = ActionType.valueOf(data.get("action"));
            if (action == ActionType.MOVE_NATIVE && MenuType.valueOf(data.get("param")) == MenuType.MENU_POINT) return true;
        } catch (Exception e) {
            Logger.logException("KNTFirebaseMessagingService", "setBadge", e);
            return false;
        }

        return false;
    }

    /**
     * Tells the server that a push of pushType arrived by posting userId, userType and pushType as
     * JSON. The result is only logged, so callers never learn whether the ack succeeded.
     */
    public void postPushAck(GearPosition userType, RideStatus pushType) {
        Logger.logDebugMessage("KNTFirebaseMessagingService", "postFCMPushAck : " + userType.name() + " : " + pushType.name());
        try {
            long userId = AppPreferences.getInstance(getApplicationContext()).getUserId();

            // -1 means no stored user, so nothing is sent.
            if (userId == -1) {
                return;
            }
            JSONObject param = new JSONObject();
            param.put("userId", userId);
            param.put("userType", userType.name());
            param.put("pushType", pushType.name());

            ApiClient.getInstance().post(ApiUrls.pushAckUrl, 130001, param.toString(), new ApiListener() {
                @Override
                public void onError(int rootMethodCode, int code, String message, String location) {
                    Logger.logWithPosition("KNTFirebaseMessagingService", "postFCMPushAck", rootMethodCode, code, message, location);
                }

                @Override
                public void onSuccess(String resultJson) {
                    Logger.logDebugMessage("KNTFirebaseMessagingService", "postFCMPushAck : " + resultJson);
                }
            }, this);

        } catch (Exception e) {
            Logger.logException("KNTFirebaseMessagingService", "postFCMPushAck", e);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.logDebugMessage("KNTFirebaseMessagingService", "From:" + remoteMessage.getFrom());

        // AppsFlyer uninstall-tracking pushes are only logged: no broadcast, ack or notification
        // follows.
        if (remoteMessage.getData().containsKey("af-uinstall-tracking")) {
            // Don't care about uninstall tracking fcm messages
            Logger.logDebugMessage("KNTFirebaseMessagingService", "Message data payload: " + remoteMessage.getData());
        } else if (remoteMessage.getData().size() > 0) {
            Logger.logDebugMessage("KNTFirebaseMessagingService", "Message data payload: " + remoteMessage.getData());

            Intent broadcastIntent = new Intent("com.valdevio.zto.banbantaxi.fcm.broadcast.action");
            // Stays NONE when there is no type key or its value is not a RideStatus name, which
            // also skips the ack and every type-specific branch below.
            RideStatus type = RideStatus.NONE;
            if (remoteMessage.getData().containsKey("type")) {
                // These steps share one try, so a failure stops the rest: if callHistoryId is not
                // an integer, the type extra is already set but driverId and the ack are skipped.
                try {
                    type = RideStatus.valueOf(remoteMessage.getData().get("type"));
                    broadcastIntent.putExtra("fcmPayloadType", type);

                    if (remoteMessage.getData().containsKey("callHistoryId")) {
                        int callHistoryId = Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("callHistoryId")));
                        broadcastIntent.putExtra("fcmPayloadMatchingHistoryId", callHistoryId);
                    }

                    if (remoteMessage.getData().containsKey("driverId")) {
                        int driverId = Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("driverId")));
                        broadcastIntent.putExtra("fcmPayloadDriverId", driverId);
                    }

                    // Runs only after type and any ids have parsed, and always reports
                    // GearPosition.P as the user type.
                    postPushAck(GearPosition.P, type);

                } catch (Exception e) {
                    Logger.logException("KNTFirebaseMessagingService", "onMessageReceived", e);
                }
            }

            if (type == RideStatus.ETC) {
                // An Intent extra needs a Serializable map, so a HashMap is passed as is and any
                // other Map is copied into one.
                if (remoteMessage.getData() instanceof HashMap) {
                    broadcastIntent.putExtra("fcmPayloadData", (HashMap)remoteMessage.getData());
                } else {
                    broadcastIntent.putExtra("fcmPayloadData", new HashMap(remoteMessage.getData()));
                }

                // The badge is saved to preferences before the broadcast goes out, so receivers
                // that read it see the new value.
                if (shouldReloadPoints(remoteMessage.getData())) {
                    AppPreferences.getInstance(getApplicationContext()).setMenuBadgePoint(true);
                    broadcastIntent.putExtra("fcmPayloadReloadPointInfo", true);
                }
            }

            // Sent before the notification decision, so in-app receivers get every data push
            // whether or not a notification is shown.
            sendBroadcast(broadcastIntent);

            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            Logger.logDebugMessage("KNTFirebaseMessagingService" , "CURRENT Activity : " + (taskInfo.size() > 0 ? taskInfo.get(0).topActivity.getClassName() : "NONE"));

            BanBanApplication application = (BanBanApplication)getBaseContext().getApplicationContext();
            // Notify unless the app is in front with the home screen on top, driver assessments always
            if ((application.getAppState() != BanBanApplication.AppState.FOREGROUND && application.getAppState() != BanBanApplication.AppState.RETURNED_TO_FOREGROUND)
                    || (taskInfo.size() > 0 && !taskInfo.get(0).topActivity.getClassName().equals("com.valdevio.zto.banbantaxi.view.HomeActivity"))
                    || type == RideStatus.DRIVER_ASSESSMENT) {
                // Example: with the app in FOREGROUND and HomeActivity on top, TAXI_MATCHED shows
                // no notification but DRIVER_ASSESSMENT does; in BACKGROUND every data push is
                // notified.
                notifier.sendPushNotification(this, remoteMessage.getData(), application.getAppState());
            }

            if (type == RideStatus.TAXI_MATCHED || type == RideStatus.MATE_CANCEL_REQUEST || type == RideStatus.NO_SHOW || type == RideStatus.MATE_NO_SHOW) {
                // Matched, cancel and no-show statuses turn the screen on dimly; the 3-second
                // timeout releases the lock without an explicit release call.
                PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
                wl.acquire(3000/*3 Seconds*/);
            }
        }

    }

    @Override
    public void onNewToken(String token) {
        Logger.logDebug("onNewToken token: " + token);

        AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(), token);
        String oldToken = AppPreferences.getInstance(getApplicationContext()).getFcmToken();
        // Only a non-null token that differs from the stored one is saved, and the changed flag
        // stays set for code that reads it later.
        if (token != null && (oldToken == null || !token.equals(oldToken))) {
            AppPreferences.getInstance(getApplicationContext()).setFcmToken(token);
            AppPreferences.getInstance(getApplicationContext()).setFcmTokenChanged(true);
        }

    }
}
