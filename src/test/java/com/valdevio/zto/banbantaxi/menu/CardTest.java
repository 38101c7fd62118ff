/*
 * Drives the card screens reached from the home menu: registering personal and corporate cards,
 * the register button's field rules, a refusal, deletion, and the block on deleting a card in use.
 * openCards starts the app and opens the card list through the menu; fill types the seven form
 * fields in a fixed order; register taps the button and closes the dialog that follows. Checks
 * read the screen description, the body the app posted to /cards and the StandInServer's request
 * log.
 */
package com.valdevio.zto.banbantaxi.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valdevio.zto.banbantaxi.AppTest;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.view.CardActivity;
import com.valdevio.zto.banbantaxi.view.RegisterCardActivity;

import org.junit.Test;

import standin.server.StandInServer;

/** Registering a card and managing the cards, from the home menu. */
public class CardTest extends AppTest {
    private void openCards() {
        startApp();
        phone.tap(R.id.ivOpenMenu);
        phone.tap(R.id.btnMenuCard);
    }

    private void fill(String n1, String n2, String n3, String n4, String month, String year, String password) {
        // The ids and values arrays pair by index, so their orders must stay matched.
        int[] ids = {R.id.etRegCardNum01, R.id.etRegCardNum02, R.id.etRegCardNum03, R.id.etRegCardNum04,
                R.id.etRegCardExpMonth, R.id.etRegCardExpYear, R.id.etRegCardPassword};
        String[] values = {n1, n2, n3, n4, month, year, password};
        for (int i = 0; i < ids.length; i++) type(ids[i], values[i]);
    }

    /**
     * Reads the button's enabled state, which the form updates as the fields change.
     */
    private boolean canRegister() {
        return phone.find(R.id.btnRegCard).isEnabled();
    }

    private void register() {
        phone.tap(R.id.btnRegCard);
        phone.tapText("OK");
    }

    @Test
    public void registersACardAndChoosesItOnHome() throws Exception {
        long id = signedUp();
        long old = StandInServer.addCard(id);
        openCards();
        phone.tap(R.id.btnCardAdd);
        fill("4111", "1111", "1111", "1111", "12", "30", "12");
        register();
        assertTrue(phone.top() instanceof CardActivity);
        assertTrue(phone.describe(), phone.describe().contains("(4111-****-****-1111)"));
        // The four number groups are joined, the expiry is year then month ("30" and "12" give
        // "3012"), and the personal tab sends PRIVATE with the passenger's name and birth date.
        assertEquals("{\"name\":\"Kim\",\"userId\":" + id + ",\"cardNo\":\"4111111111111111\",\"cardTypeCorp\":\"PRIVATE\","
                + "\"expirePeriod\":\"3012\",\"cardPw\":\"12\",\"cardAuth\":\"19900101\"}", body("POST /cards ").toString());
        phone.back();
        // Two cards: the one seeded before start plus the new one.
        assertTrue(phone.describe().contains("2 cards"));
        phone.back();
        locate(37.5665, 126.9780);
        searchDestination("가람역");
        ((RecyclerView) phone.find(R.id.rvSearchLocation)).getChildAt(0).performClick();
        phone.waitForUser();
        phone.tapText("Set as destination");
        phone.tap(R.id.btnHomeChangePaymentMethod);
        phone.tapText("신용카드(4111-****-****-1111)");
        // Exactly one card PUT names a card other than the old one, the new card's selection; the
        // trailing space in the prefix keeps an id like 12 from also matching 123.
        assertEquals(1, sent("PUT /cards/").stream().filter(r -> !r.startsWith("PUT /cards/" + old + " ")).count());
        assertEquals("신용카드(4111-****-****-1111)", ((TextView) phone.find(R.id.btnHomeChangePaymentMethod)).getText().toString());
    }

    @Test
    public void theButtonWaitsForEveryFieldByTheCardRules() throws Exception {
        signedUp();
        openCards();
        phone.tap(R.id.btnCardAdd);
        // A 4111 number with a three-digit last group leaves the button off; four digits turn it
        // on.
        fill("4111", "1111", "1111", "111", "12", "30", "12");
        assertFalse(canRegister());
        type(R.id.etRegCardNum04, "1111");
        assertTrue(canRegister());
        // A one-digit password turns it off again.
        type(R.id.etRegCardPassword, "1");
        assertFalse(canRegister());
        type(R.id.etRegCardPassword, "12");
        // With a 3711 prefix, four digits in the last group are refused but three are accepted, so
        // the last group's length follows the first group.
        type(R.id.etRegCardNum01, "3711");
        assertFalse(canRegister());
        type(R.id.etRegCardNum04, "");
        type(R.id.etRegCardNum04, "111");
        assertTrue(canRegister());
    }

    @Test
    public void corporateCardsAskWhichKind() throws Exception {
        signedUp();
        openCards();
        phone.tap(R.id.btnCardAdd);
        phone.tap(R.id.btnRegCardTabCompanyCard);
        // The public kind needs the business number before the button turns on, and sends CORP
        // with that number as cardAuth.
        phone.tap(R.id.btnSelectCardTypePublic);
        phone.tap(R.id.btnSelectCardTypeConfirm);
        fill("5111", "2222", "3333", "4444", "01", "31", "34");
        assertFalse(canRegister());
        type(R.id.etRegCardCompanyRegNum, "1234567890");
        register();
        assertEquals("CORP 1234567890", body("POST /cards ").getString("cardTypeCorp") + " " + body("POST /cards ").getString("cardAuth"));
        phone.tap(R.id.btnCardAdd);
        phone.tap(R.id.btnRegCardTabCompanyCard);
        // Confirming without picking a kind sends CORPINDI with the birth date as cardAuth, and
        // the list labels it 법인카드(법인).
        phone.tap(R.id.btnSelectCardTypeConfirm);
        fill("5111", "2222", "3333", "5555", "01", "31", "34");
        register();
        assertEquals("CORPINDI 19900101", body("POST /cards ").getString("cardTypeCorp") + " " + body("POST /cards ").getString("cardAuth"));
        assertTrue(phone.describe(), phone.describe().contains("법인카드(법인)\n  (5111-****-****-5555)"));
    }

    @Test
    public void aRefusalShowsTheServersTextAndBackAsksFirst() throws Exception {
        signedUp();
        openCards();
        phone.tap(R.id.btnCardAdd);
        // An expiry year of 20 is refused, and the dialog carries the server's title and text.
        fill("4111", "1111", "1111", "1111", "12", "20", "12");
        register();
        assertTrue(phone.describe(), phone.describe().contains("카드 등록 실패\n  카드 정보를 확인해 주세요."));
        phone.tapText("OK");
        // Back from the form asks first: Register stays on the form, Next time leaves with no
        // card.
        phone.back();
        phone.tapText("Register");
        assertTrue(phone.top() instanceof RegisterCardActivity);
        phone.back();
        phone.tapText("Next time");
        assertTrue(phone.describe().contains("No card registered"));
    }

    @Test
    public void deletesACardAfterConfirming() throws Exception {
        long id = signedUp();
        // The masked number for each added card ends in the id addCard returned minus one; the two
        // declarators run left to right, so first is the earlier card.
        String first = "(9410-****-****-" + (StandInServer.addCard(id) - 1) + ")", second = "(9410-****-****-" + (StandInServer.addCard(id) - 1) + ")";
        openCards();
        phone.tapText("Delete");
        // No keeps the card.
        phone.tapText("No");
        assertTrue(phone.describe().contains(first));
        phone.tapText("Delete");
        phone.tapText("Yes");
        assertFalse(phone.describe().contains(first));
        assertTrue(phone.describe().contains("신용카드\n  " + second));
    }

    @Test
    public void aCardInUseCannotBeDeleted() throws Exception {
        long id = signedUp();
        // Placing a call on the card and advancing it leaves the card in use, so the delete is
        // refused with a dialog.
        StandInServer.callTaxi(id, StandInServer.addCard(id));
        StandInServer.advance(id);
        openCards();
        phone.tapText("Delete");
        phone.tapText("Yes");
        assertTrue(phone.describe(), phone.describe().contains("Cannot delete\n  This card cannot be deleted yet."));
    }
}
