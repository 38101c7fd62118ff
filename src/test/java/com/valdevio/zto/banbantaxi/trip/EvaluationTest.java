/*
 * Tests the driver rating screen reached after arrival. The score starts at 100, and ticking or
 * unticking items moves it, held within 0..100. The sent POST /assessments body is checked in
 * full, and a score of 0 brings an apology text.
 */
package com.valdevio.zto.banbantaxi.trip;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.valdevio.zto.banbantaxi.R;

import org.json.JSONObject;
import org.junit.Test;

import standin.server.StandInServer;

/** Rating the driver after the ride: items move the score within 0..100, and the rating is sent and answered. */
public class EvaluationTest extends Trip {
    /**
     * A card call, one step on, a pushed ARRIVED, and then "Rate driver" opens the rating screen.
     */
    void rating() throws Exception {
        call(true);
        StandInServer.advance(user);
        pushed("ARRIVED");
        phone.tapText("Rate driver");
    }

    String score() {
        return ((TextView) phone.find(R.id.tvEvaluationBodyScore)).getText().toString();
    }

    @Test
    public void ratingIsSentAndAnswered() throws Exception {
        rating();
        assertEquals("100", score());
        phone.tapText("친절해요");
        phone.tapText("불친절해요");
        // The three preferred items start ticked. Unticking 친절해요 takes 10 off and ticking 불친절해요
        // takes 30 off: 100 - 10 - 30 = 60.
        assertEquals("60", score());
        type(R.id.etEvaluationBodyOpinionBoardEditText, "말투가 거칠었어요");
        // The typed comment has 9 characters, spaces included, counted against the 300 limit.
        shows("9/300");
        phone.tap(R.id.cbEvaluationBodyNeverSeeAgain);
        phone.tap(R.id.btnEvaluationSend);
        JSONObject sent = body("POST /assessments");
        // Every item is sent with its state. KIND is false and RUDE is true from the two taps,
        // while CLEAN and SAFE stay ticked, and notMeetAgain comes from the ticked box.
        assertEquals("{\"callHistoryId\":1005,\"assessmentScore\":60,\"notMeetAgain\":true,\"comment\":\"말투가 거칠었어요\",\"assessments\":["
                + "{\"id\":1,\"type\":\"KIND\",\"label\":\"친절해요\",\"absoluteScore\":10,\"checked\":false,\"preferred\":true,\"required\":false},"
                + "{\"id\":2,\"type\":\"CLEAN\",\"label\":\"차가 깨끗해요\",\"absoluteScore\":10,\"checked\":true,\"preferred\":true,\"required\":false},"
                + "{\"id\":3,\"type\":\"SAFE\",\"label\":\"안전하게 운전해요\",\"absoluteScore\":10,\"checked\":true,\"preferred\":true,\"required\":false},"
                + "{\"id\":4,\"type\":\"RUDE\",\"label\":\"불친절해요\",\"absoluteScore\":-30,\"checked\":true,\"preferred\":false,\"required\":false},"
                + "{\"id\":5,\"type\":\"DETOUR\",\"label\":\"길을 돌아갔어요\",\"absoluteScore\":-30,\"checked\":false,\"preferred\":false,\"required\":false},"
                + "{\"id\":6,\"type\":\"SMELL\",\"label\":\"차 안에 냄새가 나요\",\"absoluteScore\":-20,\"checked\":false,\"preferred\":false,\"required\":false}]}",
                sent.toString());
        shows("Thanks for the feedback\n  We will look into it.\n  OK\n");
        phone.tapText("OK");
        shows("HomeActivity > HomeFragment");
        // After the closing OK, exactly one DELETE of the passenger's matching must have reached
        // the server.
        assertEquals(1, sent("DELETE /passengers/1/matching").size());
    }

    @Test
    public void scoreStaysWithin0To100() throws Exception {
        rating();
        for (String item : new String[] {"불친절해요", "길을 돌아갔어요", "차 안에 냄새가 나요", "친절해요", "차가 깨끗해요", "안전하게 운전해요"}) {
            phone.tapText(item);
        }
        // With all negatives ticked (-80) and every preferred item unticked, the total is 100 - 30
        // - 80 = -10, shown as 0.
        assertEquals("0", score());
        phone.tapText("친절해요");
        // Ticking 친절해요 again gives -10 + 10 = 0. The expected 0 rather than 10 shows the score is
        // worked out from the items, not added to the shown 0.
        assertEquals("0", score());
        phone.tap(R.id.btnEvaluationSend);
        assertEquals(0, body("POST /assessments").getInt("assessmentScore"));
        shows("Sorry about your ride.");
    }
}
