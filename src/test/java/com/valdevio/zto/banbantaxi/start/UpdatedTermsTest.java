/*
 * A signed-up passenger whose terms the server marks as updated sees the terms step as an update
 * when the app starts. Agreeing to all sends one agreement with every consent true and leaves the
 * terms step, and the start then continues and fetches the passenger's cards once.
 */
package com.valdevio.zto.banbantaxi.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valdevio.zto.banbantaxi.R;

import org.junit.Test;

import standin.server.StandInServer;

/** The server reports updated terms; the passenger agrees again and starting continues. */
public class UpdatedTermsTest extends OnboardingTest {
    @Test
    public void updatedTermsAreShownAsAnUpdateAndTheAgreementIsSent() throws Exception {
        long id = signedUp();
        StandInServer.updateTerms(id);
        startApp();
        assertTrue(phone.describe(), shows("The terms have been updated."));
        phone.tap(R.id.cbTosAgreeAll);
        phone.tap(R.id.btnTosAgreeTerms);
        assertEquals(1, sent("PUT /passengers/" + id + "/agreement {\"ps\":true,\"lbs\":true,\"pi\":true,\"th\":true,\"adv\":true}").size());
        assertFalse(phone.describe(), shows("TermsOfServiceFragment"));
        assertEquals(1, sent("GET /passengers/" + id + "/cards").size());
    }
}
