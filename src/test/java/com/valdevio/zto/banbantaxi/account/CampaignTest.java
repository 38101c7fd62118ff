/*
 * Checks campaign popups on home through a user's taps. A campaign's image opens the point screen.
 * Closing, the due-date button and the 3-day hide option each decide whether the popup returns
 * after the app restarts.
 */
package com.valdevio.zto.banbantaxi.account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valdevio.zto.banbantaxi.AppTest;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.view.PointActivity;

import org.junit.Test;

import standin.server.StandInServer;

/** A campaign from the server pops up on home once; its image opens the menu it names; the user may hide it. */
public class CampaignTest extends AppTest {
    private boolean popup() {
        return phone.describe().contains("CampaignDlgFragment");
    }

    @Test
    public void campaignShowsOnceAndItsImageOpensTheMenuItNames() throws Exception {
        signedUp();
        StandInServer.addCampaign("Points week", "MENU_POINT", -1);
        startApp();
        assertTrue(phone.describe(), popup());
        assertTrue(phone.tap(R.id.ivCampaignImage) instanceof PointActivity);
        phone.back();
        assertTrue(phone.describe(), phone.describe().startsWith("HomeActivity > HomeFragment\n"));
    }

    @Test
    public void closedCampaignComesBackButNotOnceHiddenOrNeverAgain() throws Exception {
        signedUp();
        StandInServer.addCampaign("Never", "MENU_POINT", 0);
        startApp();
        phone.tap(R.id.btnCampaignClose);
        assertFalse(popup());
        // A campaign that was only closed comes back on the next start; after the due-date button
        // is tapped it does not.
        restartApp();
        phone.tap(R.id.btnCampaignDueDate);
        restartApp();
        assertFalse(popup());

        // A second campaign, added with 3, offers the hide-for-3-days choice instead.
        StandInServer.addCampaign("Three days", "MENU_POINT", 3);
        restartApp();
        phone.tapText("Hide for 3 days");
        restartApp();
        assertFalse(phone.describe(), popup());
    }
}
