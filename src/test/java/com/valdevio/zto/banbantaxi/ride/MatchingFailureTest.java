package com.valdevio.zto.banbantaxi.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.server.StandInServer;

/** The failure statuses of a call give their dialogs; retry, switch and home do what they say. */
public class MatchingFailureTest extends RideTest {
    @Test
    public void noTaxiRetriesTheCall() throws Exception {
        basicCall();
        StandInServer.setRideStatus(user, "TAXI_MATCH_ERROR");
        phone.waitFor("택시를 찾지 못했어요");
        phone.tapText("Retry basic call", "Basic taxis charge");
        // Waits up to 300 pauses of 100 ms for the second awaiter POST, since the retry request
        // may still be in flight.
        untilSent("POST /awaiters", 2);
        assertBefore("DELETE /passengers/1/matching", sent("POST /awaiters").get(1));
    }

    @Test
    public void failureStatusesGiveTheirDialogs() throws Exception {
        basicCall();
        String[][] failures = {{"TAXI_NO_SHOW", "The taxi did not show up."}, {"SYSTEM_CALL_CANCEL", "The ride was canceled by the system."},
                {"NO_SHOW", "You did not show up for the ride."}, {"MATE_CANCEL_REQUEST_WITHOUT_TIMER", "Your mate canceled the ride."},
                {"TAXI_CANCEL_REQUEST", "The match was canceled. What next?"}};
        // The statuses are set one after another on the same call, so each dialog must show in
        // turn; only the last one is answered, with Go home below.
        for (String[] f : failures) {
            StandInServer.setRideStatus(user, f[0]);
            phone.waitFor(f[1]);
        }
        phone.tapText("Go home", "where to?");
        // The whole list holds a single DELETE, so none of the earlier failure dialogs deleted the
        // matching; only Go home did.
        assertEquals("[DELETE /passengers/1/matching]", sent("DELETE").toString());
    }

    @Test
    public void sharedTimeOverSwitchesToBasic() throws Exception {
        sharedCall();
        StandInServer.setRideStatus(user, "MATE_MATCH_ERROR");
        phone.waitFor("No mate was found in time.");
        phone.tapText("Basic call", "Basic taxis charge");
        String basic = sent("POST /awaiters").get(1);
        assertTrue(basic, basic.contains("\"callOption\":\"BASIC_NORMAL\""));
        assertBefore("DELETE /passengers/1/matching", basic);
    }
}
