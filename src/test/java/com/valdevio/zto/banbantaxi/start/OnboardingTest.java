package com.valdevio.zto.banbantaxi.start;

import com.valdevio.zto.banbantaxi.AppTest;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.util.AppPreferences;

import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

/** Base of the onboarding tests: the sign-up steps as a new user takes them from the launcher. */
abstract class OnboardingTest extends AppTest {
    AppPreferences prefs() {
        return AppPreferences.getInstance(RuntimeEnvironment.getApplication());
    }

    /** From the launcher through terms, name and number to the verification step. */
    void toVerification(String phoneNumber) {
        startApp();
        phone.tap(R.id.cbTosAgreeAll);
        phone.tap(R.id.btnTosAgreeTerms);
        type(R.id.etEnrollmentName, "Hong Gildong");
        phone.tap(R.id.btnEnrollmentNameNext);
        type(R.id.etEnrollmentPhone, phoneNumber);
        phone.tap(R.id.btnEnrollmentPhoneNext);
    }

    /** Gives the consents and birth date, asks for the code and types the one the phone received. */
    void enterCode() {
        phone.tap(R.id.cbEnrollmentAgreeAll);
        type(R.id.etEnrollmentBirth, "19900101");
        phone.tap(R.id.btnEnrollmentRequestVerificationCode);
        type(R.id.etEnrollmentVerificationCode, StandInServer.lastVerificationCode());
    }

    /** Enters the code the phone received and signs up with it. */
    void verify() {
        enterCode();
        phone.tap(R.id.btnEnrollment);
    }

    /** A new user signs up from the launcher; returns the new passenger's id. */
    long signUp() {
        toVerification("010-9876-5432");
        verify();
        return prefs().getUserId();
    }

    /** The user closes the app and starts it again from the launcher. */
    void relaunch() {
        phone.top().finish();
        phone.waitForUser();
        phone.launch();
    }

    /** The user acts while the app's requests are out: the server answers them only after this. */
    void beforeTheAnswer(Runnable action) throws Exception {
        java.lang.reflect.Field backend = StandInServer.class.getDeclaredField("backend");
        backend.setAccessible(true);
        synchronized (backend.get(null)) {
            action.run();
        }
        phone.waitForUser();
    }

    boolean shows(String text) {
        return phone.describe().contains(text);
    }
}
