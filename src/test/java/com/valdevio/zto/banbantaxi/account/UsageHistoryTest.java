/*
 * Goes through the usage-history screen the way a user would, with rides and a card seeded in
 * StandInServer. It covers paging, the detail screen, rating, and deleting with confirmation,
 * including a cancel and a server that cannot be reached. Each list count asserted here is one
 * more than the rides shown.
 */
package com.valdevio.zto.banbantaxi.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valdevio.zto.banbantaxi.AppTest;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.view.EvaluationActivity;
import com.valdevio.zto.banbantaxi.view.UsageHistoryActivity;
import com.valdevio.zto.banbantaxi.view.UsageHistoryDetailActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

/** The usage history from the menu: pages of rides, a ride's detail, rating where allowed, delete with confirm. */
public class UsageHistoryTest extends AppTest {
    private RecyclerView openHistory() {
        startApp();
        phone.tap(R.id.ivOpenMenu);
        phone.tap(R.id.btnMenuHistory);
        return (RecyclerView) phone.find(R.id.rvUsageHistory);
    }

    private String text(int id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    @Test
    public void userPagesOpensRatesAndDeletesRides() throws Exception {
        long id = signedUp();
        StandInServer.addCard(id);
        for (int i = 0; i < 21; i++) StandInServer.addRide(id, 0);
        RecyclerView list = openHistory();
        // There are 21 rides and the first page holds 20; the fling to the end loads the 21st.
        assertEquals(1 + 20, list.getAdapter().getItemCount());
        phone.fling(R.id.rvUsageHistory, 20000);
        assertEquals(1 + 21, list.getAdapter().getItemCount());
        // Scrolls back to the top so the views found below are the first ride's.
        phone.fling(R.id.rvUsageHistory, -20000);

        String to = text(R.id.tvUsageHistoryDestination), fare = text(R.id.tvUsageHistoryFare);
        assertTrue(phone.tap(R.id.rlUsageHistoryDetail) instanceof UsageHistoryDetailActivity);
        assertEquals(to, text(R.id.tvReceiptDestination));
        assertTrue(fare.startsWith(text(R.id.tvUsageHistoryDetailTotalFare)));
        phone.back();

        assertTrue(phone.tap(R.id.clUsageHistoryEvaluationScoreContainer) instanceof EvaluationActivity);
        phone.back();
        // Returning from the rating screen reloads only the first page, so the count falls back
        // from 1 + 21 to 1 + 20.
        assertEquals(1 + 20, list.getAdapter().getItemCount());

        phone.tap(R.id.ibtnUsageHistoryDelete);
        phone.tapText("Delete");
        // Confirming removes one ride from the first page and sends the DELETE.
        assertEquals(1 + 19, list.getAdapter().getItemCount());
        assertFalse(sent("DELETE /passengers/" + id + "/usage-records/").isEmpty());
    }

    @Test
    public void aRideOlderThanAWeekCannotBeRated() throws Exception {
        // addRide with 8, against 0 in the other tests, gives the ride that the test name calls
        // older than a week.
        StandInServer.addRide(signedUp(), 8);
        openHistory();
        assertEquals("Rating closed", text(R.id.tvUsageHistoryEvaluationDesc));
        // With rating closed, the tap stays on the history screen.
        assertTrue(phone.tap(R.id.clUsageHistoryEvaluationScoreContainer) instanceof UsageHistoryActivity);
    }

    @Test
    public void deleteKeepsTheRideWhenCancelledOrWhenTheServerCannotBeReached() throws Exception {
        StandInServer.addRide(signedUp(), 0);
        RecyclerView list = openHistory();
        phone.tap(R.id.ibtnUsageHistoryDelete);
        phone.tapText("Cancel");
        // The server stops after the cancel, so the confirmed delete cannot reach it.
        StandInServer.stop();
        phone.tap(R.id.ibtnUsageHistoryDelete);
        phone.tapText("Delete");
        assertTrue(phone.describe().contains(RuntimeEnvironment.getApplication().getString(R.string.common_alert_msg_networkcheck)));
        assertEquals(1 + 1, list.getAdapter().getItemCount());
        // No DELETE arrived at all: the cancelled one was never sent and the later one could not
        // connect.
        assertTrue(sent("DELETE").isEmpty());
    }
}
