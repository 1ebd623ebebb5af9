/*
 * Checks that an uncaught main-thread exception kills the process and that the app recovers
 * through ErrorAlertActivity. The test starts the app on ClientMainActivity and calls the
 * installed default handler directly with a crash. It then confirms the process was marked killed,
 * that the restart dialog appears, and that its positive button brings ClientMainActivity back.
 * tearDown clears Robolectric's record of killed processes so the next test starts without it.
 */
package com.gartavex.gartavex;

import static com.gartavex.gartavex.RoutingSteps.dialog;
import static com.gartavex.gartavex.RoutingSteps.press;
import static com.gartavex.gartavex.RoutingSteps.seed;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.Process;

import com.gartavex.gartavex.activity.ClientMainActivity;
import com.gartavex.gartavex.activity.ErrorAlertActivity;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.testing.ProvidersTestRunner;

import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowProcess;

/** An exception nothing caught on the main thread (ExceptionProvider's handler, MainApplication). */
@RunWith(ProvidersTestRunner.class)
public class CrashRestartTest {
    private final AppHarness app = new AppHarness();

    @Before
    public void setUp() {
        RoutingSteps.freshComposeDispatcher();
    }

    @After
    public void tearDown() {
        ShadowProcess.clearKilledProcesses();
    }

    @Test
    public void mainThreadCrashRestartsThroughTheErrorScreen() throws Exception {
        app.loadSeed(seed(101, 501));
        assertTrue(app.launchWithStoredAccount() instanceof ClientMainActivity);

        // The runtime hands the exception to the default handler; the process end
        // (System.exit) is refused here so the test JVM goes on.
        SecurityManager previous = System.getSecurityManager();
        // checkPermission allows everything, so the handler and the restore below are not blocked.
        // Only checkExit throws, which turns System.exit into an exception instead of ending the
        // JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("process ends with " + status);
            }
        });
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(),
                    new IllegalStateException("main thread crash"));
        } finally {
            // Restored in finally, so other tests run under the previous manager even when the
            // handler throws.
            System.setSecurityManager(previous);
        }
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        app.waitFor(ErrorAlertActivity.class);
        press(app, dialog(app, R.string.error_message_restart), AlertDialog.BUTTON_POSITIVE);
        app.waitFor(ClientMainActivity.class);
    }
}
