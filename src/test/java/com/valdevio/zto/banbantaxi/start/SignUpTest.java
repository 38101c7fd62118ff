package com.valdevio.zto.banbantaxi.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valdevio.zto.banbantaxi.R;

import org.junit.Test;

import standin.server.StandInServer;

/** Sign-up from the launcher (terms, name, phone number, identity and SMS verification). */
public class SignUpTest extends OnboardingTest {
    @Test
    public void newUserSignsUpAndTheNextLaunchIsAnExistingAccount() {
        assertEquals(1, signUp());
        // The number typed with hyphens is stored as digits only.
        assertEquals("01098765432", prefs().getPhoneNumber());
        assertFalse(prefs().getSessionSecret().isEmpty());
        relaunch();
        assertEquals(2, sent("GET /passengers/1/terms-state").size()); // after sign-up and at the next launch
        assertFalse(phone.describe(), shows("TermsOfServiceFragment"));
    }

    @Test
    public void termsNameAndNumberStepsGateTheirInput() {
        startApp();
        // With three of the four boxes ticked the button stays disabled; ticking the fourth
        // enables it, so all four are needed.
        phone.tap(R.id.cbTosBanbantaxi);
        phone.tap(R.id.cbTosLocation);
        phone.tap(R.id.cbTosPersonalInfo);
        assertFalse(phone.find(R.id.btnTosAgreeTerms).isEnabled());
        phone.tap(R.id.cbTosThirdPartyProvidingInfo);
        assertTrue(phone.find(R.id.btnTosAgreeTerms).isEnabled());
        phone.tap(R.id.btnTosAgreeTerms);
        // A one-character name keeps the next button disabled; two characters enable it.
        type(R.id.etEnrollmentName, "K");
        assertFalse(phone.find(R.id.btnEnrollmentNameNext).isEnabled());
        type(R.id.etEnrollmentName, "Ki");
        assertTrue(phone.find(R.id.btnEnrollmentNameNext).isEnabled());
        phone.tap(R.id.btnEnrollmentNameNext);
        // A number beginning with 020 is refused, and the number step stays on screen with its
        // error.
        type(R.id.etEnrollmentPhone, "020-1234-5678");
        phone.tap(R.id.btnEnrollmentPhoneNext);
        assertTrue(phone.describe(), shows("Enter your phone number") && shows("Please enter a valid number."));
    }

    @Test
    public void verificationRefusesMissingConsentsBadBirthDatesAndAWrongCode() {
        toVerification("010-9876-5432");
        // Requesting the code before the consents are given is refused.
        phone.tap(R.id.btnEnrollmentRequestVerificationCode);
        assertTrue(phone.describe(), shows("Please agree to all terms."));
        phone.tapText("OK");
        phone.tap(R.id.cbEnrollmentAgreeAll);
        // A birth date with month 13 is refused; the valid date typed next lets the code request
        // go through.
        type(R.id.etEnrollmentBirth, "19901301");
        phone.tap(R.id.btnEnrollmentRequestVerificationCode);
        assertTrue(phone.describe(), shows("Check your date of birth."));
        phone.tapText("OK");
        type(R.id.etEnrollmentBirth, "19901231");
        phone.tap(R.id.btnEnrollmentRequestVerificationCode);
        String code = StandInServer.lastVerificationCode();
        // Types a code that cannot match the one received: 111111 when the received code is
        // 000000, otherwise 000000.
        type(R.id.etEnrollmentVerificationCode, code.equals("000000") ? "111111" : "000000");
        phone.tap(R.id.btnEnrollment);
        assertTrue(phone.describe(), shows("The code is incorrect."));
        // A user id of -1 means no account was stored after the wrong code.
        assertEquals(-1, prefs().getUserId());
    }

    @Test
    public void goingBackWhileTheCodeIsCheckedLeavesTheStep() throws Exception {
        toVerification("010-9876-5432");
        enterCode();
        // The back press lands while the code check is unanswered; the app must return to the
        // phone-number step and leave the window touchable.
        beforeTheAnswer(() -> {
            phone.find(R.id.btnEnrollment).performClick();
            phone.top().onBackPressed();
        });
        assertTrue(phone.describe(), shows("Enter your phone number"));
        assertEquals(0, phone.top().getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Test
    public void phoneWithAnAccountRestoresIt() throws Exception {
        // The server already holds an account for this number, so verification restores that id
        // instead of creating one, sets the reinstall flag and sends the agreement for that id
        // once.
        long id = StandInServer.newPassenger("01098765432", "Hong").getLong("userId");
        toVerification("010-9876-5432");
        verify();
        assertEquals(id, prefs().getUserId());
        assertTrue(prefs().getReinstallAccount());
        assertEquals(1, sent("PUT /passengers/" + id + "/agreement").size());
        assertTrue(phone.describe(), phone.describe().startsWith("SplashActivity > RegisterPayMethodFragment"));
    }
}
