/*
 * Opens places from the Explore map and follows each into its screens. A gallery place leads to
 * its photo pager, photo list and image viewer. A park leads to its detail with a navigation
 * intent, and a data-content cafe to its web page. Liking there is sent at once, unlike on the
 * favorite map. Each test reads the layer's favorite-annotation document for the id, the flag and,
 * for L3, the name. The first test ends by signing out and relaunching, to show that the like
 * comes back from the server.
 */
package com.gartavex.gartavex.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.activity.ClientMainActivity;
import com.gartavex.gartavex.activity.ExploreDetailActivity;
import com.gartavex.gartavex.activity.ExploreGalleryActivity;
import com.gartavex.gartavex.activity.ExploreWebViewActivity;
import com.gartavex.gartavex.activity.GalleryActivity;
import com.gartavex.gartavex.activity.ImageViewerActivity;
import com.gartavex.gartavex.jobs.JobSteps;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.testing.ProvidersTestRunner;
import com.gartavex.gartavex.view.buttons.FavoritesButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** A place's detail, its gallery and photos, its web page, and favouriting it. */
@RunWith(ProvidersTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PlaceDetailTest {
    /**
     * A place with gallery media; the same point and id 12 are the second pin in FavoritesTest.
     */
    static final double[] SKYLINE = {39.7480, -104.9990};
    private final AppHarness app = new AppHarness();

    private static JSONObject annotation(String layer) throws Exception {
        Object doc = AppHarness.server().document("work-orders/501/map/M1/layers/" + layer + "/favorite-annotation");
        // The first entry of the layer's annotation data; callers wait until the document holds
        // is_liked.
        return new JSONObject(doc.toString()).getJSONArray("data").getJSONObject(0);
    }

    @Test
    public void galleryPlaceShowsItsPhotosAndIsFavourited() throws Exception {
        ClientMainActivity main = Taps.openExplore(app, Taps.seed());
        Taps.openPlace(app, main, SKYLINE[0], SKYLINE[1]);
        ExploreGalleryActivity gallery = app.waitFor(ExploreGalleryActivity.class);
        assertTrue(app.texts().contains("Skyline Park"));
        assertTrue(app.texts().contains("Three blocks of green along 16th Street."));
        ViewPager photos = gallery.findViewById(R.id.imagePager);
        // the media that are ready: the fly-over and two photos
        app.waitUntil("gallery", () -> photos.getAdapter().getCount() == 3);

        FavoritesButton heart = gallery.findViewById(R.id.favoriteButton);
        assertFalse(heart.isLiked());
        app.click(heart);
        app.waitUntil("favourite saved", () -> heart.isLiked());
        app.waitUntil("favourite stored", () -> String.valueOf(AppHarness.server().document(
                "work-orders/501/map/M1/layers/L1/favorite-annotation")).contains("is_liked"));
        assertEquals(12, annotation("L1").getInt("id"));
        assertTrue(annotation("L1").getBoolean("is_liked"));

        // a photo opens the list of photos, a photo of the list its full view
        photos.setCurrentItem(1, false); // the user swipes to the first photo
        // page() finds the gallery fragment whose Index argument is 1; clicking it opens the photo
        // list.
        app.click(page(gallery, 1));
        GalleryActivity list = app.waitFor(GalleryActivity.class);
        RecyclerView rows = list.findViewById(R.id.listView);
        // The list holds all three media, the same count as the pager.
        assertEquals(3, rows.getAdapter().getItemCount());
        app.click(rows.findViewHolderForAdapterPosition(1).itemView);
        ImageViewerActivity viewer = app.waitFor(ImageViewerActivity.class);
        assertTrue(app.texts().contains("The lawn"));
        assertTrue(app.texts().contains("Summer afternoon"));
        View progress = viewer.findViewById(R.id.progressBar);
        // The progress bar goes away once the image has loaded.
        app.waitUntil("image", () -> progress.getVisibility() == View.GONE);

        // Started anew later (the screens closed, the caches gone), the map as the server gives it shows the place as liked.
        JobSteps.signOut(app);
        // openExplore is handed the freshly launched activity instead of a seed, so the map comes
        // from the server as the like left it.
        main = Taps.openExplore(app, (ClientMainActivity) app.launch());
        Taps.openPlace(app, main, SKYLINE[0], SKYLINE[1]);
        FavoritesButton liked = app.waitFor(ExploreGalleryActivity.class).findViewById(R.id.favoriteButton);
        app.waitUntil("liked", liked::isLiked);
    }

    /** The gallery page of the media at the index. */
    static View page(ExploreGalleryActivity gallery, int index) {
        // Searches the gallery's attached fragments for the ImageFragment whose Index argument
        // matches, and fails the test if none does.
        for (Fragment f : gallery.getSupportFragmentManager().getFragments()) {
            if (f instanceof ExploreGalleryActivity.ImageFragment && f.getArguments().getInt("Index") == index) {
                return f.getView();
            }
        }
        throw new AssertionError("no gallery page " + index);
    }

    @Test
    public void placeDetailGivesDirectionsAndARecordPageIsFavourited() throws Exception {
        ClientMainActivity main = Taps.openExplore(app, Taps.seed());
        Taps.openPlace(app, main, ExploreMapTest.PARK[0], ExploreMapTest.PARK[1]);
        ExploreDetailActivity detail = app.waitFor(ExploreDetailActivity.class);
        Intent navigation = Taps.clickOutward(detail.findViewById(R.id.get_directions_button));
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        // The detail's coordinates go out as a navigation URI with trailing zeros dropped: 39.7440
        // becomes 39.744 and -104.9800 becomes -104.98.
        assertEquals("google.navigation:q=39.744,-104.98", navigation.getDataString());
        detail.finish();
        main = app.waitFor(ClientMainActivity.class);

        // the cafe of the data-content layer: its page, with a heart
        Taps.openPlace(app, main, ExploreMapTest.CAFE[0], ExploreMapTest.CAFE[1]);
        ExploreWebViewActivity page = app.waitFor(ExploreWebViewActivity.class);
        assertEquals(Taps.host() + "/files/cafe.html", page.getIntent().getStringExtra("url"));
        // On the web page the heart has the id favorite, not favoriteButton as in the gallery.
        FavoritesButton heart = page.findViewById(R.id.favorite);
        assertEquals(View.VISIBLE, heart.getVisibility());
        app.click(heart);
        app.waitUntil("favourite stored", () -> String.valueOf(AppHarness.server().document(
                "work-orders/501/map/M1/layers/L3/favorite-annotation")).contains("is_liked"));
        JSONObject saved = annotation("L3");
        // The L3 record carries id 31 and also the place's name, which the L1 check does not look
        // at.
        assertEquals(31, saved.getInt("id"));
        assertTrue(saved.getBoolean("is_liked"));
        assertEquals("Union Station Cafe", saved.getString("name"));
        // The heart turns liked some time after the tap, so it is awaited rather than asserted at
        // once.
        app.waitUntil("heart", () -> heart.isLiked());
    }
}
