/*
 * Tests the riding stage of a card call. Each test moves the server's ride one step on from the
 * call, then checks the trip lines, the arrival time, the text handed to sharing, the positioning
 * map and the two problem choices.
 */
package com.valdevio.zto.banbantaxi.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.valdevio.zto.banbantaxi.R;

import org.junit.Test;

import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import standin.server.StandInServer;

/** Riding shows the trip and its arrival time, shares it by text, maps where the user is and takes a problem report. */
public class DrivingTest extends Trip {
    /**
     * A card call, then StandInServer.advance moves this passenger's ride one step on, to the
     * driving screen.
     */
    void riding() throws Exception {
        call(true);
        StandInServer.advance(user);
        shows("> DrivingFragment");
    }

    @Test
    public void tripIsShownAndSharedByText() throws Exception {
        riding();
        shows("From: 다온동 1-1 해오름광장\n  To: 가람역");
        String eta = ((TextView) phone.find(R.id.tvDrivingArriveTime)).getText().toString();
        // The arrival time is parsed with the "a h:mm" pattern in the default locale and compared
        // with now. Adding 1440 and taking the remainder handles a time past midnight: now 23:50
        // and eta 00:05 give -1425 minutes, and (-1425 + 1440) % 1440 = 15, which is within 1..30.
        long minutes = Duration.between(LocalTime.now(), LocalTime.parse(eta, DateTimeFormatter.ofPattern("a h:mm", Locale.getDefault()))).toMinutes();
        assertTrue(eta, (minutes + 1440) % 1440 >= 1 && (minutes + 1440) % 1440 <= 30);
        phone.tap(R.id.btnDrivingShare);
        // The share tap hands an intent outside the app. Its EXTRA_TEXT must hold the route lines
        // and end with the taxi number.
        String text = phone.outside.get(0).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("\nFrom:다온동 1-1 해오름광장\nTo:가람역\nBoarded at:") && text.endsWith("\nTaxi:서울31바4507"));
        phone.tap(R.id.btnDrivingPositioningMap);
        shows("> PositioningMapDialog", "가람역\n  " + eta + "\n");
    }

    @Test
    public void problemIsReportedToTheCentreOrAsANoShow() throws Exception {
        riding();
        phone.tap(R.id.btnDrivingProblem);
        phone.tapText("Other problem");
        // "Other problem" hands a dialer intent outside the app. "Taxi is not coming" instead
        // posts a blame of type NO_SHOW and returns home.
        assertEquals("tel:15550100", phone.outside.get(0).getDataString());
        phone.tap(R.id.btnDrivingProblem);
        phone.tapText("Taxi is not coming");
        assertEquals("NO_SHOW", body("POST /blames").getString("type"));
        shows("HomeActivity > HomeFragment");
    }
}
