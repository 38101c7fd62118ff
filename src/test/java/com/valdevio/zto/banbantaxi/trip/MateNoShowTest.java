package com.valdevio.zto.banbantaxi.trip;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** When the ride mate does not show up, the user is told of the reward and goes home. */
public class MateNoShowTest extends Trip {
    @Test
    public void rewardIsNoticedAndTheRideEnds() throws Exception {
        sharedRideMatched(false);
        pushed("MATE_NO_SHOW");
        shows("> NoShowRewardDialog", "Your ride mate did not show up.");
        phone.tapText("OK");
        assertEquals(1, sent("DELETE /passengers/1/matching").size());
        shows("HomeActivity > HomeFragment");
    }
}
