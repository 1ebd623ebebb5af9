/*
 * Follows a favourite through its whole round trip. The Favorites tab lists cards, and the custom
 * map card opens FavoriteMapActivity. Unliking a place on its card stays local until that activity
 * is left. The test then reads the favorite-annotation document the server holds for layer L1, and
 * reopens the map to see that state read back for both places.
 */
package com.gartavex.gartavex.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.activity.ClientMainActivity;
import com.gartavex.gartavex.activity.FavoriteMapActivity;
import com.gartavex.gartavex.activity.WebViewActivity;
import com.gartavex.gartavex.jobs.JobSteps;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.testing.ProvidersTestRunner;
import com.gartavex.gartavex.view.GartavexMapView;
import com.gartavex.gartavex.view.buttons.FavoritesButton;
import com.gartavex.gartavex.view.cards.CustomMapCardView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The Favorites tab's cards and the favorite map of a custom map. */
@RunWith(ProvidersTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class FavoritesTest {
    /**
     * Server path of the annotation document for layer L1 of map M1 in work order 501. It lacks
     * is_liked until a change is sent.
     */
    private static final String ANNOTATION = "work-orders/501/map/M1/layers/L1/favorite-annotation";
    private final AppHarness app = new AppHarness();

    @Test
    public void favoriteMapUnlikesAPlaceWhenLeft() throws Exception {
        app.loadSeed(Taps.seed());
        ClientMainActivity main = app.signIn();
        app.settle();
        app.click(main.getString(R.string.tab_favorites));
        app.waitUntil("favorites", () -> app.texts().contains("Weekend spots"));
        // the provider's card and the map's card; the section without cards is left out
        assertTrue(app.texts().contains("Moving day, handled"));
        assertFalse(app.texts().contains("Empty"));

        // The card is found by type, so the first CustomMapCardView under main is the one clicked.
        app.click(AppHarness.findView(main, CustomMapCardView.class));
        FavoriteMapActivity favorites = app.waitFor(FavoriteMapActivity.class);
        assertTrue(app.texts().contains("Weekend spots"));
        ViewPager2 pager = favorites.findViewById(R.id.detailsPager);
        // The map's cards arrive asynchronously, hence the wait for both of them.
        app.waitUntil("cards", () -> pager.getAdapter().getItemCount() == 2);

        // the second pin brings its card; its heart unlikes it
        GartavexMapView mapView = favorites.findViewById(R.id.mapView);
        Taps.place(app, mapView, 39.7480, -104.9990);
        // Tapping a pin scrolls the pager to that place's card, index 1 here.
        assertEquals(1, pager.getCurrentItem());
        View card = Taps.card(app, pager, 1);
        FavoritesButton heart = card.findViewById(R.id.favoriteButton);
        assertTrue(heart.isLiked());
        app.click(heart);
        assertFalse(heart.isLiked());

        // the first card opens the place's page
        pager.setCurrentItem(0, false);
        // The jump without smooth scroll, plus a short idle, lets the first card be laid out
        // before it is looked up.
        app.idle(300);
        View first = Taps.card(app, pager, 0);
        app.click(first);
        WebViewActivity page = app.waitFor(WebViewActivity.class);
        assertEquals(Taps.host() + "/files/park.html", page.getIntent().getStringExtra("url"));
        page.finish();
        app.waitFor(FavoriteMapActivity.class);

        // nothing is sent until the map is left
        assertFalse(String.valueOf(AppHarness.server().document(ANNOTATION)).contains("is_liked"));
        // Leaving the map is what sends the change.
        JobSteps.back(app, main, favorites, false);
        app.waitUntil("saved favorite", () -> String.valueOf(AppHarness.server().document(ANNOTATION)).contains("is_liked"));
        // The saved entry is the first element of the data array; id 12 is the place just unliked.
        JSONObject saved = new JSONObject(AppHarness.server().document(ANNOTATION).toString()).getJSONArray("data").getJSONObject(0);
        assertEquals(12, saved.getInt("id"));
        assertFalse(saved.getBoolean("is_liked"));

        // The favorites, read again after the change, show that place as not liked, the other as liked.
        app.idle(3000);
        app.click(AppHarness.findView(main, CustomMapCardView.class));
        FavoriteMapActivity again = app.waitFor(FavoriteMapActivity.class);
        ViewPager2 cards = again.findViewById(R.id.detailsPager);
        app.waitUntil("cards", () -> cards.getAdapter().getItemCount() == 2);
        Taps.place(app, again.findViewById(R.id.mapView), 39.7480, -104.9990);
        // After a fresh open, each pin must be tapped to bring its card into the pager before its
        // heart is read.
        assertFalse(((FavoritesButton) Taps.card(app, cards, 1).findViewById(R.id.favoriteButton)).isLiked());
        Taps.place(app, again.findViewById(R.id.mapView), 39.7440, -104.9800);
        assertTrue(((FavoritesButton) Taps.card(app, cards, 0).findViewById(R.id.favoriteButton)).isLiked());
    }
}
