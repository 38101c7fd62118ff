package com.valdevio.zto.banbantaxi;

import android.app.Activity;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;

import com.valdevio.zto.banbantaxi.api.ApiClient;
import com.valdevio.zto.banbantaxi.util.AppPreferences;
import com.valdevio.zto.banbantaxi.util.AppStatus;
import com.valdevio.zto.banbantaxi.util.CryptoHelper;
import com.valdevio.zto.banbantaxi.view.RequestPermissionActivity;
import com.valdevio.zto.banbantaxi.viewmodel.CreditCardViewModel;
import com.valdevio.zto.banbantaxi.viewmodel.HomeCallOptionViewModel;
import com.valdevio.zto.banbantaxi.viewmodel.PointInfoRepository;
import com.valdevio.zto.banbantaxi.viewmodel.PointMenuRepository;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;

import standin.runner.Phone;
import standin.server.StandInServer;

/**
 * Base of the tests that run the app as its user does: each test is a new install on a phone (the runner's
 * Phone) talking to a fresh stand-in server. Set -Dphone.print=1 to see each screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Phone phone;

    @Before
    public void newInstall() throws Exception {
        StandInServer.start();
        StandInServer.reset();
        newProcess();
        phone = new Phone(System.getProperty("phone.print") != null ? System.out
                : new PrintStream(OutputStream.nullOutputStream()));
    }

    /** The app's process ends with the test: its screens close, and the calls it still has out may finish, their
     *  answers going with the process (Robolectric empties the main thread's queue), so none reaches a later test. */
    @After
    public void closeApp() throws Exception {
        phone.kill();
        java.lang.reflect.Field instance = ApiClient.class.getDeclaredField("instance"), client = ApiClient.class.getDeclaredField("client");
        instance.setAccessible(true);
        client.setAccessible(true);
        if (instance.get(null) == null) return;
        okhttp3.Dispatcher calls = ((okhttp3.OkHttpClient) client.get(instance.get(null))).dispatcher();
        for (int i = 0; i < 200 && calls.runningCallsCount() > 0; i++) Thread.sleep(25);
    }

    /** A new process: the app's singletons start empty, as they do on a phone. */
    private static void newProcess() throws Exception {
        for (Class<?> c : new Class<?>[] {CryptoHelper.class, AppPreferences.class, ApiClient.class, AppStatus.class,
                PointMenuRepository.class, CreditCardViewModel.class, PointInfoRepository.class, HomeCallOptionViewModel.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        java.lang.reflect.Field menuJson = PointMenuRepository.class.getDeclaredField("lastMenuJson");
        menuJson.setAccessible(true);
        menuJson.set(null, null);
    }

    /** The app's process ends and the user opens the app again: same install, same stored data. */
    protected Activity restartApp() throws Exception {
        phone.kill();
        newProcess();
        return startApp();
    }

    /** Starts the app from the launcher; on the permission screen the user taps OK and allows each prompt. */
    protected Activity startApp() {
        Activity a = phone.launch();
        return a instanceof RequestPermissionActivity ? phone.tap(R.id.btnReqPermOk) : a;
    }

    /** A passenger signed up earlier on this phone: the server knows it and the app has stored its session. */
    protected long signedUp() throws Exception {
        JSONObject session = StandInServer.newPassenger("01012345678", "Kim");
        AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        prefs.setSessionSecret(session.getString("key"));
        prefs.setUserId(session.getInt("userId"));
        prefs.setPhoneNumber(session.getString("phoneNumber"));
        prefs.setUserName("Kim");
        prefs.setUserBirth("19900101");
        prefs.setNewAccount(false);
        prefs.setReinstallAccount(false);
        prefs.setPreferenceSetting(false);
        prefs.setShowPromotion(false);
        return session.getLong("userId");
    }

    /** The phone gets a location fix (the fused-location stand-in reports LocationManager positions). */
    protected void locate(double lat, double lon) {
        android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        org.robolectric.Shadows.shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(l);
        phone.waitForUser();
    }

    /** The user types into a field of the screen. */
    protected void type(int id, String text) {
        ((EditText) phone.find(id)).setText(text);
        phone.waitForUser();
    }

    /** The requests that reached the server whose "METHOD path" starts with this, e.g. "POST /blames". */
    protected static List<String> sent(String start) {
        return StandInServer.requests().stream().filter(r -> r.startsWith(start)).collect(Collectors.toList());
    }

    /** The JSON body of the last request that reached the server and starts so. */
    protected static JSONObject body(String start) throws JSONException {
        List<String> all = sent(start);
        String last = all.get(all.size() - 1);
        return new JSONObject(last.substring(last.indexOf('{')));
    }

    /** On home, the user opens the destination search, types the place and presses search. */
    protected void searchDestination(String place) {
        phone.tap(R.id.btnHomeSearchDestination);
        SearchView search = (SearchView) phone.find(R.id.svSearchLocationDestination);
        search.setQuery(place, false);
        phone.waitForUser();
        search.setQuery(place, true);
        phone.waitForUser();
    }
}
