/*
 * Tests the ride preference screen opened from the menu: toggling and saving, and the case where
 * the server offers none. lastPost scans the StandInServer log for the latest POST to
 * /preferences, so each check sees only what was sent last.
 */
package com.valdevio.zto.banbantaxi.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdevio.zto.banbantaxi.AppTest;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.view.MenuActivity;

import org.junit.Test;

import standin.server.StandInServer;

/** Ride preferences, from the home menu. */
public class PreferenceTest extends AppTest {
    private void openPreferences() {
        startApp();
        phone.tap(R.id.ivOpenMenu);
        phone.tap(R.id.btnMenuPreference);
    }

    /**
     * Returns null when no such post was made, which the empty-list test asserts.
     */
    private static String lastPost() {
        String last = null;
        for (String r : StandInServer.requests()) if (r.startsWith("POST /preferences ")) last = r;
        return last;
    }

    @Test
    public void togglesAndSavesThePreferences() throws Exception {
        long id = signedUp();
        openPreferences();
        phone.tapText("조용히 가고 싶어요");
        phone.tapText("금연 차량");
        phone.tap(R.id.btnPreferenceSend);
        assertTrue(phone.top() instanceof MenuActivity);
        // The body lists all four preference types in this order, with only the two tapped set
        // true.
        String saved = "POST /preferences {\"passengerId\":" + id + ",\"preferences\":[{\"prefType\":\"NO_SMOKING\",\"value\":true},"
                + "{\"prefType\":\"QUIET\",\"value\":true},{\"prefType\":\"SAFE_DRIVING\",\"value\":false},{\"prefType\":\"COOL\",\"value\":false}]}";
        assertEquals(saved, lastPost());
        // Reopening and sending unchanged must post the same body, so the saved choices are loaded
        // back into the screen.
        phone.tap(R.id.btnMenuPreference);
        phone.tap(R.id.btnPreferenceSend);
        assertEquals(saved, lastPost());
    }

    @Test
    public void anEmptyListGivesTheDefaultDispatchScreen() throws Exception {
        signedUp();
        // With no preferences offered, the dialog and Next return to the menu without any post.
        StandInServer.offerPreferences(false);
        openPreferences();
        assertTrue(phone.describe(), phone.describe().contains("No preferences to set."));
        phone.tapText("OK");
        phone.tapText("Next");
        assertTrue(phone.top() instanceof MenuActivity);
        assertEquals(null, lastPost());
    }
}
