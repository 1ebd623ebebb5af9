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
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.testing.ProvidersTestRunner;
import com.gartavex.gartavex.view.GartavexMapView;
import com.gartavex.gartavex.view.buttons.FavoritesButton;
import com.gartavex.gartavex.view.cards.CustomMapCardView;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** E4: the Favorites tab's cards and the favorite map of a custom map. */
@RunWith(ProvidersTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class FavoritesTest {
    private static final String ANNOTATION = "work-orders/501/map/M1/layers/L1/favorite-annotation";
    private final AppHarness app = new AppHarness();

    @After
    public void tearDown() {
        FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void favoriteMapUnlikesAPlaceWhenLeft() throws Exception {
        app.loadSeed(ExploreMapTest.SEED);
        ClientMainActivity main = app.signIn();
        Taps.tab(app, main, R.id.navigation_favorite);
        Taps.until(app, "favorites", () -> Taps.labels(main).contains("Weekend spots"));
        // the provider's card and the map's card; the section without cards is left out
        assertTrue(Taps.labels(main).contains("Moving day, handled"));
        assertFalse(Taps.labels(main).contains("Empty"));

        app.click(AppHarness.findView(main, CustomMapCardView.class));
        FavoriteMapActivity favorites = app.waitFor(FavoriteMapActivity.class);
        assertTrue(Taps.labels(favorites).contains("Weekend spots"));
        ViewPager2 pager = favorites.findViewById(R.id.detailsPager);
        Taps.until(app, "cards", () -> pager.getAdapter().getItemCount() == 2);

        // the second pin brings its card; its heart unlikes it
        GartavexMapView mapView = favorites.findViewById(R.id.mapView);
        Taps.place(app, mapView, 39.7480, -104.9990);
        assertEquals(1, pager.getCurrentItem());
        View card = Taps.card(pager, 1);
        FavoritesButton heart = card.findViewById(R.id.favoriteButton);
        assertTrue(heart.isLiked());
        app.click(heart);
        assertFalse(heart.isLiked());

        // the first card opens the place's page
        pager.setCurrentItem(0, false);
        app.idle(300);
        app.click(Taps.card(pager, 0));
        WebViewActivity page = app.waitFor(WebViewActivity.class);
        assertEquals("https://localhost:8443/files/park.html", page.getIntent().getStringExtra("url"));
        page.finish();
        app.waitFor(FavoriteMapActivity.class);

        // nothing is sent until the map is left
        assertFalse(AppHarness.server().document(ANNOTATION).toString().contains("is_liked"));
        favorites.onBackPressed();
        Taps.until(app, "saved favorite", () -> AppHarness.server().document(ANNOTATION).toString().contains("is_liked"));
        JSONObject saved = new JSONObject(AppHarness.server().document(ANNOTATION).toString()).getJSONObject("data");
        assertEquals(12, saved.getInt("id"));
        assertFalse(saved.getBoolean("is_liked"));
    }
}
