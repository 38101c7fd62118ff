/*
 * Covers settings reached from the menu: the help web pages, the marketing consent toggle, and
 * same-gender matching in mate settings. A toggle's state is read from the drawable resource its
 * ImageView was created from, through Robolectric's shadow. Saved state is checked as the last PUT
 * to the passenger's settings and again after reopening the screen.
 */
package com.valdevio.zto.banbantaxi.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.valdevio.zto.banbantaxi.AppTest;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.util.ApiUrls;

import org.junit.Test;

import standin.server.StandInServer;

/** Settings and the mate setting reached from them, from the home menu. */
public class SettingTest extends AppTest {
    private void openSettings() {
        startApp();
        phone.tap(R.id.ivOpenMenu);
        phone.tap(R.id.btnMenuSetting);
    }

    private boolean switchedOn(ImageView toggle) {
        // True only for the on drawable; any other image counts as off.
        return shadowOf(toggle.getDrawable()).getCreatedFromResId() == R.drawable.ic_switch_on;
    }

    private boolean consentOn() {
        // Consent is the second row of the settings list; getChildAt only reaches rows that are
        // laid out, so this relies on that row being on screen.
        return switchedOn(((RecyclerView) phone.find(R.id.rvSetting)).getChildAt(1).findViewById(R.id.ivSingleLineToggle));
    }

    @Test
    public void helpPagesOpenFromSettings() throws Exception {
        signedUp();
        openSettings();
        // Each pair is the label to tap and the URL it must load; back returns to settings for the
        // next label.
        String[][] pages = {{"FAQ", ApiUrls.FAQ_URL}, {"Privacy policy", ApiUrls.PERSONAL_INFO_URL}, {"Location terms", ApiUrls.LOCATION_URL},
                {"Terms of service", ApiUrls.TOS_URL}, {"Open source licenses", ApiUrls.OPEN_SOURCE_LICENSE_URL}};
        for (String[] page : pages) {
            phone.tapText(page[0]);
            assertEquals(page[1], shadowOf((WebView) phone.find(R.id.webview)).getLastLoadedUrl());
            assertTrue(phone.webPage(R.id.webview).startsWith("<!doctype html>"));
            phone.back();
        }
    }

    @Test
    public void marketingConsentIsSavedOnTheServerAndShownAgain() throws Exception {
        long id = signedUp();
        openSettings();
        assertTrue(consentOn());
        phone.tapText("Event notifications");
        // Turning consent off sends the whole settings object, so homo goes along as false with
        // adv.
        assertEquals("PUT /passengers/" + id + "/settings {\"passengerId\":" + id + ",\"homo\":false,\"adv\":false}",
                StandInServer.requests().get(StandInServer.requests().size() - 1));
        phone.back();
        phone.tap(R.id.btnMenuSetting);
        assertEquals(false, consentOn());
    }

    @Test
    public void sameGenderMatchingIsSetFromSettings() throws Exception {
        long id = signedUp();
        openSettings();
        phone.tapText("Mate settings");
        assertEquals(false, switchedOn((ImageView) phone.find(R.id.ibtnMateSettingToggleGender)));
        phone.tap(R.id.ibtnMateSettingToggleGender);
        phone.tapText("OK");
        // Turning same-gender matching on sends homo true while adv stays true, as consent was
        // left on.
        assertEquals("PUT /passengers/" + id + "/settings {\"passengerId\":" + id + ",\"homo\":true,\"adv\":true}",
                StandInServer.requests().get(StandInServer.requests().size() - 1));
        phone.back();
        phone.tapText("Mate settings");
        assertTrue(switchedOn((ImageView) phone.find(R.id.ibtnMateSettingToggleGender)));
    }
}
