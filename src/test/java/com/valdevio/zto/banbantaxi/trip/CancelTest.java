package com.valdevio.zto.banbantaxi.trip;

import static org.junit.Assert.assertEquals;

import com.valdevio.zto.banbantaxi.R;

import org.junit.Test;

import standin.server.StandInServer;

/** Cancelling while the taxi comes, with a reason by call type, or reporting that it does not come. */
public class CancelTest extends Trip {
    @Test
    public void cancelSendsTheChosenReason() throws Exception {
        call(false);
        phone.tap(R.id.btnBoardingCancel);
        phone.tapText("Cancel ride");
        shows("Why are you cancelling?\n  Taxi is too far\n  Changed my mind\n  OK\n");
        phone.tapText("Changed my mind");
        phone.tapText("OK");
        // The trailing space in the prefix matches only awaiter 1, not a longer path such as
        // /awaiters/10.
        assertEquals("CHANGE_HEART", body("DELETE /awaiters/1 ").getString("reason"));
        shows("HomeActivity > HomeFragment");
    }

    @Test
    public void taxiNotComingIsReportedAsANoShow() throws Exception {
        call(false);
        phone.tap(R.id.btnBoardingCancel);
        phone.tapText("Taxi is not coming");
        phone.tapText("Cancel");
        // The blame names user 1 as reporter and driver 501 as blamed, with a NO_SHOW type.
        assertEquals("{\"reportUserId\":1,\"blamedUserId\":501,\"relation\":\"P_D\",\"type\":\"NO_SHOW\",\"callOption\":\"BASIC_NORMAL\","
                + "\"callHistoryId\":1003}", body("POST /blames").toString());
        // The no-show report also ends the matching with a single DELETE.
        assertEquals(1, sent("DELETE /passengers/1/matching").size());
        shows("HomeActivity > HomeFragment");
    }

    @Test
    public void sharedRideOffersItsOwnReasons() throws Exception {
        sharedRideMatched(false);
        phone.tap(R.id.btnBoardingCancel);
        phone.tapText("Cancel ride");
        shows("Why are you cancelling?\n  Route changed\n  Passenger is drunk\n  Riding with others\n  Taxi is too far\n  Changed my mind\n  OK\n");
        phone.tapText("Riding with others");
        phone.tapText("OK");
        assertEquals("WITH_SOMEONE", body("DELETE /awaiters/1 ").getString("reason"));
    }

    @Test
    public void mateWhoCancelledFirstIsToldOf() throws Exception {
        long mate = sharedRideMatched(true);
        phone.tap(R.id.btnBoardingCancel);
        phone.tapText("Cancel ride");
        // The mate withdraws after the reason dialog opens but before OK, so the cancel is
        // answered with the message that the mate asked first.
        StandInServer.withdraw(mate);
        phone.tapText("OK", "Your mate asked first.");
    }
}
