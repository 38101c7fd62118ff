/*
 * Exercises the home screen once a destination is set: the call options and fare range, switching
 * the payment method, using points, and which route service draws the line as chosen by remote
 * config. Each test signs up, seeds the StandInServer with cards or points, starts the app, gives
 * a location fix and picks 가람역 through the HomeTest helpers. It then checks the screen text,
 * widget states and the requests the server recorded.
 */
package com.valdevio.zto.banbantaxi.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.naver.maps.map.MapFragment;
import com.naver.maps.map.overlay.PathOverlay;
import com.valdevio.zto.banbantaxi.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.server.StandInServer;

/** Call options, fares, route line, payment and points for the chosen route. */
public class FareTest extends HomeTest {
    /**
     * Looks the checkbox up again on each call, so it reflects the screen as it is after a payment
     * change rather than a view held from earlier.
     */
    private CheckBox points() {
        return (CheckBox) phone.find(R.id.cbHomeDiscountPointCheck);
    }

    @Test
    public void optionsFaresPaymentAndPoints() throws Exception {
        // Two cards and 12000 points are seeded before start; the screen is expected to offer "Use
        // 10000 P" for that balance and to show the first card's masked number.
        long id = signedUp();
        StandInServer.addCard(id);
        long second = StandInServer.addCard(id);
        StandInServer.addPoints(id, "ADD", 12000, 100);
        startApp();
        locate(37.5665, 126.978);
        toGaramStation();
        // fares for the two places; the shared ride needs 2 km
        assertShows("2km 이상 이동할 때 이용할 수 있어요", "5,100~6,100원", "신용카드(9410-****-****-1002)", "Use 10000 P");
        phone.tapText("일반 호출");
        assertTrue(phone.find(R.id.btnHomeCallTaxi).isEnabled());
        phone.tap(R.id.btnHomeChangePaymentMethod);
        phone.tapText("신용카드(9410-****-****-1004)");
        // Choosing a card is stored on the server as a PUT with an empty JSON body, so the exact
        // request string, built with the id addCard returned, must appear in the log.
        assertTrue(StandInServer.requests().contains("PUT /cards/" + second + " {}"));
        assertShows("신용카드(9410-****-****-1004)");
        phone.tap(R.id.cbHomeDiscountPointCheck);
        assertTrue(points().isChecked());
        phone.tap(R.id.btnHomeChangePaymentMethod);
        assertShows("Register a card");
        phone.tapText("Pay the driver");
        assertShows("Pay the driver");
        // Switching to paying the driver must leave the box both unticked and disabled; the
        // assertion fails if either is still true.
        assertFalse(points().isChecked() || points().isEnabled());
    }

    /** The search_path_map_type_at_home value picks who draws the line: 1 Naver, 2 Atlan, else TMap. */
    @Test
    public void routeLineFromTheConfiguredProvider() throws Exception {
        signedUp();
        startApp();
        locate(37.5665, 126.978);
        // Indexed by the config value, so index 0 is the fallback service used for any value other
        // than 1 or 2.
        String[] paths = {"GET /geo/route", "GET /map-direction/v1/driving", "GET /maps/searchRoute.json"};
        // Type 0 runs last and exercises the fallback branch.
        for (int type : new int[] {1, 2, 0}) {
            FirebaseRemoteConfig.getInstance().setDefaultsAsync(Map.of("search_path_map_type_at_home", type));
            // Counting the log first lets the slice below hold only the requests made by this
            // pick.
            int before = StandInServer.requests().size();
            toGaramStation();
            List<String> asked = StandInServer.requests().subList(before, StandInServer.requests().size());
            // Each path must be asked for exactly when its index equals the type; for type 2 only
            // the third path may appear.
            for (int i = 0; i < 3; i++) assertEquals(paths[i], i == type, asked.contains(paths[i]));
            List<Integer> lines = new ArrayList<>();
            ((MapFragment) ((FragmentActivity) phone.top()).getSupportFragmentManager().findFragmentById(R.id.flHomeContainer)
                    .getChildFragmentManager().findFragmentById(R.id.flHomeNaverMap)).getMapAsync(m -> m.getOverlays()
                    .forEach(o -> { if (o instanceof PathOverlay) lines.add(((PathOverlay) o).getCoords().size()); }));
            // one line on the map, not the two ends a failed lookup draws
            assertTrue(lines.toString(), lines.size() == 1 && lines.get(0) > 4);
            // Going back returns home so the next pass can pick the destination again.
            phone.back();
        }
    }

    /** Points need the minimum balance and a card. */
    @Test
    public void pointsNeedTheMinimumAndACard() throws Exception {
        long id = signedUp();
        // 1500 points alone are not enough: the screen says there is nothing to use and hides the
        // box.
        StandInServer.addPoints(id, "ADD", 1500, 100);
        startApp();
        locate(37.5665, 126.978);
        toGaramStation();
        assertShows("No points to use");
        assertFalse(points().isShown());
        // A second 1500 brings the balance to 3000; the help dialog and back come before the text
        // is expected.
        StandInServer.addPoints(id, "ADD", 1500, 100);
        phone.tap(R.id.btnHomeDiscountPointHelp);
        phone.tapText("OK");
        phone.back();
        assertShows("Use 3000 P");
        // With enough points but no card, the box shows yet stays disabled.
        assertTrue(points().isShown() && !points().isEnabled());
        // With no card, the payment button leads to the card form, filled here field by field.
        phone.tap(R.id.btnHomeChangePaymentMethod);
        type(R.id.etRegCardNum01, "9410");
        type(R.id.etRegCardNum02, "1234");
        type(R.id.etRegCardNum03, "5678");
        type(R.id.etRegCardNum04, "9012");
        type(R.id.etRegCardExpMonth, "12");
        type(R.id.etRegCardExpYear, "30");
        type(R.id.etRegCardPassword, "12");
        phone.tap(R.id.btnRegCard);
        phone.tapText("OK");
        assertShows("신용카드(9410-****-****-9012)");
        // Registering a card is what enables the box.
        assertTrue(points().isEnabled());
    }
}
