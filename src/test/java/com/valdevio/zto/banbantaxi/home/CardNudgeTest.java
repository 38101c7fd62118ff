package com.valdevio.zto.banbantaxi.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.view.RegisterCardActivity;

import org.junit.Test;

import standin.server.StandInServer;

/** Card nudges before a call. */
public class CardNudgeTest extends HomeTest {
    /** A text of the matching screen that shows once it has run a while (the call has gone out). */
    private static final String MATCHING = "Finding a good driver";

    /** A basic call to 가람역. */
    private void route() {
        toGaramStation();
        phone.tapText("일반 호출");
    }

    private long calls(String pay) {
        return sent("POST /awaiters").stream().filter(r -> r.contains("\"payMethod\":\"" + pay)).count();
    }

    /** A passenger with a card starts the app, takes the basic call to 가람역 and taps call. */
    private void cardCallFromHome() throws Exception {
        StandInServer.addCard(signedUp());
        startApp();
        locate(37.5665, 126.978);
        route();
        phone.tap(R.id.btnHomeCallTaxi);
    }

    /** The guide comes before a card call; back returns home, OK calls, and its box keeps it away afterwards. */
    @Test
    public void prepaymentGuideBeforeACardCall() throws Exception {
        cardCallFromHome();
        assertShows("HomeActivity > HomeFragment > PrePaymentDialog", "The fare is paid in advance.");
        phone.back();
        assertShows("HomeActivity > HomeFragment\n");
        assertEquals(0, calls("CREDIT_CARD"));
        route();
        phone.tap(R.id.btnHomeCallTaxi);
        phone.tap(R.id.cbPrePaymentNeverShowAgain);
        phone.tap(R.id.btnPrePaymentOk, MATCHING);
        assertEquals(1, calls("CREDIT_CARD"));
        phone.tap(R.id.btnMatchingCancel, "Cancel the taxi call?");
        phone.tap(R.id.verticalButton1);
        route();
        phone.tap(R.id.btnHomeCallTaxi, MATCHING);
        assertEquals(2, calls("CREDIT_CARD"));
    }

    /** A box ticked and then unticked leaves the guide on for the next card call. */
    @Test
    public void untickedBoxKeepsThePrepaymentGuide() throws Exception {
        cardCallFromHome();
        phone.tap(R.id.cbPrePaymentNeverShowAgain);
        phone.tap(R.id.cbPrePaymentNeverShowAgain);
        phone.tap(R.id.btnPrePaymentOk, MATCHING);
        phone.tap(R.id.btnMatchingCancel, "Cancel the taxi call?");
        phone.tap(R.id.verticalButton1);
        route();
        phone.tap(R.id.btnHomeCallTaxi);
        assertShows("HomeActivity > HomeFragment > PrePaymentDialog");
    }

    /** Paying the driver with no card, the call button first offers a card (with the points texts when points await). */
    @Test
    public void encourageCardWhenPayingTheDriver() throws Exception {
        long id = signedUp();
        StandInServer.addPoints(id, "ADD", 3000, 100);
        startApp();
        locate(37.5665, 126.978);
        route();
        phone.tap(R.id.btnHomeCallTaxi);
        assertShows("HomeActivity > HomeFragment > EncourageCardDlgFragment", "Get points with a card", "Register card");
        phone.tapText("Pay in the taxi", MATCHING);
        assertEquals(1, calls("DIRECT"));
    }

    /** Its card button opens the card form; the dialog shows once only. */
    @Test
    public void encourageCardShowsOnce() throws Exception {
        signedUp();
        startApp();
        locate(37.5665, 126.978);
        route();
        phone.tap(R.id.btnHomeCallTaxi);
        assertShows("HomeActivity > HomeFragment > EncourageCardDlgFragment", "Register a card to pay automatically.");
        assertTrue(phone.tapText("Register card") instanceof RegisterCardActivity);
        phone.back();
        phone.tapText("Next time");
        phone.tap(R.id.btnHomeCallTaxi, MATCHING);
        assertEquals(1, calls("DIRECT"));
    }
}
