/*
 * Foreground service that polls the server for one driver's location while the boarding screen is
 * shown. onStartCommand reads the driver id, taxi number and passenger position from the intent
 * and makes the first request. Each response broadcasts the driver position if it changed and
 * schedules the next poll 5 seconds later on a single Timer. The estimated minutes to arrival,
 * measured from the passenger's position, decide a one-time arrival notification. Polling ends
 * when the current fragment is no longer BoardingFragment or the service is destroyed.
 */
package com.valdevio.zto.banbantaxi.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.valdevio.zto.banbantaxi.BanBanApplication;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.api.ApiClient;
import com.valdevio.zto.banbantaxi.api.ApiListener;
import com.valdevio.zto.banbantaxi.util.ApiUrls;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.util.Logger;
import com.valdevio.zto.banbantaxi.view.HomeActivity;
import com.valdevio.zto.banbantaxi.view.boarding.BoardingFragment;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class TaxiLocationService extends Service {

	/**
	 * Latest scheduled task, kept so onDestroy can cancel it.
	 */
	private TimerTask pollTask;
	private long driverId;
	private String taxiLabel;
	/**
	 * Passenger position from the start intent; every distance estimate is measured from it.
	 */
	private Location lastLocation;
	/**
	 * Last JSON body that was broadcast; an identical response is not broadcast again.
	 */
	private String lastResponse;
	private int startId;
	/**
	 * Limits the arrival notification to one showing per service instance.
	 */
	private boolean alertShown = false;
	private final Timer pollTimer = new Timer();
	/**
	 * Read on the timer thread and in network callbacks, and set in onDestroy under the same lock
	 * that schedulePoll uses.
	 */
	private volatile boolean destroyed = false;

	private TimerTask createPollTask()	{
		return new TimerTask() {
			@Override
			public void run() {
				BanBanApplication bbApp = (BanBanApplication)getBaseContext().getApplicationContext();
				// Clearing the cached response while the app is in the background makes the next
				// successful poll broadcast again, even if the position is unchanged.
				if (bbApp.getAppState() == BanBanApplication.AppState.BACKGROUND) {
					lastResponse = "";
				}
				// Polling continues only while the boarding screen is current; any other fragment
				// stops the service, which then runs onDestroy.
				if (!(bbApp.getCurrentFragment() instanceof BoardingFragment)) {
					stopSelf();
				} else {
					requestDriverLocations();
				}
			}
		};
	}

	private void requestDriverLocations() {
		Logger.logErrorMessage("TaxiLocationService", "getDriverLocations: StartId = " + startId);
		// Uses the driverId set by onStartCommand, which is -1 if the intent had none.
		String url = String.format(ApiUrls.driverLocationsUrl, driverId);
		ApiClient.getInstance().get(url, 30007, new ApiListener() {
			@Override
			public void onError(int rootMethodCode, int code, String message, String location) {
				Logger.logWithPosition("TaxiLocationService", "getDriverLocations", rootMethodCode, code, message, location);
				// Errors retry with delta 10, above the alert threshold, so a failed request never
				// triggers the arrival notification.
				schedulePoll(10);
			}

			@Override
			public void onSuccess(String resultJson) {
				try {
					JSONObject json = new JSONObject(resultJson);
					// lon and lat must both be present as numbers; otherwise the catch below logs
					// and retries.
					Location driverLoc = new Location("");
					driverLoc.setLongitude(json.getDouble("lon"));
					driverLoc.setLatitude(json.getDouble("lat"));

					if (!resultJson.equals(lastResponse)) {
						lastResponse = resultJson;

						Intent broadcastIntent = new Intent("com.valdevio.zto.banbantaxi.taxilocation.broadcast.action");
						broadcastIntent.putExtra("taxiLocationLongitude", driverLoc.getLongitude());
						broadcastIntent.putExtra("taxiLocationLatitude", driverLoc.getLatitude());

						sendBroadcast(broadcastIntent);
					}
					AppUtil util = new AppUtil();
					float distance = util.distanceMeters(lastLocation, driverLoc);

					// Example: 660 m gives 3.0 minutes and no alert; 300 m gives about 1.36, which
					// the cast truncates to 1 and which shows the alert.
					float arrivalMinutes = distance / 220.0F; // 13km/hour
					schedulePoll((int)arrivalMinutes);
				} catch (Exception e) {
					Logger.logException("TaxiLocationService", "getDriverLocations", e);
					schedulePoll(10);
				}
			}
		}, this);
	}

	private void showArrivedNotification() {
		// Turns the screen on dimly for 3 seconds so the arrival notice is seen; the timeout
		// releases the lock.
		PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
		wl.acquire(3000/*3 Seconds*/);

		Intent inshare = new Intent(this, HomeActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this,0, inshare, PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(this.NOTIFICATION_SERVICE);
		Notification noti;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mNotificationManager.createNotificationChannel(
					new NotificationChannel("banban_service_channel",
							"BanbanTaxi Service Channel", NotificationManager.IMPORTANCE_HIGH));

			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "banban_service_channel");
			builder.setSmallIcon(this.getApplicationInfo().icon);
			builder.setContentTitle(String.format(getString(R.string.noti_taxi_location_service_arrived_title), taxiLabel));
			builder.setContentText(getString(R.string.noti_taxi_location_service_arrived_msg));
			builder.setVibrate(null);
			builder.setWhen(System.currentTimeMillis());
			builder.setContentIntent(contentIntent);
			builder.setAutoCancel(true);
			builder.setDefaults(Notification.DEFAULT_ALL);
			builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
			builder.setPriority(NotificationCompat.PRIORITY_HIGH);
			builder.setVisibility(Notification.VISIBILITY_PUBLIC);

			noti = builder.build();
		} else {
			noti = new Notification.Builder(this)
					.setSmallIcon(this.getApplicationInfo().icon)
					.setContentTitle(String.format(getString(R.string.noti_taxi_location_service_arrived_title), taxiLabel))
					.setContentText(getString(R.string.noti_taxi_location_service_arrived_msg))
					.setVibrate(null)
					.setWhen(System.currentTimeMillis())
					.setPriority(Notification.PRIORITY_HIGH)
					.setDefaults(Notification.DEFAULT_ALL)
					.setContentIntent(contentIntent).setAutoCancel(true).build();
		}
		// Id 4 is the arrival notice, separate from foreground id 3; onDestroy cancels both.
		mNotificationManager.notify(4, noti);
	}

	@Override
	public IBinder onBind(Intent intent) {
	    // The service is only started, never bound.
	    return null;
	}
	
	@Override
	public void onCreate() {
	    super.onCreate();
		Logger.logDebugMessage("TaxiLocationService", "Create location service");
	}

	/**
	 * Builds the persistent notification passed to startForeground on Android O and later; tapping
	 * it, or the arrival notice, opens HomeActivity.
	 */
	private Notification createForegroundNotification() {
		Intent inshare = new Intent(this, HomeActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this,0, inshare, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification noti;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(this.NOTIFICATION_SERVICE);
			NotificationChannel chan = new NotificationChannel("banban_service_channel", "BanbanTaxi Service Channel", NotificationManager.IMPORTANCE_DEFAULT);
			mNotificationManager.createNotificationChannel(chan);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "banban_service_channel");
			builder.setSmallIcon(this.getApplicationInfo().icon);
			builder.setContentTitle(getString(R.string.noti_taxi_location_service_title));
			builder.setContentText(getString(R.string.noti_taxi_location_service_msg));
			builder.setVibrate(null);
			builder.setPriority(NotificationCompat.PRIORITY_HIGH);
			builder.setContentIntent(contentIntent);
			noti = builder.build();
		} else {
			noti = new Notification.Builder(this)
					.setSmallIcon(this.getApplicationInfo().icon)
					.setContentTitle(getString(R.string.noti_taxi_location_service_title))
					.setContentText(getString(R.string.noti_taxi_location_service_msg))
					.setVibrate(null)
					.setPriority(Notification.PRIORITY_HIGH)
					.setContentIntent(contentIntent).build();
		}

		return noti;
	}

	/**
	 * delta only decides the one-time arrival alert. The next poll always runs 5 seconds later on
	 * the service's Timer, which onDestroy cancels. pollTask keeps only the latest task.
	 */
	private void schedulePoll(int delta) {
		if (destroyed) {
			return;
		}
		// delta is whole minutes to arrival, so 0 or 1 counts as arriving.
		if (delta <= 1) {
			if (!alertShown) {
				alertShown = true;
				showArrivedNotification();
			}
		}
		// Checking destroyed again under the lock that onDestroy holds while cancelling keeps a
		// late callback off a cancelled Timer, where schedule would throw IllegalStateException.
		synchronized (this) {
			if (!destroyed) {
				pollTimer.schedule(pollTask = createPollTask(), 5000);
			}
		}
	}

	@SuppressLint("MissingPermission")
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.logDebugMessage("TaxiLocationService", "Starting TaxiLocationService service");

		// Kept only for logging in requestDriverLocations.
		this.startId = startId;

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Foreground status is requested only on Android O and later; earlier versions run
			// without this notification.
			startForeground(3, createForegroundNotification());
		}

    driverId = intent.getLongExtra("driverId", -1);
    // A missing or empty taxi number gives an empty label; otherwise it is wrapped in parentheses
    // for the arrival title, e.g. "(1234)".
    if (intent.getStringExtra("taxiNumber") == null || intent.getStringExtra("taxiNumber").equals("")) {
    	taxiLabel = "";
	} else {
		taxiLabel = "(" + intent.getStringExtra("taxiNumber") + ")";
	}
		// Missing coordinates default to -1, which the distance estimate then uses as a real
		// position.
		double currentLat = intent.getDoubleExtra("currentLatitude", -1);
    double currentLon = intent.getDoubleExtra("currentLongitude", -1);
    lastLocation = new Location("");
    lastLocation.setLatitude(currentLat);
    lastLocation.setLongitude(currentLon);

	  // The first poll runs at once; later ones are chained by schedulePoll from the response
	  // callbacks.
	  requestDriverLocations();

	  // If killed, restart the service with the last delivered intent.
	  return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {

		Logger.logDebugMessage("TaxiLocationService", "Stopping the " + getClass().getSimpleName());
		// The most recently scheduled task and the poll timer are cancelled.
		if (pollTask != null) {
			pollTask.cancel();
		}
		synchronized (this) {
			destroyed = true;
			pollTimer.cancel();
		}
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(this.NOTIFICATION_SERVICE);
		// Removes the foreground notification (3) and the arrival notification (4).
		mNotificationManager.cancel(3);
		mNotificationManager.cancel(4);
		stopForeground(true);
		stopSelf();
		super.onDestroy();
	}
}
