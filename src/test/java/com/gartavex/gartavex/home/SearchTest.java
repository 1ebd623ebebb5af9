/*
 * Robolectric tests of the search screen, opened from the home and explore search buttons after
 * signing in with the home seed. Before each test the shared SearchState's instance fields are
 * overwritten with those of a freshly built SearchState, so a category chosen or results found in
 * an earlier test are gone. Tests then tap categories or type into the SearchView through type(),
 * which waits past the model's rate limit, and check the provider cards, the picker panel and the
 * no-results view.
 */
package com.gartavex.gartavex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.activity.SearchActivity;
import com.gartavex.gartavex.activity.ServiceActivity;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.testing.ProvidersTestRunner;
import com.gartavex.gartavex.utils.SearchState;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

/** Search services and providers, from the home and the explore search buttons. */
@RunWith(ProvidersTestRunner.class)
public class SearchTest {
    private final AppHarness app = new AppHarness();

    @Before
    public void signIn() {
        Screen.loadSeed(app, "src/test/resources/seeds/home.json");
        app.signIn();
        Screen.waitForText(app, "Get started");
        // The app keeps the search screen's state for the process; each test starts as a new process would.
        // This runs once signed in, after any late answer to an earlier test's search screen has landed.
        SearchState fresh = ReflectionHelpers.callConstructor(SearchState.class);
        for (Field field : SearchState.class.getDeclaredFields()) {
            // Static fields, shared among them, are left alone; only the instance fields are
            // copied over.
            if (!Modifier.isStatic(field.getModifiers())) {
                ReflectionHelpers.setField(SearchState.shared, field.getName(), ReflectionHelpers.getField(fresh, field.getName()));
            }
        }
    }

    /** Home search: the first category's cards, another category's, a typed query's; a card opens its provider. */
    @Test
    public void searchFromHomeGivesProviderCardsThatOpenTheProvider() {
        app.click(Screen.byId(app.currentActivity(), R.id.searchButton));
        SearchActivity search = app.waitFor(SearchActivity.class);
        // A provider of the first category appears without any tap, so the first category is
        // chosen when the screen opens.
        Screen.waitForText(app, "Mile High Movers");

        Screen.tap(app, "Schools");
        Screen.waitForText(app, "Denver Tutors");
        // Schools is the second category, index 1.
        assertEquals(1, SearchState.shared.getSelectedCategoryIndex());

        type(search, "tutor");
        Screen.waitForText(app, "Denver Tutors");
        // Once a query is typed, the category picker panel is hidden.
        assertEquals(View.GONE, search.findViewById(R.id.pickerPanel).getVisibility());

        Screen.tap(app, "Denver Tutors");
        app.waitFor(ServiceActivity.class);
    }

    /** A query the server has no cards for ends in the empty list and the no-results view. */
    @Test
    public void unknownQueryShowsNoResults() {
        app.click(Screen.byId(app.currentActivity(), R.id.searchButton));
        SearchActivity search = app.waitFor(SearchActivity.class);
        Screen.waitForText(app, "Mile High Movers");
        type(search, "zzz");
        View noResults = search.findViewById(R.id.noResults);
        // The no-results view is polled, since it shows only after the search answer arrives.
        app.waitUntil("no results", () -> noResults.getVisibility() == View.VISIBLE);
        assertFalse(Screen.texts(search).contains("Mile High Movers"));
    }

    /** A work order with no service categories: the empty category search ends, and a typed query still finds cards. */
    @Test
    public void typedQueryFindsCardsWhenTheWorkOrderHasNoCategories() throws Exception {
        JSONObject seed = Screen.seedFile("src/test/resources/seeds/home.json");
        // The service categories document is replaced by an empty data list, and the flush drops
        // what sign-in cached, so the search screen reads the empty list.
        seed.getJSONObject("documents").put("work-orders/501/service-categories", new JSONObject("{\"data\": []}"));
        Screen.loadSeed(app, seed);
        Network.shared.flushCaches();
        app.click(Screen.byId(app.currentActivity(), R.id.searchButton));
        SearchActivity search = app.waitFor(SearchActivity.class);
        // Non-null here means the empty list has loaded: the category search has ended before the
        // query is typed.
        app.waitUntil("categories loaded", () -> SearchState.shared.getCategories() != null);
        type(search, "tutor");
        Screen.waitForText(app, "Denver Tutors");
        assertFalse(Screen.texts(search).contains("Mile High Movers"));
    }

    /** The explore tab's search button opens the same search. */
    @Test
    public void exploreSearchButtonOpensSearch() {
        app.click("Explore");
        app.waitUntil("explore page", () -> Screen.byId(app.currentActivity(), R.id.pickerView) != null);
        app.click(Screen.byId(app.currentActivity(), R.id.searchButton));
        app.waitFor(SearchActivity.class);
        Screen.waitForText(app, "Movers");
        // Accepts either the full provider name or "Movers" alone.
        assertTrue(Screen.texts(app.currentActivity()).contains("Mile High Movers")
                || Screen.texts(app.currentActivity()).contains("Movers"));
    }

    private void type(SearchActivity search, String text) {
        SearchView box = search.findViewById(R.id.search);
        // With submit false the query goes through the text-change path, not a submit.
        box.setQuery(text, false);
        app.idle(800); // the model searches at most once per 500 ms
    }
}
