/*
 * Robolectric tests of the main screen's bottom navigation for a signed-in client, each from the
 * home seed, some with its JSON edited before loading. Tabs are read as menu item ids in order and
 * compared with the work order's feature list. Each tab is then tapped, on the bar or through its
 * More menu, and assertShown waits until the fragment container holds the expected fragment. The
 * connectivity test calls the registered network callback directly and watches the no-network
 * banner; closeAll runs after every test so open screens do not carry into the next.
 */
package com.gartavex.gartavex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.View;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.activity.ClientMainActivity;
import com.gartavex.gartavex.fragment.ChatFragment;
import com.gartavex.gartavex.fragment.CommunityFragment;
import com.gartavex.gartavex.fragment.DocumentWebFragment;
import com.gartavex.gartavex.fragment.ExpenseWebFragment;
import com.gartavex.gartavex.fragment.ExploreFragment;
import com.gartavex.gartavex.fragment.FavoritesFragment;
import com.gartavex.gartavex.fragment.InBoxFragment;
import com.gartavex.gartavex.fragment.MyHostProfileFragment;
import com.gartavex.gartavex.fragment.NewClientHomeFragment;
import com.gartavex.gartavex.network.NetworkConnectivity;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.testing.ProvidersTestRunner;
import com.gartavex.gartavex.view.navigation.BottomNavigationBar;

import io.intercom.android.sdk.Intercom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** The bottom tabs follow the work order's feature bits; the no-network banner. */
@RunWith(ProvidersTestRunner.class)
public class BottomTabsTest {
    private static final String SEED = "src/test/resources/seeds/home.json";
    private final AppHarness app = new AppHarness();

    @After
    public void closeScreens() {
        Screen.closeAll(app);
    }

    /**
     * Waits for "Get started" so the home page is up before any tab is read or tapped.
     */
    private ClientMainActivity signIn(JSONObject seed) {
        Screen.loadSeed(app, seed);
        ClientMainActivity main = app.signIn();
        Screen.waitForText(app, "Get started");
        return main;
    }

    /**
     * Collects item ids in menu order, since the order is part of what the first test checks.
     */
    private static List<Integer> tabs(ClientMainActivity main) {
        Menu menu = ((BottomNavigationBar) main.findViewById(R.id.nav_view)).getMenu();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            ids.add(menu.getItem(i).getItemId());
        }
        return ids;
    }

    /** Every feature bit adds its tab, in the app's order; each tab shows its own page. */
    @Test
    public void everyFeatureGivesItsTabAndEachTabItsPage() {
        ClientMainActivity main = signIn(Screen.seedFile(SEED));
        assertEquals(Arrays.asList(R.id.navigation_home2, R.id.navigation_explore, R.id.navigation_myhost,
                R.id.navigation_chat, R.id.navigation_favorite, R.id.navigation_support, R.id.navigation_community,
                R.id.navigation_inbox, R.id.navigation_expenses, R.id.navigation_documents), tabs(main));

        BottomNavigationBar bar = main.findViewById(R.id.nav_view);
        Object[][] slots = {
                {R.id.navigation_explore, ExploreFragment.class},
                {R.id.navigation_myhost, MyHostProfileFragment.class},
                {R.id.navigation_chat, ChatFragment.class},
        };
        // These three are tapped on the bar itself: Screen.tapSlot gets the bar, the lookup name
        // findMenuAtXPos and the item id.
        for (Object[] slot : slots) {
            Screen.tapSlot(app, bar, "findMenuAtXPos", (Integer) slot[0]);
            assertShown(main, (Class<?>) slot[1]);
        }
        Object[][] more = {
                {R.id.navigation_favorite, FavoritesFragment.class},
                {R.id.navigation_community, CommunityFragment.class},
                {R.id.navigation_inbox, InBoxFragment.class},
                {R.id.navigation_expenses, ExpenseWebFragment.class},
                {R.id.navigation_documents, DocumentWebFragment.class},
        };
        // The remaining items are opened through Screen.tapMore rather than a bar slot.
        for (Object[] slot : more) {
            Screen.tapMore(app, bar, (Integer) slot[0]);
            assertShown(main, (Class<?>) slot[1]);
        }
        // Back returns to the home tab.
        main.onBackPressed();
        // The idle gives the back press time to switch fragments before the check.
        app.idle(300);
        assertShown(main, NewClientHomeFragment.class);
    }

    /** Support opens the messenger for a client and the page under it stays. */
    @Test
    public void supportOpensTheMessengerOverTheCurrentTab() {
        ClientMainActivity main = signIn(Screen.seedFile(SEED));
        BottomNavigationBar bar = main.findViewById(R.id.nav_view);
        Screen.tapMore(app, bar, R.id.navigation_support);
        // Success is read from the messenger client's list of presented screens; the check after
        // it shows the page under the messenger did not change.
        app.waitUntil("messenger", () -> Intercom.client().getPresented().contains("messenger"));
        assertShown(main, NewClientHomeFragment.class);
    }

    /** Fewer feature bits, fewer tabs; a code the app doesn't know adds none. */
    @Test
    public void onlyTheGrantedFeaturesGiveTabs() throws Exception {
        JSONObject seed = Screen.seedFile(SEED);
        // The feature list becomes two codes the app knows and R099, which it doesn't; the
        // assertion expects home plus exactly chat and expenses, so the unknown code adds no tab.
        seed.getJSONObject("documents").getJSONObject("work-orders/501").getJSONObject("data").getJSONObject("policy")
                .put("features", new JSONArray("[{\"id\": 3, \"code\": \"R002\"}, {\"id\": 8, \"code\": \"R016\"}, {\"id\": 10, \"code\": \"R099\"}]"));
        ClientMainActivity main = signIn(seed);
        assertEquals(Arrays.asList(R.id.navigation_home2, R.id.navigation_chat, R.id.navigation_expenses), tabs(main));
        app.click("Expenses");
        assertShown(main, ExpenseWebFragment.class);
    }

    /** The banner shows when the last validated network goes and hides when one comes back. */
    @Test
    public void noNetworkBannerFollowsConnectivity() {
        ClientMainActivity main = signIn(Screen.seedFile(SEED));
        View banner = main.findViewById(R.id.no_network);
        // The system's part: one validated network, as at a process start (the sandbox keeps
        // the app's count of networks from earlier tests).
        ConnectivityManager cm = ReflectionHelpers.getField(NetworkConnectivity.shared, "connectivityManager");
        ConnectivityManager.NetworkCallback system = shadowOf(cm).getNetworkCallbacks().iterator().next();
        // Zeroing the count first makes the sequence below start from no networks: available,
        // lost, available.
        ReflectionHelpers.setField(NetworkConnectivity.shared, "networkCount", 0);
        system.onAvailable(cm.getActiveNetwork());
        app.idle(200);
        assertEquals(View.GONE, banner.getVisibility());

        // Losing the network after the single onAvailable must show the banner; the next
        // onAvailable must hide it again.
        system.onLost(cm.getActiveNetwork());
        app.idle(200);
        assertEquals(View.VISIBLE, banner.getVisibility());

        system.onAvailable(cm.getActiveNetwork());
        app.idle(200);
        assertEquals(View.GONE, banner.getVisibility());
    }

    private void assertShown(ClientMainActivity main, Class<?> type) {
        app.waitUntil(type.getSimpleName(), () -> type.isInstance(Screen.shownFragment(main, R.id.fragment_container)));
        // The assert repeats the wait's check, so the test fails here if the fragment never became
        // the expected type.
        assertTrue(type.isInstance(Screen.shownFragment(main, R.id.fragment_container)));
    }
}
