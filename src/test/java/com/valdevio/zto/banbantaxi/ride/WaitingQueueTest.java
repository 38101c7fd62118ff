package com.valdevio.zto.banbantaxi.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valdevio.zto.banbantaxi.R;

import org.junit.Test;

import standin.server.StandInServer;

/** The shared-ride waiting queue: its mates, ride with a mate, extend the wait, the countdown, the refusals. */
public class WaitingQueueTest extends RideTest {
    @Test
    public void rideWithAMate() throws Exception {
        sharedCall();
        // This agreement PUT comes from the Agree tap inside sharedCall.
        assertEquals("[PUT /passengers/1/agreement {\"aa\":true}]", sent("PUT /passengers").toString());
        long mate = StandInServer.addMate(user);
        phone.tap(R.id.btnWaitingQueueHeaderRefresh, "  Match\n");
        pause(1000);
        phone.tap(R.id.btnWaitingQueueItemMatching, "Finding a taxi");
        String ride = sent("POST /passengers/1/waiting-queue/matching").get(0);
        // The pattern accepts any numeric callId but requires the exact mate id that addMate
        // returned and the shared call option.
        assertTrue(ride, ride.matches(".*\\{\"callId\":\\d+,\"mateCallId\":" + mate + ",\"callOption\":\"EE_SHARE\"}"));
    }

    @Test
    public void extendTheWaitAndCountDown() throws Exception {
        sharedCall();
        phone.waitFor("9:57 left");
        // Extending must move the countdown to a text containing 14:5, and the button is then
        // disabled so the wait can be extended only once.
        phone.tapText("5분 더 기다리기", "14:5");
        assertEquals("[PUT /passengers/1/waiting-queue/extension {\"passengerId\":1}]", sent("PUT /passengers/1/waiting").toString());
        assertFalse(phone.find(R.id.btnWaitingQueueInfoAddTime).isEnabled());
    }

    @Test
    public void refusals() throws Exception {
        sharedCall();
        // Three mates are added before the refresh, so the header reads 3 waiting.
        long a = StandInServer.addMate(user), b = StandInServer.addMate(user), c = StandInServer.addMate(user);
        phone.tap(R.id.btnWaitingQueueHeaderRefresh, "3 waiting");
        pause(1000);
        // Mate a withdraws after the list was loaded, so the app still offers it; the server
        // refuses the match as not ready and the list reloads to 2 waiting.
        StandInServer.withdraw(a);
        phone.tap(R.id.btnWaitingQueueItemMatching, "This mate is not ready yet.");
        phone.tapText("OK", "2 waiting");
        pause(1000);
        // rideWith pairs the two remaining mates with each other, so the next tap is refused as
        // already matched and the list empties.
        StandInServer.rideWith(c, b);
        phone.tap(R.id.btnWaitingQueueItemMatching, "This mate is already matched.");
        phone.tapText("OK", "0 waiting");
        // Waiting for a status poll first means the CANCELED status is set after the app's latest
        // check; the refresh then reports that the passenger was removed from the list.
        untilStatusPoll();
        StandInServer.setRideStatus(user, "CANCELED");
        phone.tap(R.id.btnWaitingQueueHeaderRefresh, "You are no longer on the waiting list.");
        phone.tapText("Home", "where to?");
    }
}
