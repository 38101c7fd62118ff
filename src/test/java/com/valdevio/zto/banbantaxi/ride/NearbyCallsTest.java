package com.valdevio.zto.banbantaxi.ride;

import static org.junit.Assert.assertEquals;

import com.valdevio.zto.banbantaxi.R;

import org.junit.Test;

import standin.server.StandInServer;

/** The home button for calls nearby shows the waiting calls the server knows around the passenger. */
public class NearbyCallsTest extends RideTest {
    @Test
    public void nearbyCallsFromHome() throws Exception {
        home(false);
        StandInServer.addWaitingCall(37.5655, 126.984);
        StandInServer.addWaitingCall(37.555, 127.025);
        phone.tap(R.id.fabOpenCallsNearByList, "1 calls nearby");
        assertEquals("[GET /calls-nearby]", sent("GET /calls-nearby").toString());
    }
}
