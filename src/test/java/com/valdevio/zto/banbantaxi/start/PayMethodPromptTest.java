/*
 * Reaches the pay-method prompt by signing up with no card and skipping the promotion code, then
 * checks its two ways out. toPrompt asserts the screen description starts with the splash's
 * pay-method fragment, so a wrong route fails at that step.
 */
package com.valdevio.zto.banbantaxi.start;

import static org.junit.Assert.assertTrue;

import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.view.PreferenceActivity;
import com.valdevio.zto.banbantaxi.view.RegisterCardActivity;

import org.junit.Test;

/** The pay-method prompt after sign-up with no card (reached by skipping the promotion code). */
public class PayMethodPromptTest extends OnboardingTest {
    private void toPrompt() {
        signUp();
        phone.tap(R.id.btnPromotionSkip);
        assertTrue(phone.describe(), phone.describe().startsWith("SplashActivity > RegisterPayMethodFragment"));
    }

    @Test
    public void registerLinkOpensCardRegistration() throws Exception {
        toPrompt();
        // tapLink taps the link text inside the web view and returns the activity it opened.
        assertTrue(phone.describe(), phone.tapLink(R.id.wvRegPayMethodWebPage, "카드 등록") instanceof RegisterCardActivity);
    }

    @Test
    public void nextContinuesWithoutACard() {
        toPrompt();
        phone.tap(R.id.btnRegPayMethodSkip);
        // Skip opens a choice, and Next time continues to the preference screen without a card.
        assertTrue(phone.describe(), phone.tapText("Next time") instanceof PreferenceActivity);
    }
}
