package com.gartavex.gartavex;

import com.gartavex.gartavex.activity.ClientMainActivity;
import com.gartavex.gartavex.activity.LoginActivity;
import com.gartavex.gartavex.activity.WelcomeActivity;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.testing.ProvidersTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app here: the stand-in server with its default seed, then MainApplication and
 * SplashActivity under Robolectric; taps Log In on Welcome and signs in as the seeded user.
 * Prints each screen reached and saves its picture under target/screens/.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(ProvidersTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {
    @Test
    public void start() {
        AppHarness app = new AppHarness();
        app.launchSplash();
        app.show("1-splash");
        // Splash moves on without input; waitFor blocks until Welcome is current, and settle lets
        // its layout finish before the picture is taken.
        app.waitFor(WelcomeActivity.class);
        app.settle();
        app.show("2-welcome");
        app.click(app.currentActivity().getString(R.string.button_login));
        app.waitFor(LoginActivity.class);
        app.show("3-login");
        // The location the sign-in page answers with is handed to redirect, so the app finishes
        // sign-in from the server's own code and state.
        app.redirect(app.followSignInPage());
        app.waitFor(ClientMainActivity.class);
        app.settle();
        app.show("4-home");
    }
}
