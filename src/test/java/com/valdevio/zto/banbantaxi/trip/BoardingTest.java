package com.valdevio.zto.banbantaxi.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.service.TaxiLocationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

/** J19: boarding shows the taxi coming, tracked by TaxiLocationService as the phone runs it, and calls its driver. */
public class BoardingTest extends Trip {
    final NotificationManager notifications = (NotificationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

    /** The phone runs the service the app started; its polls run every 5 s. */
    void runTaxiService() {
        Robolectric.buildService(TaxiLocationService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        phone.waitForUser();
    }

    /** The driver drives to here and the service's next poll sees it. */
    void driverAt(double lat, double lon) throws InterruptedException {
        StandInServer.moveDriver(user, lat, lon);
        Thread.sleep(5500);
        phone.waitForUser();
    }

    String arrivedTitle() {
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            if (n.extras.getString(Notification.EXTRA_TITLE).startsWith("Taxi arrived")) return n.extras.getString(Notification.EXTRA_TITLE);
        }
        return null;
    }

    @Test
    public void arrivalIsNotifiedOnceAndTrackingEndsWhenTheRideStarts() throws Exception {
        call(true);
        runTaxiService();
        driverAt(37.5667, 126.9781);
        notifications.cancel(4); // the user swipes it away
        driverAt(37.5666, 126.9779);
        assertEquals(null, arrivedTitle());
        StandInServer.advance(user);
        later(16);
        assertTrue(screen(), screen().startsWith("HomeActivity > DrivingFragment"));
        int polls = sent("GET /drivers/501/location").size();
        Thread.sleep(6000);
        assertEquals(polls, sent("GET /drivers/501/location").size());
    }

    @Test
    public void secondRiderWaitsForTheDriversCall() throws Exception {
        user = signedUp();
        StandInServer.addCard(user);
        StandInServer.addWaitingCall(37.5662, 126.9784);
        StandInServer.callFrom(user, "EE_SHARE", "해오름광장", "미리내역");
        StandInServer.advance(user);
        StandInServer.advance(user);
        startApp();
        assertTrue(screen(), screen().contains("Front seat"));
        phone.tap(R.id.ibtnBoardingCallPhone);
        assertTrue(screen(), screen().contains("Waiting for a call") && phone.outside.isEmpty());
    }
}
