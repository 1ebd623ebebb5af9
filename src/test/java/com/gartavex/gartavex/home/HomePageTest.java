/*
 * Robolectric tests of the client home page, each starting signed in from the home seed with the
 * page settled. They read the visible texts to check which components appear, tap links and cards,
 * and wait for the activity each one opens. Two tests edit the seed's subsections document, flush
 * the network caches and call the pull-to-refresh listener so the page is rebuilt from the new
 * layout. The top tab bar is driven through Screen.tapSlot with the findTabAtXPos lookup and a tab
 * index.
 */
package com.gartavex.gartavex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.activity.ServiceActivity;
import com.gartavex.gartavex.activity.WebViewActivity;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.testing.ProvidersTestRunner;
import com.gartavex.gartavex.view.SwipeToRefresh;
import com.gartavex.gartavex.view.buttons.CountingImageButton;
import com.gartavex.gartavex.view.navigation.TabNavigationBar;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

/** The client home page, each component built from its own document on the stand-in server. */
@RunWith(ProvidersTestRunner.class)
public class HomePageTest {
    private static final String SEED = "src/test/resources/seeds/home.json";
    private final AppHarness app = new AppHarness();

    @Before
    public void signIn() {
        // Runs before every test: the seed, sign-in, the wait for "Find a home" and a settle, so
        // the page is stable before a test reads or taps it.
        Screen.loadSeed(app, SEED);
        app.signIn();
        Screen.waitForText(app, "Find a home");
        app.settle(); // the page's later loads build its components again
    }

    @After
    public void closeScreens() {
        Screen.closeAll(app);
    }

    /** The home tab shows every component the page names; an unknown one is left out; a link opens. */
    @Test
    public void homePageShowsEveryComponentAndOpensALink() {
        Screen.waitForPart(app, "Sunny"); // the weather, from the data host
        List<String> home = Screen.texts(app.currentActivity());
        for (String text : new String[] {"Denver", "Get started", "Moving guide", "Explore Denver", "Popular",
                "Schools", "Walkthrough", "Welcome video", "Highlights", "Farmers market", "Your goals",
                "Find a home", "Meet the Denver team"}) {
            // The message names the missing text and every text found, so a failure shows what the
            // page did hold.
            assertTrue(text + " in " + home, home.contains(text));
        }
        // The title of the component with an unknown type must never reach the screen.
        assertFalse(home.contains("Not a component type"));
        CountingImageButton cart = Screen.byId(app.currentActivity(), R.id.cartButton);
        // The cart's count and drawable are private fields, read by reflection; the seed must give
        // a count of 2.
        assertEquals(2, (int) ReflectionHelpers.getField(cart, "count"));
        assertNotNull(ReflectionHelpers.getField(cart, "drawable"));

        // The grid draws only the cards scrolled into view.
        Screen.scrollTo(Screen.byId(app.currentActivity(), R.id.scrollView), Screen.find(app.currentActivity(), "Explore Denver"));
        // "Parks" is a grid card that exists only once the scroll above has brought it into view.
        Screen.waitForText(app, "Parks");

        Screen.tap(app, "Moving guide");
        WebViewActivity web = app.waitFor(WebViewActivity.class);
        // Only the end of the url extra is checked, so any host before /guides/moving passes.
        assertTrue(web.getIntent().getStringExtra("url").endsWith("/guides/moving"));
    }

    /** The services tab: category tabs with provider cards, benefit categories, next steps; a card opens its provider. */
    @Test
    public void servicesTabCardsOpenTheProvider() {
        // Index 1 of the top bar is the services tab.
        Screen.tapSlot(app, Screen.byId(app.currentActivity(), R.id.topNavigationBar), "findTabAtXPos", 1);
        Screen.waitForText(app, "Book a house tour");
        View scroll = Screen.byId(app.currentActivity(), R.id.scrollView);
        Screen.scrollTo(scroll, Screen.find(app.currentActivity(), "Your benefits"));
        Screen.waitForText(app, "Keepsafe Storage");
        // Back to the top after the benefits section has been drawn, so the provider card tapped
        // next is on screen.
        scroll.scrollTo(0, 0);
        Screen.waitForText(app, "Mile High Movers");
        Screen.tap(app, "Mile High Movers");
        app.waitFor(ServiceActivity.class);
    }

    /** A link to a service category opens the services tab with that category chosen. */
    @Test
    public void serviceCategoryLinkOpensItsTab() {
        TabNavigationBar tabs = Screen.byId(app.currentActivity(), R.id.topNavigationBar);
        Screen.tapSlot(app, tabs, "findTabAtXPos", 1);
        Screen.waitForText(app, "Mile High Movers");
        // Index 0 is the home tab, where "Find a tutor" links to a service category.
        Screen.tapSlot(app, tabs, "findTabAtXPos", 0);
        app.settle();
        Screen.tap(app, "Find a tutor");
        Screen.waitForText(app, "Denver Tutors");
        // The link must have switched the top bar to the services tab, id 1.
        assertEquals(1, tabs.getSelectedID());
    }

    /** Pulled to refresh after the page lost its second tab: the tab bar goes, the page is rebuilt. */
    @Test
    public void refreshFollowsTheNewLayout() throws Exception {
        JSONObject seed = Screen.seedFile(SEED);
        // The page's tabs are the JSON array under the subsections document's data.
        JSONArray tabs = seed.getJSONObject("documents").getJSONObject("app-home/work-orders/501/subsections").getJSONArray("data");
        tabs.remove(0); // the services tab
        // After the removal the former second tab is at 0; the first component of its second group
        // is dropped too, and that is the "Get started" the wait below expects to vanish.
        tabs.getJSONObject(0).getJSONArray("groups").getJSONObject(1).getJSONArray("components").remove(0);
        Screen.loadSeed(app, seed);
        Network.shared.flushCaches(); // the page is kept for five minutes; the support page's "clear cache" drops it

        SwipeToRefresh refresh = Screen.byId(app.currentActivity(), R.id.swipeToRefresh);
        // The listener is read from SwipeRefreshLayout's private mListener field and called
        // directly, as a pull would call it.
        ReflectionHelpers.<androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener>getField(
                refresh, "mListener").onRefresh();
        app.waitUntil("rebuilt page", () -> Screen.find(app.currentActivity(), "Get started") == null);
        // With one tab left, the top tab bar is hidden.
        assertEquals(View.GONE, app.currentActivity().findViewById(R.id.topNavigationBar).getVisibility());
        assertTrue(Screen.texts(app.currentActivity()).contains("Explore Denver"));
    }

    /** A component without a reference is passed over: a pulled refresh still follows the new layout. */
    @Test
    public void refreshPassesOverAComponentWithoutAReference() throws Exception {
        JSONObject seed = Screen.seedFile(SEED);
        JSONArray tabs = seed.getJSONObject("documents").getJSONObject("app-home/work-orders/501/subsections").getJSONArray("data");
        // No tab is removed here, so index 1 is the home tab and its second group holds the
        // scrollable components.
        JSONArray scrollable = tabs.getJSONObject(1).getJSONArray("groups").getJSONObject(1).getJSONArray("components");
        scrollable.remove(0); // "Get started"
        // The added component has id, order and title but no reference, which the refresh must
        // pass over without failing or showing it.
        scrollable.put(new JSONObject().put("id", 15).put("order", 10).put("title", "No reference"));
        Screen.loadSeed(app, seed);
        Network.shared.flushCaches();

        SwipeToRefresh refresh = Screen.byId(app.currentActivity(), R.id.swipeToRefresh);
        ReflectionHelpers.<androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener>getField(
                refresh, "mListener").onRefresh();
        app.waitUntil("rebuilt page", () -> Screen.find(app.currentActivity(), "Get started") == null);
        List<String> home = Screen.texts(app.currentActivity());
        assertTrue(home.contains("Explore Denver"));
        assertFalse(home.contains("No reference"));
    }
}
