/*
 * Tests the boarding screen after a call is matched, reached through call or sharedRideMatched.
 * driverAt moves the driver on the server and sleeps in real time so the location service's next
 * poll sees the new position. Arrival is detected from the titles of the posted notifications. The
 * After method clears the current fragment so the service's next poll ends it once a test is over.
 */
package com.valdevio.zto.banbantaxi.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import com.valdevio.zto.banbantaxi.BanBanApplication;
import com.valdevio.zto.banbantaxi.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

/** Boarding shows the taxi coming, tracked by TaxiLocationService as the phone runs it, and calls its driver. */
public class BoardingTest extends Trip {
    /**
     * The Robolectric shadow of this manager lists every notification the app posted.
     */
    final NotificationManager notifications = (NotificationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

    /** The driver drives to here and the service's next poll sees it. */
    void driverAt(double lat, double lon) throws InterruptedException {
        // A real 5.5 s sleep is used instead of idling the looper, so time passes for the
        // service's next poll; waitForUser then lets the screen apply the result.
        StandInServer.moveDriver(user, lat, lon);
        Thread.sleep(5500);
        phone.waitForUser();
    }

    String arrivedTitle() {
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            // Returns the first title starting with Taxi arrived, or null when no such
            // notification was posted.
            if (n.extras.getString(Notification.EXTRA_TITLE).startsWith("Taxi arrived")) return n.extras.getString(Notification.EXTRA_TITLE);
        }
        return null;
    }

    @After
    public void phoneOff() {
        ((BanBanApplication) RuntimeEnvironment.getApplication()).setCurrentFragment(null); // the service's next poll ends it
    }

    @Test
    public void taxiIsFollowedUntilItArrives() throws Exception {
        call(false);
        shows("HomeActivity > BoardingFragment", "서울31바4507", "중형 세단 ∙ 이도윤");
        // Before the driver moves the pin shows the time away and no arrival notification exists.
        assertEquals("4 min away|", pins());
        assertEquals(null, arrivedTitle());
        // Moving the driver changes the pin to Arrived and posts the arrival notification with the
        // plate number.
        driverAt(37.5667, 126.9781);
        assertEquals("Arrived|", pins());
        assertEquals("Taxi arrived (서울31바4507)", arrivedTitle());
        phone.tap(R.id.ibtnBoardingCallPhone);
        // Uri.decode turns the encoded tel data back into the dialed text.
        assertEquals("tel:*23#01055500501", Uri.decode(phone.outside.get(0).getDataString()));
    }

    @Test
    public void arrivalIsNotifiedOnceAndTrackingEndsWhenTheRideStarts() throws Exception {
        call(true);
        driverAt(37.5667, 126.9781);
        // After the posted notification is cancelled, a further move must post no new one, so
        // arrival is notified only once.
        notifications.cancel(4); // the user swipes it away
        driverAt(37.5666, 126.9779);
        assertEquals(null, arrivedTitle());
        StandInServer.advance(user);
        shows("HomeActivity > DrivingFragment");
        // Once the ride starts, the driver-location request count must stay the same over 6 s of
        // real time, so tracking has stopped.
        int polls = sent("GET /drivers/501/location").size();
        Thread.sleep(6000);
        assertEquals(polls, sent("GET /drivers/501/location").size());
    }

    @Test
    public void secondRiderWaitsForTheDriversCall() throws Exception {
        // The second rider's call button shows a waiting message and sends nothing outside the
        // app.
        sharedRideMatched(true);
        shows("Front seat");
        phone.tap(R.id.ibtnBoardingCallPhone);
        shows("Waiting for a call");
        assertTrue(phone.outside.isEmpty());
    }
}
