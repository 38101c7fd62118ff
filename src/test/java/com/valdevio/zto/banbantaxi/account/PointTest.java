/*
 * Drives the point screen from the home menu against a StandInServer seeded with point entries. It
 * checks the balance figures, the 20-per-page history and pull to refresh. It also checks how
 * free-point items react depending on whether the user already has a card.
 */
package com.valdevio.zto.banbantaxi.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valdevio.zto.banbantaxi.AppTest;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.view.PointActivity;
import com.valdevio.zto.banbantaxi.view.RegisterCardActivity;
import com.valdevio.zto.banbantaxi.view.WebViewActivity;

import org.junit.Test;

import standin.server.StandInServer;

/** Points from the menu: balance, total and expiring points, the free-point menu, the paged history with pull to refresh. */
public class PointTest extends AppTest {
    private String text(int id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    private void openPoints() {
        startApp();
        phone.tap(R.id.ivOpenMenu);
        phone.tap(R.id.btnMenuPoint);
    }

    @Test
    public void userSeesPointsPagesAndRefreshesTheHistoryAndEarnsByACard() throws Exception {
        long id = signedUp();
        // Seeds 24 adds of 100, one add of 500 and a use of 300. Available is 2,400 + 500 − 300 =
        // 2,600 and total adds are 2,900. Only the 500 entry is counted in tvReceivePointAnnPoint.
        for (int i = 0; i < 24; i++) StandInServer.addPoints(id, "ADD", 100, 365);
        StandInServer.addPoints(id, "ADD", 500, 10);
        StandInServer.addPoints(id, "USE", 300, 0);
        openPoints();
        assertEquals("2,600P", text(R.id.tvReceivePointAvailablePoint));
        assertEquals("2,900P", text(R.id.tvReceivePointTotalCumPoint));
        assertEquals("500P", text(R.id.tvReceivePointAnnPoint));

        phone.tapText("Point history");
        RecyclerView history = (RecyclerView) phone.find(R.id.rvUsePointDetail);
        // There are 26 entries, but the first page holds 20; the fling to the end loads the other
        // 6.
        assertEquals(20, history.getAdapter().getItemCount());
        phone.fling(R.id.rvUsePointDetail, 20000);
        assertEquals(26, history.getAdapter().getItemCount());
        StandInServer.addPoints(id, "ADD", 700, 365);
        phone.fling(R.id.rvUsePointDetail, -20000);
        phone.drag(R.id.srlUsePointDetail, 0, 800);
        // A new entry of 700 was added before the pull. The refresh reloads the first page, with
        // +700 on top and 2,600 + 700 = 3,300 available.
        assertEquals(20, history.getAdapter().getItemCount());
        assertEquals("+700", text(R.id.tvUsePointDetilListPoint));
        assertEquals("3,300P", text(R.id.tvReceivePointAvailablePoint));

        phone.tapText("Get points");
        assertTrue(phone.tapText("카드 등록하기") instanceof RegisterCardActivity);
    }

    @Test
    public void freePointItemsActByTheirTypeAndADoneOneNot() throws Exception {
        StandInServer.addCard(signedUp());
        openPoints();
        // With a card already on file, the card item no longer opens RegisterCardActivity, unlike
        // in the first test.
        assertTrue(phone.tapText("카드 등록하기") instanceof PointActivity);
        assertTrue(phone.tapText("초대하기") instanceof WebViewActivity);
        assertTrue(phone.top().getIntent().getStringExtra("webviewUrl").endsWith("/web/invite"));
        phone.back();
        phone.fling(R.id.rvReceiveFreePoint, 1000);
        phone.tapText("코드 입력");
        WebView page = (WebView) phone.find(R.id.webview);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/web/point-code"));
    }
}
