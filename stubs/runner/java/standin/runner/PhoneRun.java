package standin.runner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.view.RequestPermissionActivity;

import standin.server.StandInServer;

/**
 * Starts the program as a phone would: the stand-in server on this machine, then the app from its launcher
 * under Robolectric, printing each screen until the app waits for the user. Run with
 * {@code mvn -q test -Dtest=PhoneRun -Dsurefire.failIfNoSpecifiedTests=false} (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneRun {
    @Test
    public void run() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.getProperty("phone.log") != null ? System.out : null;
        StandInServer.start();
        try {
            Phone phone = new Phone(System.out);
            if (phone.launch() instanceof RequestPermissionActivity) {
                // The user reads why the app asks, taps OK and allows each system prompt.
                phone.tap(R.id.btnReqPermOk);
            }
        } finally {
            StandInServer.stop();
        }
    }
}
