/*
 * Feeds Firebase data messages to the app's messaging service under Robolectric. It checks the
 * requests they cause, the notifications they post and the screens those notifications open. Each
 * push goes to a freshly built service that gets one start command, after which the test waits for
 * the app's work to settle.
 */
package com.valdevio.zto.banbantaxi.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.valdevio.zto.banbantaxi.AppTest;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.service.KNTFirebaseMessagingService;
import com.valdevio.zto.banbantaxi.view.PointActivity;
import com.valdevio.zto.banbantaxi.view.TaxiGetOffActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.server.StandInServer;

/** A push data message is acknowledged, broadcast to the open screen, notified by the app's rules and opens its screen. */
public class PushTest extends AppTest {
    /** Firebase delivers a data message to the app's messaging service; returns the requests the app made on it. */
    private List<String> push(String... data) {
        // Requests are counted before the push, so only the ones it caused are returned.
        int before = StandInServer.requests().size();
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Arguments alternate key and value, so an odd count throws on the last key.
        for (int i = 0; i < data.length; i += 2) message.putExtra(data[i], data[i + 1]);
        Robolectric.buildService(KNTFirebaseMessagingService.class, message).create().startCommand(0, 1);
        phone.waitForUser();
        List<String> all = StandInServer.requests();
        return all.subList(before, all.size());
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private void open(Notification n) throws Exception {
        // Sending the content intent acts as the user tapping the notification.
        n.contentIntent.send();
        phone.waitForUser();
    }

    @Test
    public void pushIsAckedNotifiedAndOpensTheScreenItNames() throws Exception {
        signedUp();
        startApp();
        phone.tap(R.id.ivOpenMenu);
        List<String> sent = push("type", "ETC", "action", "MOVE_NATIVE", "param", "MENU_POINT", "title", "Points", "body", "You got 500 points");
        // Expects exactly one request: the acknowledgement, whose userId 1 is the passenger
        // signedUp created on the freshly reset server.
        assertEquals("[POST /push-acks {\"userId\":1,\"userType\":\"P\",\"pushType\":\"ETC\"}]", sent.toString());
        assertEquals("Points", shadowOf(notifications().get(0)).getContentTitle());
        open(notifications().get(0));
        assertTrue(phone.describe().contains("You got 500 points"));
        assertTrue(phone.tapText("OK") instanceof PointActivity);
    }

    @Test
    public void homeInFrontFetchesTheStatusAgainAndShowsNoNotification() throws Exception {
        long id = signedUp();
        startApp();
        // A message with only this key makes no request at all, not even an acknowledgement.
        assertEquals("[]", push("af-uinstall-tracking", "1").toString());
        // With home in front, a type the app does not know still refetches the awaiter status and
        // sends nothing else.
        assertEquals("[GET /awaiters/" + id + "/status]", push("type", "NOT_A_STATUS", "title", "?").toString());
        List<String> sent = push("type", "TAXI_MATCHED", "title", "Taxi");
        assertTrue(sent.toString(), sent.contains("GET /awaiters/" + id + "/status") && sent.stream().anyMatch(r -> r.contains("TAXI_MATCHED")));
        // None of these pushes posted a notification while home was in front.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void ratingPushIsNotifiedEvenOnHomeAndOpensTheRideToRate() throws Exception {
        long id = signedUp();
        long call = StandInServer.addRide(id, 0);
        startApp();
        // Unlike TAXI_MATCHED, a rating push is notified with home in front, and opening it
        // reaches TaxiGetOffActivity for the ride.
        push("type", "DRIVER_ASSESSMENT", "callHistoryId", "" + call, "driverId", "501", "title", "Rate your driver");
        open(notifications().get(0));
        assertTrue(phone.top() instanceof TaxiGetOffActivity);
    }
}
