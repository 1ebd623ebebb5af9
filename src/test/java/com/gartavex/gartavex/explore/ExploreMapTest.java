package com.gartavex.gartavex.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.actionsheet.ExploreSheetFragment;
import com.gartavex.gartavex.activity.ClientMainActivity;
import com.gartavex.gartavex.activity.ExploreDetailActivity;
import com.gartavex.gartavex.activity.ExploreWebViewActivity;
import com.gartavex.gartavex.activity.GartavexUriActivity;
import com.gartavex.gartavex.models.explore.ExploreMapModelFactory;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.testing.ProvidersTestRunner;
import com.gartavex.gartavex.view.GartavexMapView;
import com.gartavex.gartavex.view.buttons.RoundSVGImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The explore map of the client's work order, from the Explore tab. */
@RunWith(ProvidersTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ExploreMapTest {
    // places of the seed
    static final double[] PARK = {39.7440, -104.9800};
    static final double[] CAFE = {39.7330, -104.9840};
    /**
     * COMMUTE_AREA lies inside a commute area with no pin, so tapping it closes the cards.
     * LayersAndFiltersTest and PlaceDetailTest reuse these points, so moving a place in the seed
     * means changing it here.
     */
    static final double[] COMMUTE_AREA = {39.7310, -105.0000};
    static final double[] COFFEE = {39.7400, -104.9780};

    private final AppHarness app = new AppHarness();
    /**
     * Set by openExplore and again by follow; the tests never read it before openExplore runs.
     */
    private ClientMainActivity main;
    private GartavexMapView mapView;

    private void openExplore(String seed) {
        main = Taps.openExplore(app, seed);
        mapView = main.findViewById(R.id.mapView);
    }

    private View details() {
        return main.findViewById(R.id.details);
    }

    private ViewPager2 pager() {
        return main.findViewById(R.id.detailsPager);
    }

    @Test
    public void mapShowsLayersPlacesAndSharesItsLink() {
        openExplore(Taps.seed());
        assertTrue(app.texts().contains("Denver"));
        assertEquals(2, ((ViewGroup) main.findViewById(R.id.pickerViewContents)).getChildCount()); // Parks, Restaurants

        // a park's pin: the cards of the places in view, a park's card opens its detail
        Taps.place(app, mapView, PARK[0], PARK[1]);
        assertEquals(View.VISIBLE, details().getVisibility());
        // The pager holds every place in view at that tap, so a seed place added near these
        // coordinates changes this count.
        assertEquals(4, pager().getAdapter().getItemCount());
        // The pager has scrolled to the tapped pin's card, so the current item is the park's.
        app.click(Taps.card(app, pager(), pager().getCurrentItem()));
        ExploreDetailActivity detail = app.waitFor(ExploreDetailActivity.class);
        assertTrue(app.texts().contains("Civic Center Park"));
        detail.finish();
        // Waiting for the main activity again keeps the next taps from reaching the closed detail
        // screen.
        app.waitFor(ClientMainActivity.class);

        // the commute area: its minutes, and the cards close
        Taps.place(app, mapView, COMMUTE_AREA[0], COMMUTE_AREA[1]);
        // The commute area reports its contour minutes as a toast: 15 followed by the localized
        // minutes label.
        assertEquals("15 " + main.getString(R.string.label_minutes), ShadowToast.getTextOfLatestToast());
        // The panel hides after a delay, so the visibility check waits half a second first.
        app.idle(500);
        assertEquals(View.GONE, details().getVisibility());

        // the map's public link goes to a chooser
        Intent chooser = Taps.clickOutward(main.findViewById(R.id.shareButton));
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT. The shared text is the host plus
        // the map's public path carrying its id M1.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Taps.host() + "/l/explore?map=M1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void drawerCategoryShowsItsPlacesInsteadOfTheLayers() {
        openExplore(Taps.seed());
        View drawerButton = main.findViewById(R.id.drawerButton);
        assertEquals(View.VISIBLE, drawerButton.getVisibility());
        app.click(drawerButton);

        // The sheet is found by type among the activity's fragments; if more than one is attached,
        // the last match wins.
        ExploreSheetFragment sheet = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ExploreSheetFragment) {
                sheet = (ExploreSheetFragment) f;
            }
        }
        assertNotNull(sheet);
        assertTrue(app.texts().contains("Coffee"));
        // The sheet lives in its own dialog window, so the icon is searched from that window's
        // decor view rather than from main.
        app.click(categoryIcon(sheet.getDialog().getWindow().getDecorView()));
        // A long idle lets the category's places load and replace the layers on the map.
        app.idle(1500);

        // the parks are off; the category's place opens its page
        Taps.place(app, mapView, PARK[0], PARK[1]);
        assertEquals(View.GONE, details().getVisibility());
        Taps.place(app, mapView, COFFEE[0], COFFEE[1]);
        assertEquals(View.VISIBLE, details().getVisibility());
        // A tap on the card's markdownOverlay opens ExploreWebViewActivity with the place's file
        // URL instead of the detail screen.
        app.click(Taps.card(app, pager(), pager().getCurrentItem()).findViewById(R.id.markdownOverlay));
        ExploreWebViewActivity page = app.waitFor(ExploreWebViewActivity.class);
        assertEquals(Taps.host() + "/files/coffee.html", page.getIntent().getStringExtra("url"));
        page.finish();
        app.waitFor(ClientMainActivity.class);

        // closing the drawer's category brings the layers back
        app.click(drawerButton);
        app.idle(1000);
        Taps.place(app, mapView, PARK[0], PARK[1]);
        assertEquals(View.VISIBLE, details().getVisibility());
    }

    @Test
    public void exploreLinkSelectsALayerByName() {
        openExplore(Taps.seed());

        // an unknown layer leaves every layer on
        follow("gartavex://explore?layer_name=Museums");
        Taps.place(app, mapView, PARK[0], PARK[1]);
        assertEquals(View.VISIBLE, details().getVisibility());

        // the restaurants only: no park pin, the restaurants' cards alone
        follow("gartavex://explore?layer_name=restaurants");
        ViewGroup picker = main.findViewById(R.id.pickerViewContents);
        // layer_name matches without regard to case: "restaurants" selects the second picker
        // entry, Restaurants, and deselects Parks.
        assertFalse(picker.getChildAt(0).isSelected());
        assertTrue(picker.getChildAt(1).isSelected());
        Taps.place(app, mapView, PARK[0], PARK[1]);
        assertEquals(View.GONE, details().getVisibility());
        Taps.place(app, mapView, CAFE[0], CAFE[1]);
        assertEquals(View.VISIBLE, details().getVisibility());
        // Two cards: only the restaurants in view, now that Parks is off.
        assertEquals(2, pager().getAdapter().getItemCount());
    }

    /** The system hands the link to the activity that filters gartavex:// links; the app brings up its main screen. */
    private void follow(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(main, GartavexUriActivity.class);
        main.startActivity(view);
        app.idle(300);
        // The link brings up the main screen again, so main and mapView are fetched anew instead
        // of keeping the previous screen's views.
        main = app.waitFor(ClientMainActivity.class);
        // The long idle lets the selected layer apply before the caller taps the map.
        app.idle(1500);
        mapView = main.findViewById(R.id.mapView);
    }

    @Test
    public void workOrderWithoutAMapSaysSo() throws Exception {
        JSONObject seed = new JSONObject(Taps.seed());
        // Removing map from work order 501's data leaves the Explore tab nothing to draw.
        seed.getJSONObject("documents").getJSONObject("work-orders/501").getJSONObject("data").remove("map");
        // ExploreMapModelFactory.shared is static and outlives the harness, so models cached by an
        // earlier test are flushed before this seed loads.
        ExploreMapModelFactory.shared.flushExploreMapModels();
        app.loadSeed(seed.toString());
        main = app.signIn();
        app.settle();
        app.click(main.getString(R.string.tab_explore));
        String message = main.getString(R.string.error_fatal_map_init_error);
        // The alert appears only after the tab loads, so the test polls; shownAlert returns null
        // until then.
        app.waitUntil("alert", () -> shownAlert(message) != null);
        assertTrue(shownAlert(message).isShowing());
    }

    private static AlertDialog shownAlert(String message) {
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            // Only a showing AlertDialog whose message equals the text matches. String.valueOf
            // keeps a dialog without a message from throwing.
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** The drawer's category icon (the tile's tap target). */
    private static View categoryIcon(View view) {
        // Depth-first search that returns the first RoundSVGImageView in child order, so if the
        // sheet has several tiles the first one is tapped.
        if (view instanceof RoundSVGImageView) {
            return view;
        }
        // The loop condition also stops at views that are not groups, since they have no children
        // to search.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = categoryIcon(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
