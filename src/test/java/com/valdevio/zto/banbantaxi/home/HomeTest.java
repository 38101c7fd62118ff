package com.valdevio.zto.banbantaxi.home;

import static org.junit.Assert.assertTrue;

import com.valdevio.zto.banbantaxi.AppTest;
import com.valdevio.zto.banbantaxi.R;

/** Base of the home-screen tests. */
public abstract class HomeTest extends AppTest {
    /** The screen shows each text (the first line names the activity and its fragments). */
    protected void assertShows(String... texts) {
        String s = phone.describe();
        for (String t : texts) assertTrue(t + " in\n" + s, s.contains(t));
    }

    /** The user types 가람역, presses search, takes it from the list and sets it as destination on the map. */
    protected void toGaramStation() {
        searchDestination("가람역");
        phone.tapText("서울 종로구 가람동 101");
        phone.tapText("Set as destination");
    }
}
