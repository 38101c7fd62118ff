package standin.runner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        StandInServer.start();
        try {
            new Phone(System.out).launch();
        } finally {
            StandInServer.stop();
        }
    }
}
