package com.valdevio.zto.banbantaxi.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.valdevio.zto.banbantaxi.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

/** Cancel a call while waiting for a match: keep, switch to a basic call (a new call), cancel (home). */
public class CancelCallTest extends RideTest {
    @Test
    public void keepThenCancel() throws Exception {
        basicCall();
        phone.tap(R.id.btnMatchingCancel, "Cancel the taxi call?");
        phone.tapText("Keep calling", "Basic taxis charge");
        // Idling the main looper for a second gives a DELETE queued by the keep choice time to be
        // recorded, so the empty check below means something.
        pause(1000);
        assertTrue(sent("DELETE").isEmpty());
        phone.tap(R.id.btnMatchingCancel, "Cancel the taxi call?");
        tapButton("Cancel call", "where to?");
        // The body carries the coordinates that home passes to locate, and awaiter 1 is this
        // test's only call.
        assertEquals("[DELETE /awaiters/1 {\"currentLat\":37.5665,\"currentLon\":126.978}]", sent("DELETE").toString());
    }

    @Test
    public void switchToABasicCallFromTheQueue() throws Exception {
        sharedCall();
        phone.tap(R.id.btnWaitingQueueCancel, "Leave the waiting list?");
        phone.tapText("Basic call", "Basic taxis charge");
        // Index 1 is the new basic call; index 0 is the shared call that sharedCall posted.
        String basic = sent("POST /awaiters").get(1);
        assertTrue(basic, basic.contains("\"callOption\":\"BASIC_NORMAL\""));
        // assertBefore compares the first index of the DELETE with the last index of the basic
        // POST, so the old call must be removed before the new one is sent.
        assertBefore(sent("DELETE /awaiters/1").get(0), basic);
        pause(1000);
        // the home screen's own spinner, the last view of its layout (the matching screen has one of its own)
        ViewGroup home = (ViewGroup) ((ViewGroup) phone.top().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(View.GONE, home.getChildAt(home.getChildCount() - 1).getVisibility());
    }

    @Test
    public void mateCanceledFirst() throws Exception {
        sharedCall();
        long mate = StandInServer.addMate(user);
        phone.tap(R.id.btnWaitingQueueHeaderRefresh, "  Match\n");
        pause(1000);
        phone.tap(R.id.btnWaitingQueueItemMatching, "Finding a taxi");
        assertTrue(phone.describe(), phone.describe().contains("  Shared ride\n"));
        // untilStatusPoll waits for the next status poll, at most 600 pauses of 100 ms, so the app
        // has seen the shared match before the mate withdraws; the cancel is then answered with
        // the mate-first message.
        untilStatusPoll();
        StandInServer.withdraw(mate);
        phone.tap(R.id.btnMatchingCancel, "Cancel the taxi call?");
        tapButton("Cancel call", RuntimeEnvironment.getApplication().getString(R.string.common_error_alert_msg_mate_request_first));
    }
}
