package com.gartavex.gartavex;

import static org.junit.Assert.assertTrue;

import com.gartavex.gartavex.activity.WelcomeActivity;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.testing.ProvidersTestRunner;
import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ProvidersTestRunner.class)
public class StartTest {
    private final AppHarness app = new AppHarness();

    @After
    public void tearDown() {
        FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void firstLaunchShowsWelcome() {
        assertTrue(app.launch() instanceof WelcomeActivity);
        System.out.println(app.describe(app.currentActivity()));
    }

    @Test
    public void signIn() {
        System.out.println(app.describe(app.signIn()));
    }
}
