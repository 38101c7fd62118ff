package com.valdevio.zto.banbantaxi.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valdevio.zto.banbantaxi.R;

import org.junit.Test;

import standin.server.StandInServer;

/** The promotion or invite code step after sign-up. */
public class PromotionCodeTest extends OnboardingTest {
    private void enter(String code, String message) {
        type(R.id.etPromotionCode, code);
        phone.tap(R.id.btnPromotionCode);
        assertTrue(phone.describe(), shows(message));
        phone.tapText("OK");
    }

    @Test
    public void validCodeIsAccepted() {
        long id = signUp();
        // An accepted code sends one POST with the passenger id and leaves the step.
        enter("WELCOME", "The code was applied.");
        assertEquals(1, sent("POST /promotion-codes {\"passengerId\":" + id + ",\"code\":\"WELCOME\"}").size());
        assertFalse(phone.describe(), shows("PromotionFragment"));
    }

    @Test
    public void goingBackWhileTheCodeIsSentLeavesTheStep() throws Exception {
        signUp();
        type(R.id.etPromotionCode, "WELCOME");
        // beforeTheAnswer holds the server's backend lock while the lambda runs, so the click's
        // request is answered only after both back presses; the step must be gone with no success
        // message.
        beforeTheAnswer(() -> {
            phone.find(R.id.btnPromotionCode).performClick();
            phone.top().onBackPressed();
            phone.top().onBackPressed();
        });
        assertFalse(phone.describe(), shows("PromotionFragment") || shows("The code was applied."));
        // The masked value is zero only when FLAG_NOT_TOUCHABLE is cleared, so the screen must
        // still accept touches after the abandoned request.
        assertEquals(0, phone.top().getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Test
    public void eachRefusedCodeShowsItsOwnMessageAndStays() throws Exception {
        // The friend's invite code belongs to another passenger created on the server before this
        // user signs up.
        String friend = StandInServer.inviteCode(StandInServer.newPassenger("01011112222", "Lee").getLong("userId"));
        long id = signUp();
        enter(StandInServer.inviteCode(id), "You cannot use your own code.");
        enter("NOPE", "This code has expired.");
        // Giving the user a ride makes the friend's code be refused as for new users only.
        StandInServer.addRide(id, 1);
        enter(friend, "This code is for new users only.");
        // Each recorded earlier code changes which refusal the same friend's code gets: first a
        // driver code already registered, then, at the next usedCode, an invite code already used.
        StandInServer.usedCode(id, "WELCOME");
        enter(friend, "A driver code is already registered.");
        StandInServer.usedCode(id, StandInServer.inviteCode(StandInServer.newPassenger("01033334444", "Park").getLong("userId")));
        enter(friend, "An invite code was already used.");
        assertTrue(phone.describe(), shows("PromotionFragment"));
    }
}
