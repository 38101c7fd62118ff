package com.valdevio.zto.banbantaxi.ride;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.valdevio.zto.banbantaxi.AppTest;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.util.AppStatus;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.server.StandInServer;

/** The ride jobs start on the home screen of a signed-up passenger at 해오름광장 who has a card and earlier ticked
 *  "do not show again" on the prepayment guide. */
abstract class RideTest extends AppTest {
    long user, card;

    void home(boolean withCard) throws Exception {
        user = signedUp();
        if (withCard) card = StandInServer.addCard(user);
        AppStatus.Companion.getInstance(RuntimeEnvironment.getApplication()).setShowPrePaymentGuide(false);
        startApp();
        locate(37.5665, 126.978);
    }

    /** The user searches a destination, opens the found place and sets it. */
    void pick(String place) {
        searchDestination(place);
        ((RecyclerView) phone.find(R.id.rvSearchLocation)).getChildAt(0).performClick();
        phone.waitForUser();
        phone.tapText("Set as destination");
    }

    /** A basic call to 가람역: the user picks it, chooses the basic option, calls and sees the matching screen. */
    void basicCall() throws Exception {
        home(true);
        pick("가람역");
        phone.tapText("일반 호출");
        phone.tap(R.id.btnHomeCallTaxi, "Basic taxis charge");
    }

    /** A shared call to 미리내역: the user agrees to the additional terms and waits in the queue. */
    void sharedCall() throws Exception {
        home(true);
        pick("미리내역");
        phone.tap(R.id.btnHomeCallTaxi);
        phone.tapText("Agree", "0 waiting");
    }

    /** Clock milliseconds until the app next asks the server for the ride status. */
    long untilStatusPoll() throws Exception {
        String poll = "GET /awaiters/" + user + "/status";
        int n = sent(poll).size();
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 600 && sent(poll).size() == n; i++) pause(100);
        return SystemClock.uptimeMillis() - t;
    }

    /** The user taps the dialog's button with this text (its title may show the same words), then waits for next. */
    void tapButton(String text, String next) {
        View v = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        v.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.stream().filter(b -> b instanceof Button).findFirst().get().performClick();
        phone.waitFor(next);
    }

    /** Both requests reached the server, the first before the (last) second. */
    static void assertBefore(String first, String then) {
        List<String> all = StandInServer.requests();
        assertTrue(first + " before " + then, all.indexOf(first) >= 0 && all.indexOf(first) < all.lastIndexOf(then));
    }

    /** Lets time pass until n requests starting with this reached the server. */
    static void untilSent(String start, int n) throws Exception {
        for (int i = 0; i < 300 && sent(start).size() < n; i++) pause(100);
    }

    /** The user looks at the screen for a while. */
    static void pause(int ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(15);
    }
}
