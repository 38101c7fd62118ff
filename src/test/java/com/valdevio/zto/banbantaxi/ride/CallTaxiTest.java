/*
 * Tests calling a taxi from home through RideTest helpers: the fields of the call request, the
 * status poll interval while matching, and the dialogs for calls that are refused. Requests are
 * checked in the StandInServer log under POST /awaiters.
 */
package com.valdevio.zto.banbantaxi.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdevio.zto.banbantaxi.R;

import org.json.JSONObject;
import org.junit.Test;

import standin.server.StandInServer;

/** Call a taxi from home and wait for it; the checks before the call and the refusals of the call. */
public class CallTaxiTest extends RideTest {
    @Test
    public void basicCallWaitsForATaxi() throws Exception {
        basicCall();
        // A log entry reads method, path, then body; splitting into at most three parts keeps the
        // JSON body whole even if it holds spaces.
        JSONObject call = new JSONObject(sent("POST /awaiters").get(0).split(" ", 3)[2]);
        assertEquals("1 BASIC_NORMAL CREDIT_CARD " + card + " false 37.5665 126.978 37.5755 126.9905 가람역",
                call.get("userId") + " " + call.get("callOption") + " " + call.get("payMethod") + " " + call.get("creditCardId") + " "
                        + call.get("pointUsingFlag") + " " + call.get("startLat") + " " + call.get("startLon") + " " + call.get("endLat")
                        + " " + call.get("endLon") + " " + call.getString("endLocationName").split("_")[0]);
        untilStatusPoll();
        // The first poll is only waited for; the second gap must be 5000 ms within 300.
        assertEquals(5000, untilStatusPoll(), 300); // passenger_status_check_interval_at_matching
        StandInServer.advance(user);
        phone.waitFor("BoardingFragment");
    }

    @Test
    public void cardCallNeedsACard() throws Exception {
        home(false);
        pick("미리내역");
        phone.tap(R.id.btnHomeCallTaxi);
        assertTrue(phone.describe(), phone.describe().contains("This call needs a registered card."));
        // The call stops at the dialog before any request reaches the server.
        assertTrue(sent("POST /awaiters").isEmpty());
    }

    @Test
    public void refusedCallsGiveTheirDialogs() throws Exception {
        home(true);
        pick("가람역");
        // Three refusals in turn, each undone before the next: service closed, a call already
        // placed elsewhere, and no card left; all three reach the server, hence three posts.
        StandInServer.setServerState("CLOSED", "");
        phone.tapText("일반 호출");
        phone.tap(R.id.btnHomeCallTaxi, "The service is closed at this time.");
        StandInServer.setServerState("RUNNING", "");
        phone.tapText("OK");
        long elsewhere = StandInServer.callTaxi(user, card);
        pick("가람역");
        phone.tapText("일반 호출");
        phone.tap(R.id.btnHomeCallTaxi, "You are already on the waiting list.");
        phone.tapText("OK");
        StandInServer.withdraw(elsewhere);
        StandInServer.removeCards(user);
        pick("가람역");
        phone.tapText("일반 호출");
        phone.tap(R.id.btnHomeCallTaxi, "Your payment method cannot be used.");
        assertEquals(3, sent("POST /awaiters").size());
    }
}
