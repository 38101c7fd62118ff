/*
 * Checks the home menu: the point and card figures it shows, the notices page, my info, and the
 * invite page. Web views are inspected through Robolectric's WebView shadow for the last URL and
 * extra headers, and the share link's intent is read from the last entry of phone.outside.
 */
package com.valdevio.zto.banbantaxi.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.valdevio.zto.banbantaxi.AppTest;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.util.ApiUrls;

import org.junit.Test;

import java.util.Map;

import standin.server.StandInServer;

/** The home menu, my info and the web pages it opens. */
public class MenuTest extends AppTest {
    @Test
    public void menuShowsPointsAndCardsAndOpensTheNotices() throws Exception {
        long id = signedUp();
        StandInServer.addPoints(id, "ADD", 5000, 60);
        // After adding 5000 and using 1200, the menu's point discount line shows the 1,200 used.
        StandInServer.addPoints(id, "USE", 1200, 0);
        StandInServer.addCard(id);
        startApp();
        phone.tap(R.id.ivOpenMenu);
        assertTrue(phone.describe(), phone.describe().contains("Point discount\n  1,200\n"));
        assertTrue(phone.describe().contains("Cards\n  1 cards\n"));
        phone.tap(R.id.btnMenuNotice);
        assertTrue(phone.describe().contains("Notices"));
        assertEquals(ApiUrls.NOTICE_URL, shadowOf((WebView) phone.find(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void myInfoShowsTheUserIdAndPhoneNumber() throws Exception {
        long id = signedUp();
        startApp();
        phone.tap(R.id.ivOpenMenu);
        phone.tapText("Hello, Kim");
        assertTrue(phone.describe(), phone.describe().contains("User ID\n  " + id + "\n  Phone number\n  010-1234-5678"));
    }

    @Test
    public void theInvitePageLoadsWithTheAppsHeadersAndItsLinkSharesTheCode() throws Exception {
        long id = signedUp();
        startApp();
        phone.tap(R.id.ivOpenMenu);
        phone.tap(R.id.btnMenuInvite);
        Map<String, String> headers = shadowOf((WebView) phone.find(R.id.webview)).getLastAdditionalHttpHeaders();
        // The three headers are joined with spaces so one assertion checks the web UI marker, the
        // user id and the app id together.
        assertEquals("2 " + id + " BANBAN:PASSENGER:GLOBAL:ANDROID", headers.get("x-banban-web-ui") + " " + headers.get("X-User-ID") + " " + headers.get("X-App-ID"));
        assertTrue(headers.get("Authorization").startsWith("Basic ") && headers.get("x-banban-app-version").startsWith("v"));
        String page = phone.webPage(R.id.webview);
        // The invite code is the text between the first h2 tags of the loaded page; adding 4 skips
        // the opening tag.
        String code = page.substring(page.indexOf("<h2>") + 4, page.indexOf("</h2>"));
        phone.tapLink(R.id.webview, "공유하기");
        Intent share = phone.outside.get(phone.outside.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The link opens a chooser whose wrapped intent carries exactly that code as its text.
        assertEquals(code, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }
}
