package com.valdevio.zto.banbantaxi.home;

import static org.junit.Assert.assertFalse;

import androidx.appcompat.widget.SearchView;

import com.valdevio.zto.banbantaxi.R;

import org.junit.Test;

/** Departure and destination on the home map. */
public class RouteTest extends HomeTest {
    /** The departure comes from the fix; the destination is typed with suggestions shown, taken from the place list, and moved on the map. */
    @Test
    public void picksDepartureAndDestination() throws Exception {
        signedUp();
        startApp();
        locate(37.5665, 126.978);
        assertShows("Current location (서울 중구 다온동 1-1)");
        phone.tap(R.id.btnHomeSearchDestination);
        SearchView search = (SearchView) phone.find(R.id.svSearchLocationDestination);
        search.setQuery("가람", false);
        phone.waitForUser();
        assertShows("한가람미술관", "가람역");
        // the user types on and searches (a tap on a suggestion also asks its own suggestions, which may come after the places)
        search.setQuery("가람역", false);
        phone.waitForUser();
        search.setQuery("가람역", true);
        phone.waitFor("서울 종로구 가람동 101");
        phone.tapText("서울 종로구 가람동 101");
        phone.drag(R.id.flLocationSettingMapNaverMap, 300, 0);
        assertShows("누리초등학교", "서울 종로구 누리동 55");
        phone.tapText("Set as destination");
        assertShows("HomeActivity > HomeFragment\n", "  다온동 1-1 해오름광장\n", "  누리동 55 누리초등학교\n", "일반 호출");
    }

    /** Once the user drags the map, the departure is the address at its centre and later fixes leave it alone until "my location". */
    @Test
    public void departureFollowsTheDraggedMap() throws Exception {
        signedUp();
        startApp();
        locate(37.5665, 126.978);
        phone.drag(R.id.flHomeNaverMap, -560, 0);
        assertShows("Departure (서울 중구 다온동 21-3)");
        locate(37.557, 126.9765);
        assertShows("Departure (서울 중구 다온동 21-3)");
        phone.tap(R.id.ibtnHomeResetCurrentLocation);
        assertShows("Current location (서울 중구 마루동 200)");
    }

    /** A fix with no address gets its dialog, and search stays shut while no departure is known. */
    @Test
    public void noAddressNoSearch() throws Exception {
        signedUp();
        startApp();
        locate(36.0, 124.0);
        assertShows("No address was found for this place.");
        phone.tapText("OK");
        phone.tap(R.id.btnHomeSearchDestination);
        assertShows("HomeActivity > HomeFragment\n");
    }

    /** Picked places are kept per end, and the edit mode deletes them for good. */
    @Test
    public void recentPlacesPerEndAndEditable() throws Exception {
        signedUp();
        startApp();
        locate(37.5665, 126.978);
        toGaramStation();
        phone.back();
        phone.tap(R.id.btnHomeSearchStartingPoint);
        assertFalse(phone.describe(), phone.describe().contains("가람역"));
        phone.tap(R.id.btnSearchLocationDestination);
        assertShows("가람역");
        phone.tap(R.id.btnSearchLocationEdit);
        phone.tap(R.id.cbSearchLocationSelectAll);
        phone.tap(R.id.btnSearchLocationDelete);
        phone.tap(R.id.btnSearchLocationEditDone);
        phone.back();
        phone.tap(R.id.btnHomeSearchDestination);
        assertFalse(phone.describe(), phone.describe().contains("가람역"));
    }

    /** Searching the chosen destination again from the departure's search keeps the other recent destinations. */
    @Test
    public void searchingTheDestinationAgainKeepsTheRecentOnes() throws Exception {
        signedUp();
        startApp();
        locate(37.5665, 126.978);
        toGaramStation();
        phone.back();
        phone.tap(R.id.btnHomeSearchStartingPoint);
        phone.tap(R.id.btnSearchLocationDestination);
        phone.tapText("서울 종로구 가람동 101");
        phone.tapText("Set as destination");
        phone.tap(R.id.btnSearchLocationDestination);
        SearchView search = (SearchView) phone.find(R.id.svSearchLocationDestination);
        search.setQuery("미리내역", true);
        phone.waitFor("서울 성동구 미리동 250");
        phone.tapText("서울 성동구 미리동 250");
        phone.tapText("Set as destination");
        phone.back();
        phone.tap(R.id.btnHomeSearchDestination);
        assertShows("미리내역", "가람역");
    }
}
