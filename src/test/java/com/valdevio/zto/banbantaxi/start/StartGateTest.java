package com.valdevio.zto.banbantaxi.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.valdevio.zto.banbantaxi.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

/** The start gate (server state, minimum version, resources, permissions, SIM). */
public class StartGateTest extends OnboardingTest {
    @Test
    public void maintenanceShowsItsDescriptionAndExits() {
        // The maintenance description comes from the server and is shown as given; OK closes the
        // app.
        StandInServer.setServerState("MAINTENANCE", "Back at 6");
        phone.launch();
        assertTrue(phone.describe(), shows("Back at 6"));
        phone.tapText("OK");
        assertNull(phone.top());
    }

    @Test
    public void closedShowsItsDescriptionAndContinues() {
        StandInServer.setServerState("CLOSED", "No calls tonight");
        phone.launch();
        assertTrue(phone.describe(), shows("No calls tonight"));
        phone.tapText("OK");
        // After the closed notice the permission screen appears; its OK returns to the splash,
        // which shows the notice again.
        phone.tap(R.id.btnReqPermOk);
        phone.tapText("OK"); // the chain runs again when the splash comes back from the permission screen
        assertTrue(phone.describe(), phone.describe().startsWith("SplashActivity > TermsOfServiceFragment"));
    }

    @Test
    public void newerMinimumVersionAsksForTheUpdate() {
        // A minimum version above the app's own forces the update dialog.
        StandInServer.setMinVersion("99.0.0");
        phone.launch();
        assertTrue(phone.describe(), shows("A new version is available. Please update."));
        phone.tapText("OK");
        assertNull(phone.top());
        // OK closes the app and sends one intent outside it, the store page for this package.
        assertEquals("market://details?id=com.valdevio.zto.banbantaxi", phone.outside.get(0).getDataString());
    }

    @Test
    public void resourcesAreDownloadedOncePerVersionAndKept() {
        startApp();
        // The second launch must not fetch the resources again; the preferences keep their version
        // and content, which includes a known key.
        relaunch();
        assertTrue(phone.describe(), phone.describe().startsWith("SplashActivity > TermsOfServiceFragment"));
        assertEquals(1, sent("GET /app/resources/1.0.0.json").size());
        assertEquals("1.0.0", prefs().getResourcesVersion());
        assertTrue(prefs().getResourcesKnt().contains("home_map_zoom_level"));
    }

    @Test
    public void deniedPermissionsCloseTheApp() {
        // With permissions denied the app asks for them in Settings and closes on OK.
        phone.allowPermissions = false;
        startApp();
        assertTrue(phone.describe(), shows("Permissions are required. Please allow them in Settings."));
        phone.tapText("OK");
        assertNull(phone.top());
    }

    @Test
    public void noSimClearsStoredDataAndExits() throws Exception {
        signedUp();
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // With the SIM absent the stored user id is already -1 while the dialog shows, so the data
        // is cleared before the user answers.
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        startApp();
        assertTrue(phone.describe(), shows("A SIM card is required to use the app."));
        assertEquals(-1, prefs().getUserId());
        phone.tapText("OK");
        assertNull(phone.top());
    }
}
