package com.gartavex.gartavex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.activity.ClientDetailActivity;
import com.gartavex.gartavex.activity.EditNumberActivity;
import com.gartavex.gartavex.activity.FormActivity;
import com.gartavex.gartavex.activity.FormListActivity;
import com.gartavex.gartavex.activity.HostMainActivity;
import com.gartavex.gartavex.activity.HostProfileActivity;
import com.gartavex.gartavex.activity.NotesActivity;
import com.gartavex.gartavex.activity.SettingsActivity;
import com.gartavex.gartavex.activity.VideoChatActivity;
import com.gartavex.gartavex.activity.WebViewActivity;
import com.gartavex.gartavex.activity.WelcomeActivity;
import com.gartavex.gartavex.fragment.ClientListFragment;
import com.gartavex.gartavex.fragment.TimeBillingFragment;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.testing.ProvidersTestRunner;
import com.gartavex.gartavex.view.navigation.BottomNavigationBar;
import com.google.firebase.FirebaseApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/** Issue 24: the host's app, from a host's sign-in against the stand-in server. */
@RunWith(ProvidersTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostJobsTest {
    private final AppHarness app = new AppHarness().loadSeed(ProfileHostDriver.seed("src/test/resources/seeds/host.json"));
    private final ProfileHostDriver screen = new ProfileHostDriver(app);

    @After
    public void tearDown() {
        FirebaseApp.clearInstancesForTest();
    }

    private HostMainActivity signInHost() {
        app.launchWithStoredAccount();
        HostMainActivity home = app.waitFor(HostMainActivity.class);
        screen.idle(500);
        return home;
    }

    private void openTab(HostMainActivity home, int tab) {
        ((BottomNavigationBar) home.findViewById(R.id.nav_view)).setSelectedItemId(tab);
        screen.idle(1000);
    }

    /** The stand-in server's stored document at the path (its own JSON classes are outside the sandbox). */
    static JSONObject stored(String path) throws Exception {
        Object doc = AppHarness.server().document(path);
        return doc == null ? null : new JSONObject(doc.toString());
    }

    /** O1: a host signs in and lands on the host home with their name, today and the page cards. */
    @Test
    public void hostHome() {
        HostMainActivity home = signInHost();
        assertTrue(screen.texts().toString(), screen.texts().containsAll(java.util.Arrays.asList("Welcome Jordan", "Timesheets due", "New clients")));
        // A card linking to timesheets opens that tab.
        screen.tap("Timesheets due");
        screen.idle(800);
        BottomNavigationBar nav = home.findViewById(R.id.nav_view);
        assertEquals(R.id.navigation_timesheet_bookings, nav.getSelectedItemId());
    }

    /** O2 and T1: the host's profile, phone number, settings (pages, test push, cache), avatar and sign-out. */
    @Test
    public void hostProfileAndSettings() throws Exception {
        signInHost();
        screen.tap(screen.view(R.id.profileButton));
        HostProfileActivity profile = app.waitFor(HostProfileActivity.class);
        screen.idle(500);
        System.out.println("O2 " + screen.texts());
        assertTrue(screen.texts().contains("Jordan Lee"));

        // Phone number: the editor's number is saved to the host's first phone number.
        screen.tap(screen.view(R.id.mobileRow));
        EditNumberActivity edit = app.waitFor(EditNumberActivity.class);
        screen.type(edit.findViewById(R.id.phoneNumber), "17205550177");
        screen.tap(screen.view(R.id.save_button));
        screen.idle(800);
        assertEquals("+17205550177", stored("users/102/phone_numbers/5").getJSONObject("data").getString("phone_number"));

        // Settings: privacy page, test push answered by a push, cache cleared.
        screen.tap(screen.view(R.id.settingsRow));
        app.waitFor(SettingsActivity.class);
        screen.tap(screen.view(R.id.privacyPolicyRow));
        WebViewActivity web = app.waitFor(WebViewActivity.class);
        assertEquals("https://company.example/privacy", web.getIntent().getStringExtra("url"));
        screen.back();
        app.waitFor(SettingsActivity.class);
        screen.tap(screen.view(R.id.testNotificationRow));
        screen.idle(500);
        screen.receiveTestPush();
        assertEquals("Notifications Work", screen.alertTitle());
        screen.alertButton(AlertDialog.BUTTON_POSITIVE);
        screen.tap(screen.view(R.id.clearCacheRow));
        assertEquals("Cache Cleared", screen.alertTitle());
        screen.alertButton(AlertDialog.BUTTON_POSITIVE);
        screen.back();

        // Avatar: delete the photo from the avatar sheet.
        app.waitFor(HostProfileActivity.class);
        screen.tap(screen.view(R.id.avatarImageView));
        screen.tap("Delete Photo");
        screen.alertButton(AlertDialog.BUTTON_NEGATIVE);
        screen.idle(500);
        assertNull(AppHarness.server().document("users/102/avatar"));

        // Sign out: confirmed, the account is gone and the welcome screen shows.
        screen.tap(screen.view(R.id.logoutRow));
        screen.alertButton(AlertDialog.BUTTON_POSITIVE);
        app.waitFor(WelcomeActivity.class);
    }
}
