/*
 * Checks where the app lands after launch, depending on the stored account's role, its work orders
 * and the remote update settings. Each test builds a seed with RoutingSteps.seed from a user id
 * and optional work-order ids. It then launches, and takes the activity that
 * launchWithStoredAccount returns as the routing result. Remote settings come from a JSON document
 * named by a system property. tearDown resets it to the default after each test, so one test's
 * settings never reach the next.
 */
package com.gartavex.gartavex;

import static com.gartavex.gartavex.RoutingSteps.dialog;
import static com.gartavex.gartavex.RoutingSteps.press;
import static com.gartavex.gartavex.RoutingSteps.seed;
import static com.gartavex.gartavex.RoutingSteps.storeAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.gartavex.gartavex.activity.ClientMainActivity;
import com.gartavex.gartavex.activity.ClientProfileActivity;
import com.gartavex.gartavex.activity.HostMainActivity;
import com.gartavex.gartavex.activity.SplashActivity;
import com.gartavex.gartavex.activity.VersionActivity;
import com.gartavex.gartavex.activity.WelcomeActivity;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.testing.ProvidersTestRunner;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Launch routing by role and work orders, the update prompt. */
@RunWith(ProvidersTestRunner.class)
public class LaunchRoutingTest {
    /**
     * The settings document restored after every test.
     */
    private static final String DEFAULT_CONFIG = "stubs/remote-config.json";
    private final AppHarness app = new AppHarness();

    @Before
    public void setUp() {
        // Runs before each test, so every test starts with a fresh dispatcher.
        RoutingSteps.freshComposeDispatcher();
    }

    @After
    public void tearDown() {
        // Restores the default even when a test fails, because the system property is process-wide
        // and the next test would otherwise read this test's settings.
        useRemoteConfig(DEFAULT_CONFIG);
    }

    /** Firebase serves the settings document at the next fetch; the app fetches once per process. */
    private static void useRemoteConfig(String path) {
        System.setProperty("remoteconfig.document", path);
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
    }

    @Test
    public void hostGoesToHostHome() {
        app.loadSeed(seed(102, 501));
        // The returned activity is the screen routing settled on; a host account goes to the host
        // home instead of any client screen.
        assertTrue(app.launchWithStoredAccount() instanceof HostMainActivity);
        // isClient being false confirms the stored profile role, not only the screen shown.
        assertFalse(ProfileStore.shared.isClient());
    }

    @Test
    public void neitherClientNorHostStopsWithAnError() {
        app.loadSeed(seed(103, 501));
        // The account is stored by hand and the splash screen built directly instead of through
        // launchWithStoredAccount, so the cannot-use dialog can be reached before any navigation.
        storeAccount("sam.reyes@example.com");
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Pressing the dialog's positive button is the step that leads on to the welcome screen.
        press(app, dialog(app, R.string.error_message_cannotuse), AlertDialog.BUTTON_POSITIVE);
        app.waitFor(WelcomeActivity.class);
    }

    @Test
    public void noWorkOrdersShowsTheBareProfile() {
        app.loadSeed(seed(101));
        ClientProfileActivity profile = (ClientProfileActivity) app.launchWithStoredAccount();
        // Called for its wait on the no-work-orders message; the returned dialog is not used.
        dialog(app, R.string.message_no_work_orders);
        // Without a work order, the profile hides both boxes and the destination row.
        assertEquals(View.GONE, profile.findViewById(R.id.box1).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.box2).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.selectDestinationRow).getVisibility());
    }

    @Test
    public void optionalUpdateCanBeSkipped() {
        // With this settings document, the client case below expects a skippable prompt and the
        // host case a forced one.
        useRemoteConfig("src/test/resources/seeds/launch-remote-config.json");
        app.loadSeed(seed(101, 501));
        VersionActivity version = (VersionActivity) app.launchWithStoredAccount();
        // A visible skip button marks the update as optional.
        assertEquals(View.VISIBLE, version.findViewById(R.id.skipButton).getVisibility());
        app.click(version.findViewById(R.id.skipButton));
        app.waitFor(ClientMainActivity.class);
        // After skipping, launch goes on as usual and the seeded work order 501 ends up stored as
        // the client's current one.
        assertEquals(501, ProfileStore.shared.getClientWorkOrderID());
    }

    /** The installed version (the manifest's 3.10.4) is above a minimum of 3.9: no prompt. */
    @Test
    public void versionAboveTheMinimumGoesStraightHome() throws Exception {
        // Both roles get force set to true, so any prompt here would be the blocking one; the test
        // passes only if the version comparison keeps the prompt away.
        String minimum = new JSONObject().put("min_version", "3.9").put("force", true).toString();
        // The generated document goes into a file because useRemoteConfig takes a path.
        File config = new File("target/remote-config-minimum-3.9.json");
        // app_upgrade_check holds a JSON string rather than an object, so the per-role settings
        // are joined as text, with the same minimum for client and host.
        Files.writeString(config.toPath(), new JSONObject().put("app_upgrade_check",
                "{\"client\": " + minimum + ", \"host\": " + minimum + "}").toString());
        useRemoteConfig(config.getPath());
        app.loadSeed(seed(101, 501));
        // 3.10.4 against 3.9 compares 10 with 9 as numbers and is above the minimum; compared as
        // text, 3.10 would sort below 3.9, so this case guards the numeric comparison.
        assertTrue(app.launchWithStoredAccount() instanceof ClientMainActivity);
    }

    @Test
    public void forcedUpdateOnlyOpensTheStore() {
        useRemoteConfig("src/test/resources/seeds/launch-remote-config.json");
        app.loadSeed(seed(102));
        VersionActivity version = (VersionActivity) app.launchWithStoredAccount();
        // A forced prompt hides the skip button.
        assertEquals(View.GONE, version.findViewById(R.id.skipButton).getVisibility());
        AppHarness.press(version.findViewById(R.id.upgradeButton));
        // The store link leaves the app as a started VIEW intent, which Robolectric records
        // instead of launching.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.gartavex.gartavex", store.getDataString());
        // 200 ms later the app is still on the prompt: a forced update leaves no way onward.
        assertTrue(app.idle(200) instanceof VersionActivity);
    }
}
