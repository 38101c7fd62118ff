package com.valdevio.zto.banbantaxi.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valdevio.zto.banbantaxi.service.KNTFirebaseMessagingService;
import com.valdevio.zto.banbantaxi.util.AppStatus;
import com.valdevio.zto.banbantaxi.view.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

/** A passenger who signed up earlier starts the app: account state, device and push token registration. */
public class ExistingAccountTest extends OnboardingTest {
    @Test
    public void existingAccountRegistersItsDeviceAndPushTokenOnceThenReachesHome() throws Exception {
        signedUp();
        assertTrue(phone.describe(), startApp() instanceof HomeActivity);
        Context app = RuntimeEnvironment.getApplication();
        // The stored version is expected to be "v" followed by the package's versionName.
        String version = "v" + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // The prefix match fixes the user, user type and OS type and lets the rest of the device
        // body vary.
        assertEquals(1, sent("PUT /devices {\"userId\":1,\"userType\":\"P\",\"osType\":\"ANDROID\"").size());
        assertEquals(version, AppStatus.Companion.getInstance(app).getInstalledVersion());
        assertEquals(1, sent("POST /push-tokens").size());
        // After a relaunch both counts must stay at one, so neither registration repeats while
        // nothing changed.
        relaunch();
        assertEquals(1, sent("PUT /devices").size());
        assertEquals(1, sent("POST /push-tokens").size());
        // setupService creates the messaging service and onNewToken hands it a fresh token; the
        // next launch must post exactly that token.
        Robolectric.setupService(KNTFirebaseMessagingService.class).onNewToken("new-token");
        relaunch();
        assertEquals(1, sent("POST /push-tokens {\"userId\":1,\"userType\":\"P\",\"token\":\"new-token\"}").size());
        assertTrue(phone.describe(), phone.top() instanceof HomeActivity);
    }

    @Test
    public void suspendedAndWithdrawnMembersGetTheirExitDialogs() throws Exception {
        long id = signedUp();
        StandInServer.setPassengerState(id, "SUSPENDED");
        startApp();
        assertTrue(phone.describe(), shows("This account is suspended."));
        phone.tapText("OK");
        assertNull(phone.top());
        StandInServer.setPassengerState(id, "WITHDRAWAL");
        // phone.launch is used instead of startApp because the OK above closed the app.
        phone.launch();
        assertTrue(phone.describe(), shows("This account has been closed."));
        phone.tapText("OK");
        assertNull(phone.top());
    }
}
