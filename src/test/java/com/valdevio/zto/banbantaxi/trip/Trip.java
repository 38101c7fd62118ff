package com.valdevio.zto.banbantaxi.trip;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.messaging.RemoteMessage;
import com.naver.maps.map.MapFragment;
import com.naver.maps.map.overlay.Marker;
import com.naver.maps.map.overlay.Overlay;
import com.valdevio.zto.banbantaxi.AppTest;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.service.KNTFirebaseMessagingService;

import org.robolectric.Robolectric;

import standin.server.StandInServer;

/** A taxi called on home as the user calls it, moved along by the stand-in server as its driver would. */
abstract class Trip extends AppTest {
    long user;
    /** Points the passenger has, used on the call. */
    int points;

    /** The user calls a basic taxi from 해오름광장 to 가람역, by card if given one; a driver takes it at once: boarding. */
    void call(boolean card) throws Exception {
        call(card, true);
    }

    /** The same call; if not taken, the app is left waiting for a taxi on the matching screen. */
    void call(boolean card, boolean taken) throws Exception {
        user = signedUp();
        if (card) StandInServer.addCard(user);
        if (points > 0) StandInServer.addPoints(user, "ADD", points, 30);
        startApp();
        locate(37.5665, 126.978);
        searchDestination("가람역");
        phone.tapText("Go here");
        phone.tapText("Set as destination");
        phone.tapText("일반 호출");
        if (points > 0) phone.tap(R.id.cbHomeDiscountPointCheck);
        if (taken) new Thread(this::driverTakesCall).start();
        phone.tap(R.id.btnHomeCallTaxi);
        phone.tapText(card ? "OK" : "Pay in the taxi", !taken ? "Basic call" : card ? "paid by card automatically" : "Pay the driver directly");
        phone.waitForUser();
    }

    /** A driver takes the user's call as soon as it reaches the server (within a minute). */
    void driverTakesCall() {
        long end = System.currentTimeMillis() + 60000;
        for (boolean done = false; !done && System.currentTimeMillis() < end; ) {
            try {
                Thread.sleep(20);
                done = StandInServer.advance(user) != null;
            } catch (RuntimeException | InterruptedException notCalledYet) {
                // the call has not reached the server yet
            }
        }
    }

    /** A shared call (made before the app lost it) has its mate and its taxi; the app opens on it. If the mate's call
     *  waited before the user's, returns it. */
    long sharedRideMatched(boolean mateFirst) throws Exception {
        user = signedUp();
        StandInServer.addCard(user);
        long mate = mateFirst ? StandInServer.addWaitingCall(37.5662, 126.9784) : 0;
        StandInServer.callFrom(user, "EE_SHARE", "해오름광장", "미리내역");
        StandInServer.advance(user);
        StandInServer.advance(user);
        startApp();
        shows("> BoardingFragment");
        return mate;
    }

    /** The driver moves the ride on; the phone gets the server's push of it. */
    void pushed(String status) {
        StandInServer.setRideStatus(user, status);
        push(status);
    }

    /** The phone gets a push of this type from the server. */
    void push(String type) {
        Bundle b = new Bundle();
        b.putString("type", type);
        Robolectric.buildService(KNTFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(b));
        phone.waitForUser();
    }

    /** The screen shows each text, once the app has got there (the first line names the activity > its fragments). */
    void shows(String... texts) {
        for (String t : texts) phone.waitFor(t);
    }

    /** The texts of the pins on the maps of the screen, each followed by |. */
    String pins() {
        StringBuilder s = new StringBuilder();
        for (Fragment f : ((FragmentActivity) phone.top()).getSupportFragmentManager().getFragments()) {
            for (Fragment m : f.getChildFragmentManager().getFragments()) {
                if (m instanceof MapFragment) ((MapFragment) m).getMapAsync(map -> {
                    for (Overlay o : map.getOverlays()) {
                        String text = o instanceof Marker ? ((Marker) o).getIcon().toString() : "";
                        if (!text.isEmpty()) s.append(text).append('|');
                    }
                });
            }
        }
        return s.toString();
    }
}
