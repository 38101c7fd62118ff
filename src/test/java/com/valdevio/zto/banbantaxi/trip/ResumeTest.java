package com.valdevio.zto.banbantaxi.trip;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.server.StandInServer;

/** A ride in progress comes back when the app opens again, rebuilt from the server where the phone lacks it. */
public class ResumeTest extends Trip {
    @Test
    public void rideComesBackAfterRestart() throws Exception {
        call(false, false);
        // The app dies while it waits; meanwhile a driver takes the call and drives off with the user.
        phone.kill();
        driverTakesCall();
        StandInServer.advance(user);
        restartApp();
        shows("HomeActivity > DrivingFragment", "To: 가람역", "Taxi 서울31바4507 / 중형 세단, driver 이도윤");
        assertTrue(StandInServer.requests().contains("GET /passengers/1/latest-call-option"));
        assertTrue(StandInServer.requests().contains("GET /awaiters/1"));
        StandInServer.advance(user);
        restartApp();
        shows("TaxiGetOffActivity", "일반호출(현장결제)");
    }

    @Test
    public void sharedRideComesBackFromItsMatchedRoute() throws Exception {
        sharedRideMatched(false);
        shows("Back seat");
        assertTrue(StandInServer.requests().contains("GET /passengers/1/matched-route"));
    }
}
