/*
 * Signs a client out and switches a host to a second stored account through the profile screens,
 * then checks what each flow leaves in AccountManager and the app's shared stores. Both tests
 * drive the UI with RoutingSteps helpers (tap, dialog, press, listDialog, pick), and they seed the
 * server with app.loadSeed before launching with the stored account.
 */
package com.gartavex.gartavex;

import static com.gartavex.gartavex.RoutingSteps.dialog;
import static com.gartavex.gartavex.RoutingSteps.listDialog;
import static com.gartavex.gartavex.RoutingSteps.pick;
import static com.gartavex.gartavex.RoutingSteps.press;
import static com.gartavex.gartavex.RoutingSteps.seed;
import static com.gartavex.gartavex.RoutingSteps.storeAccount;
import static com.gartavex.gartavex.RoutingSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.view.View;

import com.gartavex.gartavex.activity.ClientMainActivity;
import com.gartavex.gartavex.activity.ClientProfileActivity;
import com.gartavex.gartavex.activity.HostMainActivity;
import com.gartavex.gartavex.activity.HostProfileActivity;
import com.gartavex.gartavex.activity.WelcomeActivity;
import com.gartavex.gartavex.network.OAuthTokenStore;
import com.gartavex.gartavex.network.WorkOrderIDStore;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.testing.ProvidersTestRunner;
import com.gartavex.gartavex.twilio.chat.Chat;

import io.intercom.android.sdk.Intercom;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Signing out and switching account from the profile screens. */
@RunWith(ProvidersTestRunner.class)
public class SignOutTest {
    private final AppHarness app = new AppHarness();

    @Before
    public void setUp() {
        // Resets the compose dispatcher before each test; what that involves lives in
        // RoutingSteps.
        RoutingSteps.freshComposeDispatcher();
    }

    @Test
    public void clientSignsOut() {
        // Seeds user 101 with work order 501; that user is a client, so launch lands on
        // ClientMainActivity.
        app.loadSeed(seed(101, 501));
        assertTrue(app.launchWithStoredAccount() instanceof ClientMainActivity);
        // Waits up to 100 rounds of 50 ms for chat to report running, so the later check that
        // sign-out stopped it has meaning; Boolean.TRUE.equals tolerates a null value.
        for (int i = 0; i < 100 && !Boolean.TRUE.equals(Chat.shared.getChatIsRunning().getValue()); i++) {
            app.idle(50);
        }
        assertTrue(Chat.shared.getChatIsRunning().getValue());
        tap(app, R.id.profileButton);
        ClientProfileActivity profile = app.waitFor(ClientProfileActivity.class);
        // With only one stored account, the switch row is hidden.
        assertEquals(View.GONE, profile.findViewById(R.id.switchRow).getVisibility());
        tap(app, R.id.logoutRow);
        // Logout goes through a confirmation dialog found by its message; only the positive button
        // signs out.
        press(app, dialog(app, R.string.warning_message_logout), AlertDialog.BUTTON_POSITIVE);
        app.waitFor(WelcomeActivity.class);

        // Checks every store the session touched: the account is removed, the token cleared, the
        // profile no longer a client, the saved work order reset to 0, chat stopped and the
        // Intercom user gone.
        assertEquals(0, AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(AppHarness.ACCOUNT_TYPE).length);
        assertNull(OAuthTokenStore.shared.getAuthToken());
        assertFalse(ProfileStore.shared.isClient());
        assertEquals(0, WorkOrderIDStore.shared.getSavedWorkOrderID());
        assertFalse(Chat.shared.getChatIsRunning().getValue());
        assertNull(Intercom.client().getUser());
    }

    @Test
    public void hostSwitchesToAnotherAccount() {
        // User 102 is a host, so launch lands on HostMainActivity.
        app.loadSeed(seed(102, 501));
        assertTrue(app.launchWithStoredAccount() instanceof HostMainActivity);
        // A second account stored after launch is what makes the switch row visible on the host
        // profile.
        storeAccount("alex.morgan@example.com");
        app.idle(500);
        tap(app, R.id.profileButton);
        HostProfileActivity profile = app.waitFor(HostProfileActivity.class);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.switchRow).getVisibility());
        tap(app, R.id.switchRow);
        AlertDialog accounts = listDialog(app, R.string.pick_account);
        // Finds the account by name in the dialog's items, so picking it does not depend on list
        // order.
        int alex = Arrays.asList(shadowOf(accounts).getItems()).indexOf("alex.morgan@example.com");
        // The stand-in serves one user at a time: now the profile of the account being signed in.
        app.loadSeed(seed(101, 501));
        pick(app, accounts, alex);
        app.waitFor(ClientMainActivity.class);
        assertEquals("alex.morgan@example.com", OAuthTokenStore.shared.getAuthAccount().name);
        assertTrue(ProfileStore.shared.isClient());
        // Switching keeps both accounts stored; only the active account changes.
        assertEquals(2, AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(AppHarness.ACCOUNT_TYPE).length);
    }
}
