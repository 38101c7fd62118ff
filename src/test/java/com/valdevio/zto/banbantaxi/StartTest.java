package com.valdevio.zto.banbantaxi;

import static org.junit.Assert.assertTrue;

import com.valdevio.zto.banbantaxi.view.SplashActivity;

import org.junit.Test;

/** The program's start, as a phone starts it: splash, start gate, permissions, then the terms for a new user. */
public class StartTest extends AppTest {
    @Test
    public void newUserReachesTheTermsFromTheLauncher() {
        assertTrue(startApp() instanceof SplashActivity);
        assertTrue(phone.describe(), phone.describe().startsWith("SplashActivity > TermsOfServiceFragment"));
    }
}
