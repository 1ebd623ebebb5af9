/*
 * Covers the app's entry routes: first launch without an account, the full sign-in, a stored
 * account going straight home, the work-order picker when several orders are active, and a sign-in
 * redirect whose state does not match. Each test builds its own AppHarness and starts from launch,
 * signIn or launchWithStoredAccount.
 */
package com.gartavex.gartavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.net.Uri;
import android.view.View;

import com.gartavex.gartavex.activity.ClientMainActivity;
import com.gartavex.gartavex.activity.ClientProfileActivity;
import com.gartavex.gartavex.activity.LoginActivity;
import com.gartavex.gartavex.activity.WelcomeActivity;
import com.gartavex.gartavex.activity.WorkOrderPickerActivity;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.testing.ProvidersTestRunner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The start of the app and the sign-in's done-test. */
@RunWith(ProvidersTestRunner.class)
public class StartTest {
    private final AppHarness app = new AppHarness();

    @Test
    public void firstLaunchShowsWelcome() {
        assertTrue(app.launch() instanceof WelcomeActivity);
        // The welcome text loads after launch, so it is polled instead of asserted right away.
        app.waitUntil("today's cards", () -> app.texts().contains("Welcome to Gartavex"));
    }

    /** Log In runs the app's PKCE sign-in against the server, stores the account, loads the profile, shows home. */
    @Test
    public void signInReachesHome() {
        // app.signIn drives the whole sign-in and returns the home activity; the checks that
        // follow read what it stored.
        ClientMainActivity home = app.signIn();
        app.waitUntil("home tab", () -> app.texts().contains("Get started"));
        assertTrue(app.texts().contains("Home"));
        assertEquals(1, AccountManager.get(home).getAccountsByType(AppHarness.ACCOUNT_TYPE).length);
        assertEquals("alex.morgan@example.com",
                AccountManager.get(home).getAccountsByType(AppHarness.ACCOUNT_TYPE)[0].name);
        // getLoggedInUser reports through a callback; app.await turns that callback into a
        // returned value so the profile can be asserted.
        UserProfile user = app.await(callback -> ProfileStore.shared.getLoggedInUser(false, callback));
        assertEquals("101", user.getId());
        assertEquals("Alex", user.getFirstName());
        assertTrue(user.isClient());
        // One account: the profile offers Log out, not Switch account.
        app.click(home.findViewById(R.id.profileButton));
        ClientProfileActivity profile = app.waitFor(ClientProfileActivity.class);
        assertEquals(View.GONE, profile.findViewById(R.id.switchRow).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.logoutRow).getVisibility());
    }

    @Test
    public void storedAccountGoesStraightHome() {
        assertTrue(app.launchWithStoredAccount() instanceof ClientMainActivity);
        // Not this JVM's first test: the device is online all the same.
        app.idle(200);
        // Only the absence of the no-internet message is checked, after 200 ms of idle gives it
        // time to appear.
        assertFalse(app.texts().contains(app.currentActivity().getString(R.string.error_message_no_internet)));
    }

    @Test
    public void severalActiveWorkOrdersOpenThePicker() throws Exception {
        JSONObject seed = AppHarness.defaultSeed();
        JSONArray orders = seed.getJSONObject("documents").getJSONObject("users/101/work-orders").getJSONArray("data");
        // Copies the first order through its JSON text, so the copy is independent, and gives it
        // id 502 and another destination; with two active orders, launch opens the picker instead
        // of home.
        orders.put(new JSONObject(orders.getJSONObject(0).toString()).put("id", 502).put("client_destination", "Austin"));
        app.loadSeed(seed.toString());
        assertTrue(app.launchWithStoredAccount() instanceof WorkOrderPickerActivity);
    }

    @Test
    public void redirectWithWrongStateIsRefused() {
        app.launch();
        // Starts sign-in and follows the server's sign-in page to get a redirect location that
        // carries a real code.
        app.click(app.currentActivity().getString(R.string.button_login));
        String location = app.followSignInPage();
        String code = Uri.parse(location).getQueryParameter("code");
        // The code is genuine and only the state is forged, so the refusal can come only from the
        // state check.
        assertTrue(app.redirect("gartavex://auth?code=" + code + "&state=forged"));
        assertTrue(app.texts().contains(app.currentActivity().getString(R.string.error_message_securityfail)));
        // Once the error shows, the app returns to LoginActivity and no account is stored.
        app.idle(500);
        assertTrue(app.currentActivity() instanceof LoginActivity);
        assertEquals(0, AccountManager.get(app.currentActivity()).getAccountsByType(AppHarness.ACCOUNT_TYPE).length);
    }
}
